package ore.no.fiveinarow;

import static ore.no.fiveinarow.GameDriver.board;
import static ore.no.fiveinarow.GameDriver.game;
import static ore.no.fiveinarow.GameDriver.rings;
import static ore.no.fiveinarow.GameDriver.savedBoard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Preferences;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class GameRulesTest {
	private GameDriver driver;

	@Before
	public void start() throws Exception {
		GameDriver.clearPrefs();
		// Each test gets empty preferences and a fresh game.
		driver = new GameDriver();
	}

	@After
	public void stop() throws Exception {
		driver.exit();
	}

	/** Four red rings and a fifth that moves in; returns the saved game after the move. */
	private Preferences line(int[][] reds, int[] move, int... others) throws Exception {
		int[][] b = new int[9][9];
		for (int[] r : reds) {
			b[r[0]][r[1]] = 1;
		}
		b[move[0]][move[1]] = 1;
		for (int i = 0; i < others.length; i += 2) {
			b[others[i]][others[i + 1]] = 2;
		}
		driver.continueGame(game(b));
		driver.move(move[0], move[1], move[2], move[3]);
		return driver.save();
	}

	@Test
	public void linesOfFiveOrMoreScoreInEveryDirection() throws Exception {
		// vertical, ending on the top edge
		Preferences s = line(new int[][] {{6, 4}, {6, 5}, {6, 6}, {6, 8}}, new int[] {7, 7, 6, 7});
		assertEquals(1, s.getInteger("vLineCount"));
		assertEquals(0, rings(savedBoard(s, "board_occupancy")));
		// up to the right
		s = line(new int[][] {{1, 1}, {2, 2}, {3, 3}, {5, 5}}, new int[] {4, 0, 4, 4});
		assertEquals(1, s.getInteger("dLineCount"));
		assertEquals(0, rings(savedBoard(s, "board_occupancy")));
		// down to the right
		s = line(new int[][] {{2, 6}, {3, 5}, {5, 3}, {6, 2}}, new int[] {4, 8, 4, 4});
		assertEquals(1, s.getInteger("dLineCount"));
		assertEquals(0, rings(savedBoard(s, "board_occupancy")));
		// six in a row: six points, each square gains 2
		s = line(new int[][] {{0, 2}, {1, 2}, {2, 2}, {4, 2}, {5, 2}}, new int[] {3, 6, 3, 2});
		assertEquals(6, s.getInteger("scoreBoard"));
		assertEquals(6, s.getInteger("scoreRings"));
		assertEquals(3, savedBoard(s, "board_tile_value")[0][2]);
		// four, held between blue rings: nothing scores and three rings come
		s = line(new int[][] {{1, 7}, {2, 7}, {4, 7}}, new int[] {3, 3, 3, 7}, 0, 7, 5, 7);
		assertEquals(0, s.getInteger("scoreBoard") + s.getInteger("hLineCount"));
		assertEquals(9, rings(savedBoard(s, "board_occupancy")));
	}

	@Test
	public void aPathGoesAroundAWall() throws Exception {
		int[][] map = new int[9][9];
		// The wall leaves only (4,8) open.
		for (int y = 0; y < 8; y++) {
			map[4][y] = 1;
		}
		int[][] path = driver.gl(() -> new AStarPathFinder(9, 9).findPath(0, 0, 8, 0, map));
		int i = 0;
		while (path[i][0] != 8 || path[i][1] != 0) {
			assertEquals(1, Math.abs(path[i + 1][0] - path[i][0]) + Math.abs(path[i + 1][1] - path[i][1]));
			assertEquals(0, map[path[i + 1][0]][path[i + 1][1]]);
			i++;
		}
		// The path must climb 8 squares, cross 8 and come down 8, which is at least 24 steps.
		assertTrue(i >= 24);
	}

	@Test
	public void aRingThatCannotReachTheSquareGoesBack() throws Exception {
		// (8,8) is boxed in by (7,8) and (8,7).
		driver.continueGame(game(board(new int[] {7, 8, 1}, new int[] {8, 7, 2}, new int[] {4, 4, 3})));
		driver.move(4, 4, 8, 8);
		Preferences state = driver.save();
		int[][] b = savedBoard(state, "board_occupancy");
		assertEquals(3, b[4][4]);
		assertEquals(3, rings(b));
		// A move that fails takes no turn and brings no rings.
		assertEquals(0, state.getInteger("turnCount"));
		driver.move(4, 4, 4, 6);
		b = savedBoard(driver.save(), "board_occupancy");
		assertEquals(3, b[4][6]);
		// After a move that succeeds, the 3 rings gain 3 more.
		assertEquals(6, rings(b));
	}

	@Test
	public void hardTriesTheEarliestThenTheLatestPathSquare() throws Exception {
		// (0,4), on the edge, can't take a blocking ring; (1,4) to (4,4) can
		driver.continueGame(game(GameJobsTest.corridor(3), "difficulty", "HARD"));
		driver.move(0, 4, 6, 4);
		int[][] b = savedBoard(driver.save(), "board_occupancy");
		assertNotEquals(0, b[4][4]);
		assertEquals(0, b[1][4]);
	}

	@Test
	public void blockingRingsAvoidTheMostCommonColourNearby() throws Exception {
		driver.continueGame(game(board(new int[] {3, 5, 1}, new int[] {4, 5, 2}, new int[] {5, 5, 2}, new int[] {3, 3, 2})));
		Method nearbyColour = FiveInARow.class.getDeclaredMethod("nearbyColour", int.class, int.class);
		nearbyColour.setAccessible(true);
		// Around (4,4) there is one ring of colour 1 and three of colour 2, giving 2. With no
		// rings near (7,1), it gives 0.
		assertEquals(2, (int) driver.gl(() -> nearbyColour.invoke(driver.game, 4, 4)));
		assertEquals(0, (int) driver.gl(() -> nearbyColour.invoke(driver.game, 7, 1)));
	}

	/**
	 * Any ring on (4,4) makes five: four Red to its left, Blue to its right, Green below, Yellow
	 * above and Purple down to the left. The ring on (8,1) moves to (8,0), leaving (4,4) and (8,1)
	 * for three new rings.
	 */
	private static int[][] lineOnAnyColour() {
		int[][] b = GameDriver.almostFull();
		// Filling (1,0) leaves only (4,4) and (8,1) empty once the move is made.
		b[1][0] = 2;
		for (int i = 0; i < 4; i++) {
			b[i][4] = 1;
			b[5 + i][4] = 2;
			b[4][i] = 3;
			b[4][5 + i] = 4;
			b[i][i] = 5;
		}
		b[4][4] = 0;
		b[8][0] = 0;
		return b;
	}

	@Test
	public void continueOnAFirstRunPlaysTheStartingRings() throws Exception {
		driver.tap(GameDriver.CONTINUE);
		// one of the three starting rings has a free square to its left or below it (right or above on the edge)
		int[][] b = (int[][]) driver.field("board_occupancy");
		int[] move = null;
		for (int x = 0; x < 9; x++) {
			for (int y = 0; y < 9; y++) {
				// On an edge the target square is on the other side, at index 1. The last match
				// found is the one used.
				int toX = x > 0 ? x - 1 : 1, toY = y > 0 ? y - 1 : 1;
				if (b[x][y] != 0 && b[toX][y] == 0) {
					move = new int[] {x, y, toX, y};
				} else if (b[x][y] != 0 && b[x][toY] == 0) {
					move = new int[] {x, y, x, toY};
				}
			}
		}
		driver.move(move[0], move[1], move[2], move[3]);
		assertFalse((boolean) driver.field("screenGameOverOpen"));
		Preferences state = driver.save();
		// 3 starting rings plus 3 new ones.
		assertEquals(6, rings(savedBoard(state, "board_occupancy")));
		assertEquals(1, state.getInteger("turnCount"));
	}

	@Test
	public void continueAfterAGameOverStartsAFreshGame() throws Exception {
		driver.continueGame(game(lineOnAnyColour(), "difficulty", "EASY", "turnCount", "50"));
		driver.move(8, 1, 8, 0);
		driver.tap(GameDriver.OK);
		driver.tap(GameDriver.OK);
		driver.tap(GameDriver.CONTINUE);
		Preferences state = driver.save();
		assertEquals(3, rings(savedBoard(state, "board_occupancy")));
		// CONTINUE on a finished game must not reopen it. It starts a fresh game with three rings
		// and no turns.
		assertEquals(0, state.getInteger("turnCount"));
	}

	@Test
	public void squareValueStatsAreTakenAfreshAfterAMove() throws Exception {
		String[] saved = game(board(new int[] {0, 0, 1}), "difficulty", "EASY", "averageValue", "1");
		// saved[3] holds the tile values, so this sets square (0,0) to 81.
		saved[3] = saved[3].replaceFirst("1", "81");
		driver.continueGame(saved);
		driver.move(0, 0, 0, 2);
		Preferences state = driver.save();
		// 81 can only come from the board, not from the saved averageValue of 1.
		assertEquals(81, state.getInteger("highestValue"));
		assertEquals(1, state.getInteger("lowestValue"));
		assertEquals(1, state.getInteger("averageValue"));
	}

	private String[] gameOver(String score, String rings) throws Exception {
		driver.tap(GameDriver.NEW_GAME);
		driver.continueGame(game(GameDriver.almostFull(), "scoreBoard", score, "scoreRings", rings));
		driver.move(0, 1, 1, 0);
		driver.tap(GameDriver.OK);
		driver.tap(GameDriver.OK);
		return driver.prefs("fiar_score").getString("scores").split(" ");
	}

	@Test
	public void highScoresMergeByScoreThenByRings() throws Exception {
		// Written into the live preferences the game reads, so no file or flush is needed. The
		// scores are 120 down to 10 in steps of 10.
		driver.prefs("fiar_score").putString("scores", GameJobsTest.table(10));
		// 75 goes above 70, the first it beats, and 10 falls off the end
		String[] t = gameOver("75", "9");
		// Row 5 starts at token 20. 70 moves down to row 6, and 10 falls off, leaving 20 last at
		// token 44.
		assertEquals("75 9", t[20] + " " + t[21]);
		assertEquals("70 30", t[24] + " " + t[25]);
		assertEquals("20", t[44]);
		// on an equal score, fewer rings goes first
		t = gameOver("100", "30");
		// Against 100 with 36 rings, 100 with 30 takes row 2 (token 8) and pushes the other to row
		// 3.
		assertEquals("100 30", t[8] + " " + t[9]);
		assertEquals("100 36", t[12] + " " + t[13]);
	}
}
