package ore.no.fiveinarow;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;

import org.lwjgl.glfw.GLFW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * Runs the real FiveInARow in the lwjgl3 backend, as DesktopLauncher does, and drives it the way a
 * player does: taps (touchUp followed by a frame) on the GL thread, pause and resume as the backend
 * calls them, and the fiar_* preferences that the game saves.
 */
class GameDriver {
	/**
	 * TILE = 54, BOTTOM = (960 - 486) / 2 = 237 and ROWS = 960 / 54 = 17, with the remainder
	 * dropped.
	 */
	static final int W = 540, H = 960, TILE = W / 10, BOTTOM = (H - TILE * 9) / 2, ROWS = H / TILE;
	static final int[] NEW_GAME = button(5), HIGH_SCORES = button(8), CONTINUE = button(11), DIFFICULTY = button(14),
			OK = button(13), MENU = {W - TILE / 2, TILE / 2};

	final FiveInARow game = new FiveInARow();
	private final Thread thread;

	/** The centre of a button laid out as create() does, in screen coordinates (y down). */
	private static int[] button(int rowsBelowTop) {
		// For example, button(5) gives {270, 960 - 54 * 12 - 27} = {270, 285}.
		return new int[] {W / 2, H - TILE * (ROWS - rowsBelowTop) - TILE / 2};
	}

	/** Stored the way libGDX keeps preferences, for a player who has played before. */
	static void writePrefs(String name, String... keysAndValues) throws Exception {
		File dir = new File(System.getProperty("user.home"), ".prefs");
		dir.mkdirs();
		Properties p = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		try (OutputStream out = new FileOutputStream(new File(dir, name))) {
			p.storeToXML(out, null);
		}
	}

	static void clearPrefs() {
		File[] files = new File(System.getProperty("user.home"), ".prefs").listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	GameDriver() throws Exception {
		this(W, H);
	}

	GameDriver(int width, int height) throws Exception {
		// Cleared so that the wait below sees this application rather than the one from the
		// previous test.
		Gdx.app = null;
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Five In A Row");
		config.setWindowedMode(width, height);
		config.disableAudio(true);
		thread = new Thread(() -> {
			// Xvfb can refuse a display for a moment right after the previous game has let it go.
			for (int i = 0; i < 20 && !GLFW.glfwInit(); i++) {
				LockSupport.parkNanos(250_000_000L);
			}
			// This constructor runs the game loop and returns only on exit, so it needs a thread
			// of its own.
			new Lwjgl3Application(game, config);
		});
		thread.start();
		long end = System.currentTimeMillis() + 20000;
		while (Gdx.app == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// An empty step returns only once the loop is running frames.
		gl(() -> null);
	}

	<T> T gl(Callable<T> step) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		// The game and GL may only be touched on the GL thread. A failure there is rethrown to the
		// test, and a step that takes longer than 20 s throws TimeoutException.
		Gdx.app.postRunnable(() -> {
			try {
				result.complete(step.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(20, TimeUnit.SECONDS);
	}

	void tap(int[] screenXY) throws Exception {
		gl(() -> {
			game.touchUp(screenXY[0], screenXY[1], 0, 0);
			game.render();
			return null;
		});
	}

	void tapSquare(int x, int y) throws Exception {
		// The board starts half a tile in from the left, and its y grows upwards. Square (0,0) is
		// tapped at {54, 696}.
		tap(new int[] {TILE / 2 + x * TILE + TILE / 2, H - BOTTOM - y * TILE - TILE / 2});
	}

	/** Lifts the ring on from, taps to, and waits until the walk, if any, has ended. */
	void move(int fromX, int fromY, int toX, int toY) throws Exception {
		tapSquare(fromX, fromY);
		tapSquare(toX, toY);
		long end = System.currentTimeMillis() + 20000;
		// This gives up after 20 s without failing; the test's assertions then show whether the
		// walk ended.
		while (gl(() -> Gdx.graphics.isContinuousRendering()) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	Preferences prefs(String name) throws Exception {
		return gl(() -> Gdx.app.getPreferences(name));
	}

	/** The backend's pause, which saves the game, then its resume; returns the saved game. */
	Preferences save() throws Exception {
		gl(() -> {
			game.pause();
			game.resume();
			return null;
		});
		return prefs("fiar_state");
	}

	static int[][] savedBoard(Preferences state, String key) {
		// There are 81 numbers, and number i is square (i / 9, i % 9). A trailing space adds no
		// empty element.
		String[] v = state.getString(key).split(" ");
		int[][] b = new int[9][9];
		for (int i = 0; i < 81; i++) {
			b[i / 9][i % 9] = Integer.parseInt(v[i]);
		}
		return b;
	}

	static int rings(int[][] board) {
		int n = 0;
		for (int[] column : board) {
			for (int c : column) {
				n += c != 0 ? 1 : 0;
			}
		}
		return n;
	}

	/** A board from "x y colour" triples. */
	static int[][] board(int[]... rings) {
		int[][] b = new int[9][9];
		for (int[] r : rings) {
			b[r[0]][r[1]] = r[2];
		}
		return b;
	}

	/**
	 * Every square holds a ring but (0,0) and (1,0), with no five of a colour in a row. The ring on
	 * (0,1) can move to (1,0), leaving two squares for three new rings: the game ends.
	 */
	static int[][] almostFull() {
		int[][] b = new int[9][9];
		for (int i = 0; i < 81; i++) {
			// The colour is (x + 2y) % 5 + 1. Stepping to a neighbour changes it by 1, 2 or 3 (mod
			// 5) in all four directions, so no two neighbours in a line match.
			b[i / 9][i % 9] = (i / 9 + 2 * (i % 9)) % 5 + 1;
		}
		b[0][0] = 0;
		b[1][0] = 0;
		return b;
	}

	/** A saved game of the board, all square values 1, then preference keys and values. */
	static String[] game(int[][] b, String... more) {
		StringBuilder bo = new StringBuilder(), btv = new StringBuilder();
		for (int i = 0; i < 81; i++) {
			bo.append(b[i / 9][i % 9]).append(' ');
			btv.append("1 ");
		}
		String[] kv = new String[4 + more.length];
		kv[0] = "board_occupancy";
		kv[1] = bo.toString();
		kv[2] = "board_tile_value";
		kv[3] = btv.toString();
		System.arraycopy(more, 0, kv, 4, more.length);
		return kv;
	}

	/** Opens the saved game as a returning player does: menu, then CONTINUE GAME. */
	void continueGame(String... saved) throws Exception {
		// Leaving the game first stops the menu's own save from overwriting the state written
		// next.
		tap(MENU);
		gl(() -> {
			Preferences state = Gdx.app.getPreferences("fiar_state");
			// Keys from an earlier game must not mix into this one.
			state.clear();
			for (int i = 0; i < saved.length; i += 2) {
				state.putString(saved[i], saved[i + 1]);
			}
			state.flush();
			return null;
		});
		tap(CONTINUE);
	}

	/** RGB of the brightest pixel in a w by h box at x, y (y down, top left) after a frame. */
	float[] brightest(int x, int y, int w, int h) throws Exception {
		return gl(() -> {
			game.render();
			ByteBuffer buf = BufferUtils.newByteBuffer(w * h * 4);
			// GL rows count up from the bottom, so the box's top y is turned into y = H - y - h.
			Gdx.gl.glReadPixels(x, H - y - h, w, h, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, buf);
			float[] best = {0, 0, 0};
			for (int i = 0; i < w * h * 4; i += 4) {
				// & 255 reads the signed bytes as 0 to 255.
				float[] p = {(buf.get(i) & 255) / 255f, (buf.get(i + 1) & 255) / 255f, (buf.get(i + 2) & 255) / 255f};
				if (p[0] + p[1] + p[2] > best[0] + best[1] + best[2]) {
					best = p;
				}
			}
			return best;
		});
	}

	/** Whether the menu's blue buttons are on the screen. */
	boolean menuShown() throws Exception {
		// Samples a 4 by 4 box 110 px left of the NEW GAME centre. Blue means little red with
		// green and blue above 0.3.
		float[] p = brightest(NEW_GAME[0] - 110, NEW_GAME[1] - 2, 4, 4);
		return p[0] < 0.2f && p[1] > 0.3f && p[2] > 0.3f;
	}

	Object field(String name) throws Exception {
		Field f = FiveInARow.class.getDeclaredField(name);
		// Private fields are read by name, so renaming them in FiveInARow breaks these tests.
		f.setAccessible(true);
		return gl(() -> f.get(game));
	}

	void exit() throws Exception {
		Gdx.app.postRunnable(() -> Gdx.app.exit());
		// Waits up to 20 s for the loop to end, so that the next driver can take the display.
		thread.join(20000);
	}
}
