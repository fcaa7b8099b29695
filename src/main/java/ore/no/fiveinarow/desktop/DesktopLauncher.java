/*
 * Starts the game on the desktop through libGDX's lwjgl3 backend, in a window titled Five In A Row
 * and sized 540 by 960, the size the test driver's layout constants assume.
 */
package ore.no.fiveinarow.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import ore.no.fiveinarow.FiveInARow;

public class DesktopLauncher {
	public static void main(String[] arg) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Five In A Row");
		config.setWindowedMode(540, 960);
		new Lwjgl3Application(new FiveInARow(), config);
	}
}
