/*
 * Lets TalkTask replace shared text in place through one String field.
 */
package ore.no.fiveinarow;

class MutableString {
	String str = "";
}
