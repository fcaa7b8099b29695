/*
 * Times the talk bubble against real time, reading the game's private talkText through
 * GameDriver.field. talkAt sleeps until a set offset from a start time and returns the text shown
 * then. Preferences are cleared first. A saved gameCount of 5 brings a greeting after ten seconds
 * instead of the instructions.
 */
package ore.no.fiveinarow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** In a JVM of its own: the instructions play once in a run of the program. */
public class TalkBubbleTest {
	private GameDriver driver;

	@Before
	public void start() throws Exception {
		GameDriver.clearPrefs();
	}

	@After
	public void stop() throws Exception {
		driver.exit();
	}

	private String talkAt(long started, long millis) throws Exception {
		Thread.sleep(Math.max(0, started + millis - System.currentTimeMillis()));
		return ((MutableString) driver.field("talkText")).str;
	}

	@Test
	public void theInstructionsBeginThreeSecondsIntoANewGame() throws Exception {
		driver = new GameDriver();
		driver.tap(GameDriver.NEW_GAME);
		driver.tap(GameDriver.MENU);
		driver.tap(GameDriver.NEW_GAME);
		long started = System.currentTimeMillis();
		// Each check falls half a second either side of a change, leaving slack for tap and frame
		// delays.
		assertEquals("", talkAt(started, 2500));
		assertEquals("Welcome to Five In A Row\nLet me tell you how things work", talkAt(started, 3500));
		assertEquals("", talkAt(started, 8500));
		assertEquals("Touch a ring to select it", talkAt(started, 9500));
	}

	@Test
	public void afterFiveFinishedGamesAGreetingComesAfterTenSeconds() throws Exception {
		GameDriver.writePrefs("fiar_state", "gameCount", "5");
		driver = new GameDriver();
		driver.tap(GameDriver.NEW_GAME);
		long started = System.currentTimeMillis();
		assertEquals("", talkAt(started, 9500));
		assertNotEquals("", talkAt(started, 10500));
	}
}
