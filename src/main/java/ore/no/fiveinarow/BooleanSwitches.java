/*
 * Holds shared flags marking what needs redrawing and whether a message is on screen; TalkTask
 * sets them when it shows or clears text.
 */
package ore.no.fiveinarow;

class BooleanSwitches {
	protected boolean screenDirty = true;
	protected boolean fullRedraw = true;
	protected boolean scoreDirty = true;
	protected boolean talkTextDirty = false;
	protected boolean talking = false;
	
	protected void clearAll() {
		screenDirty = false;
		fullRedraw = false;
		scoreDirty = false;
		talkTextDirty = false;
		talking = false;
	}
	
	/**
	 * Unlike clearAll, leaves talking as it is.
	 */
	protected void setAll() {
		screenDirty = true;
		fullRedraw = true;
		scoreDirty = true;
		talkTextDirty = true;
	}

}
