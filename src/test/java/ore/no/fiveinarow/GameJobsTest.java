/*
 * Checks the game's player-facing jobs end to end through GameDriver. Each test seeds libGDX
 * preferences, either on disk before the driver starts or through continueGame, then taps and
 * moves. It reads the result back from save(), which runs pause and resume, or from brightest()
 * pixel checks. Boards are indexed [x][y] with y counted up from the bottom row, and 0 marks an
 * empty square.
 */
package ore.no.fiveinarow;

import static ore.no.fiveinarow.GameDriver.board;
import static ore.no.fiveinarow.GameDriver.game;
import static ore.no.fiveinarow.GameDriver.rings;
import static ore.no.fiveinarow.GameDriver.savedBoard;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** One test for each job in JOBS.md but the talk bubble, which has its own. */
public class GameJobsTest {
	/**
	 * Made by each test after it writes any preferences the game must find at start-up; stop()
	 * shuts its window.
	 */
	private GameDriver driver;

	@Before
	public void freshPlayer() {
		// Empties ~/.prefs, where the desktop backend keeps preferences, so each test starts as a
		// first-time player.
		GameDriver.clearPrefs();
	}

	@After
	public void stop() throws Exception {
		if (driver != null) {
			driver.exit();
		}
	}

	@Test
	public void startShowsTheMenuOverTheSavedGame() throws Exception {
		// Written before the driver starts, so the game loads it at start-up; the menu must cover
		// it and leave board and difficulty unchanged.
		int[][] saved = board(new int[] {0, 0, 1}, new int[] {4, 4, 2}, new int[] {8, 8, 3});
		GameDriver.writePrefs("fiar_state", game(saved, "difficulty", "HARD"));
		driver = new GameDriver();
		assertTrue(driver.menuShown());
		Preferences state = driver.save();
		assertArrayEquals(saved, savedBoard(state, "board_occupancy"));
		assertEquals("HARD", state.getString("difficulty"));
	}

	@Test
	public void newGameClearsTheBoardAndPutsThreeRings() throws Exception {
		// Non-zero score and turn count make NEW GAME's reset visible.
		GameDriver.writePrefs("fiar_state", game(board(new int[] {0, 0, 1}, new int[] {4, 4, 2}, new int[] {8, 8, 3},
				new int[] {2, 6, 4}), "scoreBoard", "40", "turnCount", "7"));
		driver = new GameDriver();
		driver.tap(GameDriver.NEW_GAME);
		assertFalse(driver.menuShown());
		Preferences state = driver.save();
		assertEquals(3, rings(savedBoard(state, "board_occupancy")));
		assertEquals(0, state.getInteger("scoreBoard"));
		assertEquals(0, state.getInteger("turnCount"));
	}

	@Test
	public void aLiftedRingWalksToTheTappedSquare() throws Exception {
		driver = new GameDriver();
		driver.continueGame(game(board(new int[] {0, 0, 1}, new int[] {2, 2, 2})));
		// Repeated taps on one ring must not move it: (0,0) still holds colour 1 afterwards.
		driver.tapSquare(0, 0);
		driver.tapSquare(0, 0);
		driver.tapSquare(0, 0);
		long start = System.currentTimeMillis();
		driver.move(2, 2, 2, 6);
		// The shortest walk from (2,2) to (2,6) is four squares; needing at least 450 ms shows the
		// ring is animated step by step.
		assertTrue(System.currentTimeMillis() - start >= 450);
		Preferences state = driver.save();
		int[][] b = savedBoard(state, "board_occupancy");
		assertEquals(1, b[0][0]);
		assertEquals(2, b[2][6]);
		// Two rings, plus three placed after a move that made no line, gives 5.
		assertEquals(5, rings(b));
		assertEquals(1, state.getInteger("turnCount"));
		// On a screen whose size doesn't divide into whole tiles, taps just off the right and top
		// edges of the board fall on no square
		driver.exit();
		// Only that no exception arises is checked: gl() rethrows one from touchUp or render and
		// fails the test.
		driver = new GameDriver(545, 961);
		driver.tap(GameDriver.NEW_GAME);
		driver.tap(new int[] {515, 480});
		driver.tap(new int[] {272, 238});
	}

	@Test
	public void aLineOfFiveIsRemovedAndScored() throws Exception {
		driver = new GameDriver();
		// The ring from (3,0) fills the gap at (3,4) between four red rings, making a horizontal
		// five; (8,8) is a bystander.
		driver.continueGame(game(board(new int[] {1, 4, 1}, new int[] {2, 4, 1}, new int[] {4, 4, 1}, new int[] {5, 4, 1},
				new int[] {3, 0, 1}, new int[] {8, 8, 2})));
		driver.move(3, 0, 3, 4);
		Preferences state = driver.save();
		// Only (8,8) is left, so the five were removed and no new rings were placed after a
		// scoring move.
		assertEquals(1, rings(savedBoard(state, "board_occupancy")));
		assertEquals(5, state.getInteger("scoreBoard"));
		assertEquals(5, state.getInteger("scoreRings"));
		assertEquals(1, state.getInteger("hLineCount"));
		// Each square of the line gains 1, from the saved value 1 to 2.
		assertEquals(2, savedBoard(state, "board_tile_value")[3][4]);
	}

	/** Walls on rows 3 and 5 make a corridor on row 4 from (1,4) to (5,4). */
	static int[][] corridor(int moverColour) {
		// Row 3 gets colour x and row 5 gets x % 5 + 1; at x = 5 that is 5 below and 1 above, so
		// the ten wall rings cover colours 1 to 5.
		int[][] b = new int[9][9];
		for (int x = 1; x <= 5; x++) {
			b[x][3] = x;
			b[x][5] = x % 5 + 1;
		}
		b[0][4] = moverColour;
		return b;
	}

	@Test
	public void normalBlocksTheWalkedPathOnceFifteenRingsArePlaced() throws Exception {
		driver = new GameDriver();
		// ringsIn 20 puts the game past the fifteen placed rings this rule needs.
		driver.continueGame(game(corridor(3), "ringsIn", "20"));
		driver.move(0, 4, 6, 4);
		int[][] b = savedBoard(driver.save(), "board_occupancy");
		// Ten wall rings, the mover and three new rings make 14.
		assertEquals(14, rings(b));
		int onPath = 0;
		for (int x = 1; x <= 4; x++) {
			onPath += b[x][4] != 0 ? 1 : 0;
		}
		// At least two of the three new rings landed on the squares just walked, (1,4) to (4,4).
		assertTrue(onPath >= 2);
	}

	@Test
	public void difficultyCyclesAndInsaneHidesTheColours() throws Exception {
		driver = new GameDriver();
		// Each DIFFICULTY tap steps on from the default NORMAL, so four taps return to it.
		for (String difficulty : new String[] {"HARD", "INSANE", "EASY", "NORMAL"}) {
			driver.tap(GameDriver.DIFFICULTY);
			driver.tap(GameDriver.NEW_GAME);
			Preferences state = driver.save();
			assertEquals(difficulty, state.getString("difficulty"));
			int[][] b = savedBoard(state, "board_occupancy");
			for (int i = 0; i < 81 && difficulty.equals("INSANE"); i++) {
				if (b[i / 9][i % 9] != 0) {
					int t = GameDriver.TILE;
					// One tile box over the square; for (0,0) that is x 27 and top y 960 - 237 -
					// 54 = 669.
					float[] p = driver.brightest(t / 2 + t * (i / 9), GameDriver.H - GameDriver.BOTTOM - t * (i % 9 + 1), t, t);
					// Whatever colour is stored, the brightest pixel must be reddish with blue at
					// least 0.1 higher.
					assertTrue(p[0] > 0.5f && p[2] > p[0] + 0.1f);
				}
			}
			// Back to the menu, so the next DIFFICULTY tap lands on its button.
			driver.tap(GameDriver.MENU);
		}
	}

	@Test
	public void gameOverMergesTheScoreIntoTheTableOfItsDifficulty() throws Exception {
		driver = new GameDriver();
		// Moving (0,1) to (1,0) leaves two free squares for three new rings, which ends the game.
		driver.continueGame(game(GameDriver.almostFull(), "difficulty", "EASY", "scoreBoard", "37", "scoreRings", "15",
				"gameCount", "2"));
		driver.move(0, 1, 1, 0);
		float[] panel = driver.brightest(80, 480, 4, 4);
		assertTrue(panel[0] > 0.3f && panel[2] < 0.2f);
		driver.tap(GameDriver.OK);
		String[] row = driver.prefs("fiar_score_easy").getString("scores").split(" ");
		// The score goes into the easy table, not the default one, and the game count rises from 2
		// to 3.
		assertArrayEquals(new String[] {"37", "15", "1"}, new String[] {row[0], row[1], row[2]});
		assertFalse(driver.prefs("fiar_score").contains("scores"));
		assertEquals(3, driver.save().getLong("gameCount"));
	}

	/**
	 * Twelve rows of four fields, scores falling by scoreStep from 120; with step 10 the last row
	 * scores 10, and the third field is always 3.
	 */
	static String table(int scoreStep) {
		StringBuilder t = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			t.append(120 - scoreStep * i).append(' ').append(40 - 2 * i).append(" 3 2026/01/0").append(i % 9 + 1).append(' ');
		}
		return t.toString();
	}

	@Test
	public void highScoresShowThisGamesRowInGreen() throws Exception {
		// Version 2, so the table is read as written.
		GameDriver.writePrefs("fiar_score", "scores", table(10), "scoreversion", "2");
		// Score 100 with 36 rings equals the third row exactly, which must then show green.
		GameDriver.writePrefs("fiar_state", game(board(), "scoreBoard", "100", "scoreRings", "36"));
		driver = new GameDriver();
		driver.tap(GameDriver.HIGH_SCORES);
		// Rows lie 27 px apart; these boxes sit over the first and third rows.
		float[] first = driver.brightest(108, GameDriver.H - (768 - 27 * 4), 40, 14);
		float[] third = driver.brightest(108, GameDriver.H - (768 - 27 * 6), 40, 14);
		assertTrue(first[0] > 0.5f);
		assertTrue(third[0] < 0.3f && third[1] > 0.6f);
		driver.tap(GameDriver.OK);
		assertTrue(driver.menuShown());
	}

	@Test
	public void theMenuButtonSavesTheGameAndContinueRestoresIt() throws Exception {
		driver = new GameDriver();
		driver.continueGame(game(board(new int[] {0, 0, 1}, new int[] {8, 8, 2})));
		driver.move(0, 0, 0, 3);
		long menuTapped = System.currentTimeMillis();
		driver.tap(GameDriver.MENU);
		assertTrue(driver.menuShown());
		Preferences state = driver.prefs("fiar_state");
		long playedTime = state.getLong("playedTime");
		int[][] saved = savedBoard(state, "board_occupancy");
		assertEquals(1, saved[0][3]);
		assertEquals(5, rings(saved));
		assertEquals(1, state.getInteger("turnCount"));
		assertEquals("NORMAL", state.getString("difficulty"));
		assertTrue(playedTime > 0);
		driver.tap(GameDriver.CONTINUE);
		state = driver.save();
		// Time on the menu isn't counted: playedTime grows by no more than the wall time since the
		// menu tap.
		assertTrue(state.getLong("playedTime") - playedTime <= System.currentTimeMillis() - menuTapped);
		assertArrayEquals(saved, savedBoard(state, "board_occupancy"));
		assertEquals(1, state.getInteger("turnCount"));
	}

	@Test
	public void versionOneTablesAreRewrittenAsVersionTwo() throws Exception {
		GameDriver.writePrefs("fiar_score", "scores", table(10), "scoreversion", "1");
		GameDriver.writePrefs("fiar_score_hard", "scores", table(5), "scoreversion", "1");
		driver = new GameDriver();
		for (String name : new String[] {"fiar_score", "fiar_score_hard"}) {
			Preferences scores = driver.prefs(name);
			assertEquals(2, scores.getInteger("scoreversion"));
			// The rewrite turns each row's third field from 3 to 0 and keeps the rest.
			assertEquals(table(name.equals("fiar_score") ? 10 : 5).replace(" 3 ", " 0 "), scores.getString("scores"));
		}
	}
}
