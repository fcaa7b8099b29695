/*
 * Runs a colour-line puzzle on a 9 by 9 board with libGDX. Each turn the player moves one ring
 * along a route from AStarPathFinder; any run of five or more of the landed ring's colour in the
 * row, column or either diagonal through its square is cleared for points, and otherwise new rings
 * are dropped onto the board. touchUp only records touches, and render acts on them: it also steps
 * the move animation, drives the menu, game-over and high-score screens, and draws everything.
 * Squares are tracked both in board_occupancy and as x*10+y codes in emptyTiles and occupiedTiles,
 * and placement and removal code keeps all three in step. pause writes the board and statistics to
 * preferences and clears the lists, resume rebuilds them, and high-score tables are stored per
 * difficulty as space-separated text.
 */
package ore.no.fiveinarow;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Timer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;

/**
 * All game state lives in instance fields shared by render, the input callbacks and the helpers;
 * libGDX calls create once and render per frame, and pause and resume are also called directly
 * from create and the menu code.
 */
public class FiveInARow extends ApplicationAdapter implements InputProcessor {
	/**
	 * Accumulated seconds from frame deltas, advanced during the move animation and on every
	 * INSANE frame; it is compared with animStartTime to step the moving ring.
	 */
	private float stateTime;
	/**
	 * True while a ring is lifted and waiting for its target square; pause writes the ring back
	 * when this is set.
	 */
	private boolean startSet;
	/**
	 * Screen coordinates of the last touchUp, with y counted down from the top edge; render and
	 * checkInput flip y before comparing with drawing rectangles.
	 */
	private int touchX;
	private int touchY;
	/**
	 * Column and row of the lifted ring; endXY holds the target square chosen by the second tap.
	 */
	private int[] startXY;
	private int[] endXY;
	private OrthographicCamera camera;
	private BitmapFont fontBoard;
	/**
	 * Pixel width of the last measured tile number; it is remeasured per number before
	 * positioning, which is why resetGame measures "1" again.
	 */
	private int fontBoardWidth;
	private int fontBoardHeight;
	private BitmapFont fontScore;
	private int fontScoreWidth;
	private BitmapFont fontRingScore;
	private int fontRingScoreWidth;

	/**
	 * Cut into 256-pixel cells in create; only cells from its first row are used.
	 */
	private Texture spriteSheet;
	private static final int SPRITE_SIZE = 256;

	//metrics etc.
	private int SCREENSIZE_X;
	/**
	 * Backbuffer size in pixels, read once in create; all layout below derives from it.
	 */
	private int SCREENSIZE_Y;

	/**
	 * Board geometry in pixels, computed in create: tiles are square, the board is centred
	 * vertically and has half a tile of margin on the left and right.
	 */
	private int BOTTOM_OFFSET;
	private int LEFT_OFFSET;
	private int TILESIZE;
	private int TILESIZEHALF;
	private int BOARD_TOP;
	private int BOARD_RIGHTEDGE;
	/**
	 * The x*10+y square codes used in the lists rely on both sizes staying below 10.
	 */
	private static final int BOARD_SIZE_X = 9;
	private static final int BOARD_SIZE_Y = 9;

	/**
	 * Seconds the moving ring stays on each path square, so it advances eight squares a second.
	 */
	private static final float STEP_TIME = 0.125f;
	private float animStartTime;
	/**
	 * Index into pathToWalk of the square the moving ring is on; after landing it is the target's
	 * index, which the ring-placing helpers read as the path length.
	 */
	private int pathToWalkStep;
	/**
	 * Sized for a path through all 81 squares, then replaced by each findPath result; a first
	 * entry with x of -1 is read as no path.
	 */
	private int pathToWalk[][];

	/**
	 * Indexed by board_occupancy: entry 0 only colours the value text on empty squares, entries 1
	 * to 5 are ring colours.
	 */
	private static final Color RINGCOLOUR[] = {Color.WHITE, Color.RED, Color.CYAN, Color.GREEN, Color.YELLOW, Color.MAGENTA};
	private int selectedRingColour;
	/**
	 * Colour values run from 1 to this count; the stats arrays are one larger so a colour can
	 * index them directly.
	 */
	private int numberOfRingColours = 5;
	private Random rnd = new Random();
	private AStarPathFinder pathFinder;
	private long gameStart;
	private long playedTime;

	/**
	 * Score tables per difficulty and the saved game, opened in create; the keys are those written
	 * in saveHighScores and pause.
	 */
	private static Preferences highScoresEasy;
	private static Preferences highScoresNorm;
	private static Preferences highScoresHard;
	private static Preferences highScoresInsane;
	private static Preferences gamestate;
	/**
	 * Rows per high-score table; each row is stored as four space-separated fields.
	 */
	private static final int SCOREBOARDSIZE = 12;
	/**
	 * Stored as "scoreversion" with every saved table; create converts tables still marked 1.
	 */
	private static final int HIGHSCOREFORMATVERSION = 2;

	private static final String HIGHSCORE = "HIGH SCORES";
	private static final String CONTGAME = "CONTINUE GAME";
	private static final String NEWGAME = "NEW GAME";
	private static final String GAMEDIFF = "DIFFICULTY:   ";
	private static final String GAMEDIFFEASY = " EASY";
	private static final String GAMEDIFFNORM = " NORMAL";
	private static final String GAMEDIFFHARD = " HARD";
	private static final String GAMEDIFFINSANE = " INSANE";
	private static final String GAMEOVER = "GAME OVER";
	private static final String OK = "OK";

    /**
     * Schedules TalkTask messages; it is cleared whenever a game ends, pauses or restarts, so
     * pending messages are dropped.
     */
    private static Timer talkTimer;

	/**
	 * Checkerboard tile and empty-ring sprites, one per square, positioned once in create.
	 */
	private Sprite[][] boardTile;
	private Sprite[][] boardEmptyRingTile;
	/**
	 * Top-left text position of each square's value, recomputed whenever the value's width
	 * changes.
	 */
	private Point[][] board_tile_value_pos;
	/**
	 * Reused for every ring drawn on the board by repositioning and recolouring it;
	 * neon_ring_active is the lifted or moving ring.
	 */
	private Sprite neon_ring;
	private Sprite neon_ring_active;
	/**
	 * Built in create from three circles rendered into fbo: blue for buttons, orange for the
	 * game-over panel and green for the high-score panel.
	 */
	private NinePatch patchBlue;
	private NinePatch patchOrange;
	private NinePatch patchGreen;
	private TextureRegion img_menu_button;
	private TextureRegion img_neon_ring_highlight;
	/**
	 * Colour per square, 0 for empty and 1 to 5 for a ring, indexed [x][y] with y growing upwards
	 * on screen.
	 */
	private int board_occupancy[][];
	/**
	 * Points a square earns when cleared; starts at 1 and grows each time a line clears through
	 * it.
	 */
	private int board_tile_value[][];
	/**
	 * Codes x*10+y of empty and occupied squares, kept in step with board_occupancy; while a move
	 * animates, its target is already listed as occupied though its board entry is still 0.
	 */
	private LinkedList<Integer> emptyTiles;
	private LinkedList<Integer> occupiedTiles;
	private Point scoreBoardPos;
	private Point scoreRingPos;
	private Point titleEOGPos;
	private Rectangle screenEOG;
	private Point titleHighScorePos;
	/**
	 * Display names aligned with RINGCOLOUR indices, used for the per-colour totals on the
	 * game-over screen.
	 */
	protected static final String RINGCOLOURNAME[] = {"WHITE","Red","Blue","Green","Yellow","Purple"};
	/**
	 * Touch areas in y-up pixels; the matching Pos points below are where each button's text is
	 * drawn.
	 */
	private Rectangle buttonNew;
	private Rectangle buttonScores;
	private Rectangle buttonCont;
	private Rectangle buttonDifficulty;
	private Rectangle buttonMenu;
	private Rectangle buttonOK;
	private Point buttonNewPos;
	private Point buttonScoresPos;
	private Point buttonContPos;
	private Point buttonDifficultyPos;
	private Point buttonDiffTypePos;
	private Point buttonOKPos;
	
	/**
	 * gameDifficulty drives the running game; selectedGameDifficulty is what the menu shows, is
	 * applied only when a game starts or continues, and picks which score table is loaded.
	 */
	protected enum DIFFICULTY {EASY, NORMAL, HARD, INSANE}
	private DIFFICULTY gameDifficulty = DIFFICULTY.NORMAL;
	private DIFFICULTY selectedGameDifficulty = DIFFICULTY.NORMAL;
	
	/**
	 * Screen flags; render checks them in this order and plays the board only when all three are
	 * false.
	 */
	private boolean menuOpen = true;
	private boolean screenGameOverOpen = false;
	private boolean screenHighScoreOpen = false;

	private int titleHighScoreLength;
	private boolean gameOver = false;
	/**
	 * True while the moved ring walks its path; taps are not processed until it lands.
	 */
	private boolean runAnimation;
	/**
	 * Set by touchUp and cleared by checkInput; menu taps leave it set but zero the coordinates.
	 */
	private boolean touchReceived;
	private SpriteBatch sbatch;
	private ShapeRenderer shapeRenderer;
	/**
	 * Off-screen target whose colour texture backs the three nine-patches, so it must live until
	 * dispose.
	 */
	private FrameBuffer fbo;
	/**
	 * Dirty and talk flags, also handed to each TalkTask.
	 */
	private BooleanSwitches switches = new BooleanSwitches();
	private GameStats stats = new GameStats();
    private GlyphLayout layout;
	private MutableString talkText = new MutableString();
	private BitmapFont fontTalk;
		
	/**
	 * The table shown on the high-score screen, rebuilt by each loadHighScores call; it must exist
	 * before updateScoreboardFromV1toV2 runs.
	 */
	private ScoreLine[] scoreBoardLines;

	@Override
	public void create () {
		// Order matters below: fonts, layout, stats arrays and board lists must exist before
		// threeRandomToBoard, and scoreBoardLines must be loaded before the score conversion at
		// the end.
		spriteSheet = new Texture("fiar_sprites.png");

		gamestate = Gdx.app.getPreferences("fiar_state");
		highScoresEasy = Gdx.app.getPreferences("fiar_score_easy");
		highScoresNorm = Gdx.app.getPreferences("fiar_score");
		highScoresHard = Gdx.app.getPreferences("fiar_score_hard");
		highScoresInsane = Gdx.app.getPreferences("fiar_score_insane");

		SCREENSIZE_X = Gdx.graphics.getWidth();
		SCREENSIZE_Y = Gdx.graphics.getHeight();
		Gdx.app.log("-- FiveInARow --", " screen size is: "+SCREENSIZE_X+ "  "+SCREENSIZE_Y );

		// One slot past the colour count, so index 0 can stand for empty and colours 1 to 5 index
		// directly.
		stats.colourTotal = new int[numberOfRingColours+1];
		stats.colourInPlay = new int[numberOfRingColours+1];
		for(int i=0; i<numberOfRingColours; i++){
			stats.colourTotal[i] = 0;
			stats.colourInPlay[i] = 0;
		}

		// Touch events come back to this object, and only touchUp records anything.
		Gdx.input.setInputProcessor(this);
		touchX = 0;
		touchY = 0;
		touchReceived = false;
		
		startXY = new int[2]; 
		startXY[0] = 0; startXY[1] = 0;
		startSet = false;

		endXY = new int[2]; 
		endXY[0] = 0; endXY[1] = 0;

		runAnimation = false;

		// Ten tile widths span the screen: nine for the board and half a tile each side. Example:
		// a 1080 by 1920 screen gives TILESIZE 108, LEFT_OFFSET 54, BOTTOM_OFFSET (1920-972)/2 =
		// 474, BOARD_TOP 1446 and BOARD_RIGHTEDGE 1026.
		TILESIZE = SCREENSIZE_X / (BOARD_SIZE_X + 1);
		TILESIZEHALF = TILESIZE/2;
		LEFT_OFFSET = TILESIZE / 2;
		// BOTTOM_OFFSET centres the board vertically.
		BOTTOM_OFFSET = (SCREENSIZE_Y - TILESIZE*BOARD_SIZE_Y) / 2;
		BOARD_TOP = BOTTOM_OFFSET + TILESIZE*BOARD_SIZE_Y;
		BOARD_RIGHTEDGE = LEFT_OFFSET + TILESIZE*BOARD_SIZE_X;
		// 81 rows covers a path through every square.
		pathToWalk = new int[BOARD_SIZE_X*BOARD_SIZE_Y][2];
		pathFinder = new AStarPathFinder(BOARD_SIZE_X,BOARD_SIZE_Y);

		FreeTypeFontGenerator gen = new FreeTypeFontGenerator(Gdx.files.internal("Calibri.ttf"));
		FreeTypeFontGenerator.FreeTypeFontParameter pm = new FreeTypeFontGenerator.FreeTypeFontParameter();
		// Font sizes scale with the tile: a third of a tile for square values and buttons, two
		// thirds for the score, half for the ring count.
		pm.size = TILESIZE / 3;
		fontBoard = gen.generateFont(pm);
		pm.size = TILESIZE / 3 * 2;
		fontScore = gen.generateFont(pm);
		pm.size = TILESIZE / 2;
		fontRingScore = gen.generateFont(pm);
		pm.size = Math.round(TILESIZE * 0.42f);
		fontTalk = gen.generateFont(pm);
		gen.dispose();

		layout = new GlyphLayout();
        //font metrics
		layout.setText(fontBoard, "1");
		// Height and width of a single digit, used to centre one-digit values in their squares.
		fontBoardHeight = Math.round(layout.height);
		fontBoardWidth = Math.round(layout.width);
        //onscreen data
		layout.setText(fontScore, "" + stats.scoreBoard);
		fontScoreWidth = Math.round(layout.width);
		// The score text is centred horizontally in the band above the board; with the example
		// metrics its top sits 237 pixels below the screen top.
		scoreBoardPos = new Point((SCREENSIZE_X - fontScoreWidth) / 2, SCREENSIZE_Y - (BOTTOM_OFFSET / 2));
		layout.setText(fontRingScore, "" + stats.scoreRings);
		fontRingScoreWidth = Math.round(layout.width);
		scoreRingPos = new Point((SCREENSIZE_X - fontRingScoreWidth) / 2, SCREENSIZE_Y - Math.round(BOTTOM_OFFSET * 0.75f));
		//buttons
		buttonNew = new Rectangle(SCREENSIZE_X* 0.2f, TILESIZE*(SCREENSIZE_Y/TILESIZE-5), SCREENSIZE_X * 0.6f, TILESIZE);
		// Buttons sit on whole tile rows counted from the bottom: with 1920/108 = 17 rows, New
		// Game is at row 12 (y 1296), High Scores at 9, Continue at 6, Difficulty at 3 and OK at
		// 4, while the menu button fills the top-right tile.
		buttonScores = new Rectangle(SCREENSIZE_X* 0.2f, TILESIZE*(SCREENSIZE_Y/TILESIZE-8), SCREENSIZE_X * 0.6f, TILESIZE);
		buttonCont = new Rectangle(SCREENSIZE_X* 0.2f, TILESIZE*(SCREENSIZE_Y/TILESIZE-11), SCREENSIZE_X * 0.6f, TILESIZE);
		buttonDifficulty = new Rectangle(SCREENSIZE_X* 0.2f, TILESIZE*(SCREENSIZE_Y/TILESIZE-14), SCREENSIZE_X * 0.6f, TILESIZE);
		buttonOK = new Rectangle(SCREENSIZE_X* 0.3f, TILESIZE*(SCREENSIZE_Y/TILESIZE-13), SCREENSIZE_X * 0.4f, TILESIZE);
		buttonMenu = new Rectangle(SCREENSIZE_X - TILESIZE, SCREENSIZE_Y -TILESIZE, TILESIZE, TILESIZE);
		//onscreen buttons text
		layout.setText(fontBoard, NEWGAME);
		// Text is centred horizontally with its top a third of a line height above the button's
		// middle.
		buttonNewPos = new Point((SCREENSIZE_X-Math.round(layout.width))/2,Math.round(buttonNew.getY() + (buttonNew.getHeight() / 2) + (fontBoard.getLineHeight() / 3)));
		layout.setText(fontBoard, HIGHSCORE);
		buttonScoresPos = new Point((SCREENSIZE_X-Math.round(layout.width))/2,Math.round(buttonScores.getY() + (buttonScores.getHeight() / 2) + (fontBoard.getLineHeight() / 3)));
		layout.setText(fontBoard, CONTGAME);
		buttonContPos = new Point((SCREENSIZE_X-Math.round(layout.width))/2,Math.round(buttonCont.getY() + (buttonCont.getHeight() / 2) + (fontBoard.getLineHeight() / 3)));
		layout.setText(fontBoard, GAMEDIFF);
		// The difficulty label ends at the screen centre and its value starts one "X" width to the
		// right of it.
		buttonDifficultyPos = new Point((SCREENSIZE_X/2)-Math.round(layout.width),Math.round(buttonDifficulty.getY() + (buttonDifficulty.getHeight() / 2) + (fontBoard.getLineHeight() / 3)));
		layout.setText(fontBoard, "X");
		buttonDiffTypePos = new Point((SCREENSIZE_X/2)+Math.round(layout.width),Math.round(buttonDifficulty.getY() + (buttonDifficulty.getHeight() / 2) + (fontBoard.getLineHeight() / 3)));
		layout.setText(fontBoard, OK);
		buttonOKPos = new Point((SCREENSIZE_X-Math.round(layout.width))/2,Math.round(buttonOK.getY() + (buttonOK.getHeight() / 2) + (fontBoard.getLineHeight() / 3)));
		//end of game
		layout.setText(fontScore, GAMEOVER);
		// Both overlay titles sit at 80% of the screen height, and the rows under them are offset
		// from this in tile steps.
		titleEOGPos = new Point((SCREENSIZE_X - Math.round(layout.width)) / 2, Math.round(SCREENSIZE_Y * 0.8f));
		//EOG screen N-patch and high score table screen
		screenEOG = new Rectangle(SCREENSIZE_X*0.1f, SCREENSIZE_Y*0.15f, SCREENSIZE_X * 0.8f, SCREENSIZE_Y * 0.7f);
		layout.setText(fontScore, HIGHSCORE);
		titleHighScoreLength = Math.round(layout.width);
		titleHighScorePos = new Point((SCREENSIZE_X - titleHighScoreLength) / 2, Math.round(SCREENSIZE_Y * 0.8f));

		//Board occupation tracker
		byte[][] board_tiles = new byte[BOARD_SIZE_X][BOARD_SIZE_Y];
		// Each square starts empty with value 1 and its code in emptyTiles; value text is centred
		// using the single-digit metrics.
		board_occupancy = new int[BOARD_SIZE_X][BOARD_SIZE_Y];
		board_tile_value = new int[BOARD_SIZE_X][BOARD_SIZE_Y];
		emptyTiles = new LinkedList<Integer>();
		occupiedTiles = new LinkedList<Integer>();
		board_tile_value_pos = new Point[BOARD_SIZE_X][BOARD_SIZE_Y];
		for(byte y = 0; y<BOARD_SIZE_X; y++) {
			for (byte x = 0; x < BOARD_SIZE_Y; x++) {
				// Alternating 0 and 1 gives a checkerboard; squares marked 1 get their tile sprite
				// rotated 90 degrees below.
				if (y % 2 == 0) {
					board_tiles[y][x] = (byte) (x % 2);
				} else {
					board_tiles[y][x] = (byte) ((x + 1) % 2);
				}
				board_occupancy[y][x] = 0;
				board_tile_value[y][x] = 1;
				board_tile_value_pos[y][x] = new Point(LEFT_OFFSET+ TILESIZE * y + (TILESIZE-fontBoardWidth)/2, BOTTOM_OFFSET+ TILESIZE + TILESIZE * x-(TILESIZE-fontBoardHeight)/2);
				// Codes are first index times 10 plus second index, so [3][7] becomes 37.
				emptyTiles.add(y * 10 + x);
			}
		}

		// Cells are addressed [row][column] of the 256-pixel grid; the board uses cells 0, 1, 3, 4
		// and 6 of the first row.
		TextureRegion[][] sprite_images = TextureRegion.split(spriteSheet, SPRITE_SIZE, SPRITE_SIZE);

		TextureRegion img_tile = sprite_images[0][0];
		TextureRegion img_empty_ring = sprite_images[0][1];
		TextureRegion img_neon_ring = sprite_images[0][3];
		img_neon_ring_highlight = sprite_images[0][4];
		img_menu_button = sprite_images[0][6];

		// Three starting rings; a saved game loaded by resume further down replaces them.
		threeRandomToBoard();
		boardTile = new Sprite[BOARD_SIZE_X][BOARD_SIZE_Y];
		boardEmptyRingTile = new Sprite[BOARD_SIZE_X][BOARD_SIZE_Y];
		for(byte x = 0; x<BOARD_SIZE_X; x++) {
			for (byte y = 0; y < BOARD_SIZE_Y; y++) {
				boardTile[x][y] = new Sprite(img_tile);
				boardTile[x][y].setSize(TILESIZE, TILESIZE);
				boardTile[x][y].setBounds(TILESIZE * y + LEFT_OFFSET, TILESIZE * x + BOTTOM_OFFSET, TILESIZE, TILESIZE);
				boardTile[x][y].setOriginCenter();
				if(board_tiles[x][y] == 1) {
					boardTile[x][y].rotate(90f);
				}
				boardEmptyRingTile[x][y] = new Sprite(img_empty_ring);
				boardEmptyRingTile[x][y].setSize(TILESIZE, TILESIZE);
				boardEmptyRingTile[x][y].setBounds(TILESIZE * y + LEFT_OFFSET, TILESIZE * x + BOTTOM_OFFSET, TILESIZE, TILESIZE);
				boardEmptyRingTile[x][y].setOriginCenter();
			}
		}
	
		neon_ring = new Sprite(img_neon_ring);
		neon_ring.setSize(TILESIZE, TILESIZE);
		neon_ring.setBounds(TILESIZE + LEFT_OFFSET, 3*TILESIZE + BOTTOM_OFFSET, TILESIZE, TILESIZE);
		neon_ring.setOriginCenter();
		neon_ring_active = new Sprite(img_neon_ring);
		neon_ring_active.setSize(TILESIZE, TILESIZE);
		neon_ring_active.setBounds(TILESIZE + LEFT_OFFSET, 3*TILESIZE + BOTTOM_OFFSET, TILESIZE, TILESIZE);
		neon_ring_active.setOriginCenter();

		//Generate patches from tiles
		Sprite tmp_ring = new Sprite(img_neon_ring);
		tmp_ring.setSize(TILESIZE, TILESIZE);
		tmp_ring.setBounds(0,0,TILESIZE,TILESIZE);

		// Three tile-sized circles side by side, cyan, orange and green at half opacity, are
		// painted into a pixmap, with two outline rings on the orange and green ones, then
		// uploaded to the corner of fbo's texture where tfb0 to tfb2 read them.
		Pixmap pm_two = new Pixmap(TILESIZE*3, TILESIZE, Pixmap.Format.RGBA8888);
		SpriteBatch fb = new SpriteBatch();
		fbo = new FrameBuffer(Pixmap.Format.RGBA8888, SCREENSIZE_X, SCREENSIZE_Y, false);
		TextureRegion tfb0 = new TextureRegion(fbo.getColorBufferTexture(), 0, 0, TILESIZE, TILESIZE);
		TextureRegion tfb1 = new TextureRegion(fbo.getColorBufferTexture(), TILESIZE, 0, TILESIZE, TILESIZE);
		TextureRegion tfb2 = new TextureRegion(fbo.getColorBufferTexture(), TILESIZE*2, 0, TILESIZE, TILESIZE);
		fbo.begin();
		fb.begin();
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		fb.enableBlending();
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		Gdx.gl.glClearColor(0, 0f, 0f, 0f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		tmp_ring.draw(fb);
		pm_two.setColor(Color.CYAN.r, Color.CYAN.g, Color.CYAN.b, 0.5f);
		pm_two.fillCircle(TILESIZE / 2, TILESIZE / 2, TILESIZE / 2);
		pm_two.setColor(Color.ORANGE.r, Color.ORANGE.g, Color.ORANGE.b, 0.5f);
		pm_two.fillCircle(TILESIZE / 2 + TILESIZE, TILESIZE / 2, TILESIZE / 2);
		pm_two.setColor(Color.GREEN.r, Color.GREEN.g, Color.GREEN.b, 0.5f);
		pm_two.fillCircle(TILESIZE / 2 + TILESIZE*2, TILESIZE / 2, TILESIZE / 2);
		pm_two.setColor(Color.LIGHT_GRAY);
		pm_two.drawCircle(TILESIZE / 2 + TILESIZE, TILESIZE / 2, Math.round(TILESIZE * 0.4f));
		pm_two.drawCircle(TILESIZE / 2 + TILESIZE, TILESIZE / 2, Math.round(TILESIZE * 0.42f));
		pm_two.drawCircle(TILESIZE / 2 + TILESIZE*2, TILESIZE / 2, Math.round(TILESIZE * 0.4f));
		pm_two.drawCircle(TILESIZE / 2 + TILESIZE*2, TILESIZE / 2, Math.round(TILESIZE * 0.42f));
		fbo.getColorBufferTexture().draw(pm_two, 0, 0);
		fb.end();
		fbo.end();
		pm_two.dispose();
		fb.dispose();

		//PATCHES from code
		int corner = (tfb0.getRegionWidth() / 2)-2;
		// Each corner takes half the region less 2 pixels, leaving a 4-pixel middle band to
		// stretch; with TILESIZE 108 the corners are 52.
		patchBlue = new NinePatch(tfb0, corner, corner, corner, corner);
		corner = (tfb1.getRegionWidth() / 2)-2;
		patchOrange = new NinePatch(tfb1, corner, corner, corner, corner);
		corner = (tfb2.getRegionWidth() / 2)-2;
		patchGreen = new NinePatch(tfb2, corner, corner, corner, corner);

		camera = new OrthographicCamera();
		camera.setToOrtho(false, 600, 400);
		
		sbatch = new SpriteBatch();
		stateTime = Gdx.graphics.getDeltaTime();
		shapeRenderer = new ShapeRenderer();
		// Loads any saved game over the starting board; because menuOpen is still true, no talk
		// message is scheduled.
		resume();

		gameStart = System.currentTimeMillis();

		// Loads the selected difficulty's table, which also allocates scoreBoardLines for the
		// conversion below.
		loadHighScores(true);

		talkTimer = new Timer();
		// From here frames are drawn only on request or when libGDX delivers input; the move
		// animation switches continuous rendering on while it runs.
		Gdx.graphics.setContinuousRendering(false);
		Gdx.graphics.requestRendering();
		//convert high scores stored in the old format
		int scoreVersionCheck = highScoresNorm.getInteger("scoreversion");
		if(scoreVersionCheck == 1) {
			Gdx.app.log("------------------------","update scoreboard");
			updateScoreboardFromV1toV2();
		}
	}

	@Override
	public void render () {
		// Taps are handled here rather than in touchUp, and only while no move is animating; the
		// drawing code that follows runs on every frame.
		if(!runAnimation){
			if(touchReceived){
				if (menuOpen) {
					// Rectangles are in y-up pixels while touches count from the top, so y is
					// flipped before each test.
					if (buttonNew.contains(touchX, SCREENSIZE_Y - touchY)) {
						// Zeroing leaves the stale touch left of every button and the board, since
						// touchReceived stays set until checkInput clears it.
						touchX = 0;
						touchY = 0;
						// Starting a new game is where the menu's selected difficulty takes
						// effect.
						gameDifficulty = selectedGameDifficulty;
						resetGame();
						menuOpen = false;
						gameOver = false;
						switches.setAll();
					} else if (buttonCont.contains(touchX, SCREENSIZE_Y - touchY)) {
						touchX = 0;
						touchY = 0;
						menuOpen = false;
						switches.setAll();
						// 81 occupied squares is a full board; a finished or full game, or a
						// changed difficulty, starts a fresh game instead of resuming.
						if(!gameOver && occupiedTiles.size() < 81 && gameDifficulty == selectedGameDifficulty){
							resume();
						} else {
							gameDifficulty = selectedGameDifficulty;
							resetGame();
						}
						gameOver = false;
					} else if (buttonScores.contains(touchX, SCREENSIZE_Y - touchY)) {
						touchX = 0;
						touchY = 0;
						menuOpen = false;
						// Shows the table for the difficulty currently selected in the menu.
						loadHighScores(true);
						screenHighScoreOpen = true;
						switches.setAll();
					} else if (buttonDifficulty.contains(touchX, SCREENSIZE_Y - touchY)) {
						touchX = 0;
						touchY = 0;
						// Cycles EASY, NORMAL, HARD, INSANE and back; the running game keeps its
						// difficulty until New Game or Continue.
						switch(selectedGameDifficulty) {
							case EASY:{
								selectedGameDifficulty = DIFFICULTY.NORMAL;
								break;
							}
							case NORMAL:{
								selectedGameDifficulty = DIFFICULTY.HARD;
								break;
							}
							case HARD:{
								selectedGameDifficulty = DIFFICULTY.INSANE;
								break;
							}
							case INSANE:{
								selectedGameDifficulty = DIFFICULTY.EASY;
								break;
							}
						}

					}
				} else if (screenGameOverOpen) {
					if (buttonOK.contains(touchX, SCREENSIZE_Y - touchY)) {
						touchX = 0;
						touchY = 0;
						screenGameOverOpen = false;
						// The finished game is merged into the table read for the selected
						// difficulty, then written under gameDifficulty; the merge must come first
						// because saveHighScores writes scoreBoardLines as it stands.
						loadHighScores(false);
						screenHighScoreOpen = true;
						saveHighScores();
						switches.setAll();
					}
				} else if (screenHighScoreOpen) {
					if (buttonOK.contains(touchX, SCREENSIZE_Y - touchY)) {
						touchX = 0;
						touchY = 0;
						screenHighScoreOpen = false;
						menuOpen = true;
						switches.setAll();
					}
				} else {
					// checkInput returns true only when a lifted ring has a target; the lifted
					// square is already cleared in board_occupancy, so the route search can start
					// from it.
					if (checkInput()) {
						pathToWalk[0][0] = -1;
						pathToWalk[0][1] = -1;
						pathToWalk = pathFinder.findPath(startXY[0], startXY[1], endXY[0], endXY[1], board_occupancy);

						// A route counts as found unless its first entry's x is -1. The lists
						// change at once, while board_occupancy gets the ring only on landing, in
						// pathWalkFinishedCleanup.
						if (pathToWalk[0][0] != -1) {
							runAnimation = true;
							stateTime += Gdx.graphics.getDeltaTime();
							animStartTime = stateTime;
							pathToWalkStep = 0;
							// The Integer cast makes remove match the code as a value instead of
							// treating it as a list index.
							emptyTiles.add(startXY[0] * 10 + startXY[1]);
							emptyTiles.remove((Integer) (endXY[0] * 10 + endXY[1]));
							occupiedTiles.remove((Integer) (startXY[0] * 10 + startXY[1]));
							occupiedTiles.add(endXY[0] * 10 + endXY[1]);
							stats.turnCount++;
							// Keeps frames coming for the animation until the ring lands.
							Gdx.graphics.setContinuousRendering(true);
						} else {
							// No route: the ring goes back to its start and no turn is spent;
							// startSet was already cleared when the target was chosen.
							board_occupancy[startXY[0]][startXY[1]] = selectedRingColour;
							selectedRingColour = 0;
							switches.screenDirty = true;
							Gdx.graphics.requestRendering();
						}
					} else {
						// A tap that chose nothing on the board may be the menu button; pause
						// saves the game, puts back any lifted ring and clears the square lists,
						// which Continue or New Game rebuild.
						if (buttonMenu.contains(touchX, SCREENSIZE_Y - touchY)) {
							pause();
							menuOpen = true;
							switches.setAll();
							Gdx.graphics.requestRendering();
						}
					}
				}
			}
		}
		else{
			// Each frame first checks whether the ring has reached the target, then moves at most
			// one square once STEP_TIME has passed; a target at index 4 is reached after four
			// steps, about 0.5 seconds.
			if(pathToWalk[pathToWalkStep][0] == endXY[0] && pathToWalk[pathToWalkStep][1] == endXY[1]) {
				pathWalkFinishedCleanup();
				switches.screenDirty = true;
				Gdx.graphics.setContinuousRendering(false);
			}
			else {
				stateTime += Gdx.graphics.getDeltaTime();
				if(stateTime-animStartTime>STEP_TIME) {
					pathToWalkStep++;
					animStartTime = stateTime;
				}
				// Path entries are column and row; the sprite is placed at that tile's bottom-left
				// corner.
				int exactX = pathToWalk[pathToWalkStep][0]*TILESIZE+LEFT_OFFSET;
				int exactY = pathToWalk[pathToWalkStep][1]*TILESIZE+BOTTOM_OFFSET;
				neon_ring_active.setPosition(exactX, exactY);
				switches.screenDirty = true;
            }
		}
		
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		camera.update();
		
		Gdx.gl.glEnable(GL20.GL_BLEND);
		// Board sprites use a destination-colour blend, unlike the overlays below, which use plain
		// alpha blending.
		Gdx.gl.glBlendFunc(GL20.GL_DST_COLOR, GL20.GL_SRC_ALPHA);
		sbatch.begin();

		//DRAW BOARD
		sbatch.draw(img_menu_button, buttonMenu.getX(), buttonMenu.getY(), buttonMenu.getWidth(), buttonMenu.getHeight());

		for(byte x = 0; x<BOARD_SIZE_X; x++) {
			for (byte y = 0; y < BOARD_SIZE_Y; y++) {
				boardTile[x][y].draw(sbatch);
				boardEmptyRingTile[x][y].draw(sbatch);
			}
		}
		
		// INSANE hides colours while nothing moves: values are pale blue and every ring is blue.
		// During an animation the normal branch runs, so colours show only while a ring is moving.
		if (gameDifficulty == DIFFICULTY.INSANE && !runAnimation) {
			for(byte x = 0; x<BOARD_SIZE_X; x++) {
				for (byte y = 0; y < BOARD_SIZE_Y; y++) {
					fontBoard.setColor(0.8f, 0.8f, 1f, 1f);
					fontBoard.draw(sbatch, "" + board_tile_value[x][y], board_tile_value_pos[x][y].x, board_tile_value_pos[x][y].y);
				}
			}
			stateTime += Gdx.graphics.getDeltaTime();
			for(byte x = 0; x<BOARD_SIZE_X; x++) {
				for (byte y = 0; y < BOARD_SIZE_Y; y++) {
					if (board_occupancy[x][y] != 0) {
						neon_ring.setColor(Color.BLUE);
						neon_ring.setPosition(TILESIZE * x + LEFT_OFFSET, TILESIZE * y + BOTTOM_OFFSET);
						neon_ring.draw(sbatch);
						sbatch.setColor(Color.WHITE);
						sbatch.draw(img_neon_ring_highlight, neon_ring.getX(), neon_ring.getY(), neon_ring.getWidth(), neon_ring.getHeight());
					}
				}
			}
		} else {
			for(byte x = 0; x<BOARD_SIZE_X; x++) {
				for (byte y = 0; y < BOARD_SIZE_Y; y++) {
					// Value text takes the colour of the ring on the square, white when the square
					// is empty.
					fontBoard.setColor(RINGCOLOUR[board_occupancy[x][y]]);
					fontBoard.draw(sbatch, "" + board_tile_value[x][y], board_tile_value_pos[x][y].x, board_tile_value_pos[x][y].y);
				}
			}

			for(byte x = 0; x<BOARD_SIZE_X; x++) {
				for (byte y = 0; y < BOARD_SIZE_Y; y++) {
					if (board_occupancy[x][y] != 0) {
						neon_ring.setColor(RINGCOLOUR[board_occupancy[x][y]]);
						neon_ring.setPosition(TILESIZE * x + LEFT_OFFSET, TILESIZE * y + BOTTOM_OFFSET);
						neon_ring.draw(sbatch);
						sbatch.setColor(Color.WHITE);
						sbatch.draw(img_neon_ring_highlight, neon_ring.getX(), neon_ring.getY(), neon_ring.getWidth(), neon_ring.getHeight());
					}
				}
			}
		}

		//DRAW MOVING RING
		if(selectedRingColour != 0) {
			// Only a lifted or moving ring has a non-zero selectedRingColour.
			neon_ring_active.draw(sbatch);
		}
		sbatch.end();
		
		sbatch.begin();

		//DRAW SCORES
		fontRingScore.setColor(Color.GRAY);
		fontRingScore.draw(sbatch, ""+gameDifficulty, 20, SCREENSIZE_Y - 20);
		fontRingScore.setColor(Color.WHITE);
		fontScore.draw(sbatch, "" + stats.scoreBoard, scoreBoardPos.x, scoreBoardPos.y);
		fontRingScore.draw(sbatch, "" + stats.scoreRings, scoreRingPos.x, scoreRingPos.y);
		
		sbatch.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);

		// At most one overlay is drawn, in the same priority as the input handling; the talk box
		// appears only when no screen is open.
		if(menuOpen) {
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			shapeRenderer.setColor(0.1f, 0.1f, 0.1f, 0.8f);
			shapeRenderer.rect(0,0, SCREENSIZE_X, SCREENSIZE_Y);
			shapeRenderer.end();
			Gdx.gl.glDisable(GL20.GL_BLEND);

			Gdx.gl.glEnable(GL20.GL_BLEND);
			sbatch.begin();
			fontBoard.setColor(Color.ORANGE);
			patchBlue.draw(sbatch, buttonNew.getX(), buttonNew.getY(),buttonNew.getWidth(),buttonNew.getHeight());
			patchBlue.draw(sbatch, buttonScores.getX(), buttonScores.getY(),buttonScores.getWidth(),buttonScores.getHeight());
			patchBlue.draw(sbatch, buttonCont.getX(), buttonCont.getY(),buttonCont.getWidth(),buttonCont.getHeight());
			patchBlue.draw(sbatch, buttonDifficulty.getX(), buttonDifficulty.getY(),buttonDifficulty.getWidth(),buttonDifficulty.getHeight());
			fontBoard.draw(sbatch, NEWGAME, buttonNewPos.x,buttonNewPos.y);
			fontBoard.draw(sbatch, HIGHSCORE, buttonScoresPos.x,buttonScoresPos.y);
			fontBoard.draw(sbatch, CONTGAME, buttonContPos.x,buttonContPos.y);
			fontBoard.draw(sbatch, GAMEDIFF, buttonDifficultyPos.x,buttonDifficultyPos.y);
			if(selectedGameDifficulty == DIFFICULTY.EASY ) {
				fontBoard.draw(sbatch, GAMEDIFFEASY, buttonDiffTypePos.x,buttonDiffTypePos.y);
			} else if(selectedGameDifficulty == DIFFICULTY.NORMAL ) {
				fontBoard.draw(sbatch, GAMEDIFFNORM, buttonDiffTypePos.x,buttonDiffTypePos.y);
			} else if(selectedGameDifficulty == DIFFICULTY.HARD ) {
				fontBoard.draw(sbatch, GAMEDIFFHARD, buttonDiffTypePos.x,buttonDiffTypePos.y);
			} else {
				fontBoard.draw(sbatch, GAMEDIFFINSANE, buttonDiffTypePos.x,buttonDiffTypePos.y);
			}
			sbatch.end();
			Gdx.gl.glDisable(GL20.GL_BLEND);
		} else if(screenGameOverOpen) {
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			sbatch.begin();
			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			shapeRenderer.setColor(0.1f, 0.1f, 0.1f, 0.8f);
			shapeRenderer.rect(0, 0, SCREENSIZE_X, SCREENSIZE_Y);
			shapeRenderer.end();
			sbatch.end();
			Gdx.gl.glDisable(GL20.GL_BLEND);

			Gdx.gl.glEnable(GL20.GL_BLEND);
			sbatch.begin();

			patchOrange.draw(sbatch, screenEOG.getX(), screenEOG.getY(), screenEOG.getWidth(), screenEOG.getHeight());

			fontScore.setColor(Color.MAGENTA);
			fontScore.draw(sbatch, GAMEOVER, titleEOGPos.x, titleEOGPos.y);
			fontScore.setColor(Color.WHITE);
			fontScore.draw(sbatch, "" + stats.scoreBoard, scoreBoardPos.x, titleEOGPos.y-TILESIZE);
			fontRingScore.draw(sbatch, "" + stats.scoreRings, scoreRingPos.x, titleEOGPos.y-TILESIZE*2);

			// Totals for colours 1 to 5 are listed half a tile apart, from 7 to 11 half-tiles
			// below the title.
			for(int i=1; i<numberOfRingColours+1; i++){
				fontBoard.setColor(Color.MAGENTA);
				fontBoard.draw(sbatch, "Played rings:", screenEOG.getX()+TILESIZE, titleEOGPos.y-TILESIZE*3);
				fontBoard.setColor(Color.LIGHT_GRAY);
				fontBoard.draw(sbatch, RINGCOLOURNAME[i] + " " + stats.colourTotal[i], screenEOG.getX()+TILESIZE, titleEOGPos.y-TILESIZEHALF*(5+i+1));
			}
			fontBoard.setColor(Color.MAGENTA);
			fontBoard.draw(sbatch, "Scoring line count:", SCREENSIZE_X/2, titleEOGPos.y-TILESIZEHALF*6);
			fontBoard.setColor(Color.LIGHT_GRAY);
			fontBoard.draw(sbatch, "Horizontal: "+stats.hLineCount, SCREENSIZE_X/2, titleEOGPos.y-TILESIZEHALF*7);
			fontBoard.draw(sbatch, "Vertical: "+stats.vLineCount, SCREENSIZE_X/2, titleEOGPos.y-TILESIZEHALF*8);
			fontBoard.draw(sbatch, "Diagonal: "+stats.dLineCount, SCREENSIZE_X/2, titleEOGPos.y-TILESIZEHALF*9);

			fontBoard.setColor(Color.ORANGE);
			fontBoard.draw(sbatch, "Highest square value: " + stats.highestValue, screenEOG.getX()+256, titleEOGPos.y-TILESIZEHALF*12);
			fontBoard.draw(sbatch, "Lowest square value: " + stats.lowestValue, screenEOG.getX()+256, titleEOGPos.y-TILESIZEHALF*13);
			fontBoard.draw(sbatch, "Average square value: " + stats.averageValue, screenEOG.getX()+256, titleEOGPos.y-TILESIZEHALF*14);
			fontBoard.setColor(Color.YELLOW);
			// Moves per scoring line is cut, not rounded, to one decimal: 23 turns over 4 lines
			// gives 5.75, shown as 5.7.
			String avg =""+stats.turnCount/((float)(stats.hLineCount+stats.vLineCount+stats.dLineCount));
			avg = avg.substring(0,avg.indexOf(".")+2);
			fontBoard.draw(sbatch, avg+" moves per scoring line", screenEOG.getX()+256, titleEOGPos.y-TILESIZEHALF*15);
			fontBoard.setColor(Color.LIGHT_GRAY);
			fontBoard.draw(sbatch, "Turn count: " + stats.turnCount, screenEOG.getX()+256, titleEOGPos.y-TILESIZEHALF*16);

			patchBlue.draw(sbatch, buttonOK.getX(), buttonOK.getY(),buttonOK.getWidth(),buttonOK.getHeight());
			fontBoard.draw(sbatch, OK, buttonOKPos.x,buttonOKPos.y);

			sbatch.end();
			Gdx.gl.glDisable(GL20.GL_BLEND);
		} else if(screenHighScoreOpen) {
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			sbatch.begin();
			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			shapeRenderer.setColor(0.1f, 0.1f, 0.1f, 0.8f);
			shapeRenderer.rect(0, 0, SCREENSIZE_X, SCREENSIZE_Y);
			shapeRenderer.end();
			sbatch.end();
			Gdx.gl.glDisable(GL20.GL_BLEND);

			Gdx.gl.glEnable(GL20.GL_BLEND);
			sbatch.begin();

			patchGreen.draw(sbatch, screenEOG.getX(), screenEOG.getY(), screenEOG.getWidth(), screenEOG.getHeight());
			fontScore.setColor(Color.GREEN);
			fontScore.draw(sbatch, HIGHSCORE, titleHighScorePos.x, titleHighScorePos.y);
			fontBoard.setColor(Color.WHITE);
			fontBoard.draw(sbatch, "  " + selectedGameDifficulty.toString(), titleHighScorePos.x + titleHighScoreLength, titleHighScorePos.y);

			fontBoard.setColor(Color.WHITE);
			fontBoard.draw(sbatch, "Score", TILESIZEHALF*4, titleHighScorePos.y-TILESIZE);
			fontBoard.draw(sbatch, "Rings\ncleared", TILESIZEHALF*7, titleHighScorePos.y-TILESIZE);
			fontBoard.draw(sbatch, "Best\nTile", TILESIZEHALF*10, titleHighScorePos.y-TILESIZE);
			fontBoard.draw(sbatch, "Date\n(Y/M/D)", TILESIZEHALF*13, titleHighScorePos.y-TILESIZE);

			// The row matching the current game's score and ring count is shown green; a score of
			// 0 highlights nothing.
			for(int i=0; i<SCOREBOARDSIZE; i++) {
				if (stats.scoreBoard != 0 && scoreBoardLines[i].i_score == stats.scoreBoard &&
						scoreBoardLines[i].i_rings == stats.scoreRings) {
					fontBoard.setColor(Color.GREEN);
				} else {
					fontBoard.setColor(Color.LIGHT_GRAY);
				}
				fontBoard.draw(sbatch, scoreBoardLines[i].score, TILESIZEHALF*4, titleHighScorePos.y-TILESIZEHALF*(4+i));
				fontBoard.draw(sbatch, scoreBoardLines[i].rings, TILESIZEHALF*7, titleHighScorePos.y-TILESIZEHALF*(4+i));
				fontBoard.draw(sbatch, scoreBoardLines[i].high, TILESIZEHALF*10, titleHighScorePos.y-TILESIZEHALF*(4+i));
				fontBoard.draw(sbatch, scoreBoardLines[i].date, TILESIZEHALF*13, titleHighScorePos.y-TILESIZEHALF*(4+i));
			}
			patchBlue.draw(sbatch, buttonOK.getX(), buttonOK.getY(),buttonOK.getWidth(),buttonOK.getHeight());
			fontBoard.setColor(Color.LIGHT_GRAY);
			fontBoard.draw(sbatch, OK, buttonOKPos.x,buttonOKPos.y);

			sbatch.end();
			Gdx.gl.glDisable(GL20.GL_BLEND);
		} else if (switches.talkTextDirty || switches.talking) {
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			shapeRenderer.setColor(0.0f, 0.0f, 0.0f, 1f);
			shapeRenderer.rect(LEFT_OFFSET+TILESIZE, BOTTOM_OFFSET-TILESIZE*2.8f, TILESIZE*7, TILESIZE*2);
			shapeRenderer.end();
			sbatch.begin();

			fontTalk.setColor(0.8f, 0.8f, 0.8f, 1f);
			// Wrapped to seven tiles wide and centred (align 1) inside the black box just drawn
			// under the board.
			fontTalk.draw(sbatch, talkText.str, LEFT_OFFSET+TILESIZE, BOTTOM_OFFSET-TILESIZE, TILESIZE*7, 1, true);

			sbatch.end();
			Gdx.gl.glDisable(GL20.GL_BLEND);
			// Cleared after drawing, so later frames show the box only while talking is set.
			switches.talkTextDirty = false;
		}
	}
	
	@Override
	public void dispose () {
		// Releases the textures, batches, fonts and frame buffer made in create; the nine-patches
		// read from fbo's texture, so they cannot be drawn afterwards.
		spriteSheet.dispose();
		sbatch.dispose();
		shapeRenderer.dispose();
		fontBoard.dispose();
		fontScore.dispose();
		fontRingScore.dispose();
		fontTalk.dispose();
		fbo.dispose();
	}

	/**
	 * Lands the moving ring on endXY and ends the turn. If the move clears a line, no rings are
	 * added; otherwise the difficulty's strategy adds them, and the game ends when fewer than
	 * three could be placed or the board fills. Board value statistics are refreshed either way.
	 */
	private void pathWalkFinishedCleanup() {
		runAnimation = false;
		board_occupancy[endXY[0]][endXY[1]] = selectedRingColour;
		selectedRingColour = 0;
		
		if (!evalStateChangeAt(endXY[0], endXY[1], board_occupancy[endXY[0]][endXY[1]])) {
			// NORMAL and INSANE drop rings at random while fewer than 15 are on the board (ringsIn
			// minus ringsOut), then switch to placement that targets the last route and the
			// neighbours of existing rings.
			if(gameDifficulty==DIFFICULTY.NORMAL || gameDifficulty==DIFFICULTY.INSANE) {
				boolean allPlaced;
				if(stats.ringsIn - stats.ringsOut < 15) {
					allPlaced = threeRandomToBoard();
				} else {
					allPlaced = threeToBoardKeyRing();
				}
				Gdx.graphics.requestRendering();
				// false means fewer than three squares were empty before placing; this ends the
				// game and stops any pending talk messages.
				if (!allPlaced){
					gameOver = true;
					screenGameOverOpen = true;
					stats.gameCount++;
					talkTimer.clear();
					switches.talkTextDirty = false;
					switches.talking = false;
				}
			} else if(gameDifficulty==DIFFICULTY.EASY) {
				boolean allPlaced = threeRandomToBoard();
				if(!allPlaced) {
					gameOver = true;
					screenGameOverOpen = true;
					stats.gameCount++;
					talkTimer.clear();
					switches.talkTextDirty = false;
					switches.talking = false;
                }
			} else if(gameDifficulty==DIFFICULTY.HARD) {
				// HARD uses the route-targeting placement for every added ring.
				boolean allPlaced = threeToBoardKeyRingHard();
				Gdx.graphics.requestRendering();
				if(!allPlaced) {
					gameOver = true;
					screenGameOverOpen = true;
					stats.gameCount++;
					talkTimer.clear();
					switches.talkTextDirty = false;
					switches.talking = false;
                }
			}
			// Adding the last rings can fill the board without failing the count check, so a full
			// board also ends the game here.
			if (!gameOver && emptyTiles.size() == 0){
				gameOver = true;
				screenGameOverOpen = true;
				stats.gameCount++;
				talkTimer.clear();
				switches.talkTextDirty = false;
				switches.talking = false;
			}
		}
		// The lowest value starts from the largest int and can only fall from there, so it tracks
		// the minimum seen across the board.
		stats.lowestValue = Integer.MAX_VALUE;
		stats.averageValue = 0;
		for(byte x = 0; x<BOARD_SIZE_X; x++) {
			for (byte y = 0; y < BOARD_SIZE_Y; y++) {
				// highestValue is not reset in this method, so it keeps the best value reached
				// this game until resetGame zeroes it.
				if (stats.highestValue < board_tile_value[x][y]) {
					stats.highestValue = board_tile_value[x][y];
				}
				if (stats.lowestValue > board_tile_value[x][y]) {
					stats.lowestValue = board_tile_value[x][y];
				}
				stats.averageValue += board_tile_value[x][y];
			}
		}
		// Integer average over all 81 squares: values summing to 100 give 1.
		stats.averageValue = stats.averageValue/81;
		switches.screenDirty = true;
		Gdx.graphics.requestRendering();
	}

	/**
	 * Turns a board tap into one step of choosing a move: the first tap on a ring lifts it,
	 * tapping it again puts it back, tapping another ring moves the selection there, and tapping
	 * an empty square sets the target and returns true. Taps off the board, or on an empty square
	 * with nothing lifted, only consume the touch.
	 */
	private boolean checkInput() {
		boolean endSet = false;

		// Strict bounds leave out pixels on the board's outer edge; the vertical tests use y-up
		// coordinates.
		if (touchX > LEFT_OFFSET && touchX < BOARD_RIGHTEDGE &&	SCREENSIZE_Y - touchY > BOTTOM_OFFSET && SCREENSIZE_Y - touchY < BOARD_TOP) { 
			// With TILESIZE 108 and LEFT_OFFSET 54, touchX 300 gives column (300-54)/108 = 2.
			int touchTileX = (touchX-LEFT_OFFSET)/TILESIZE;
			int touchTileY = (SCREENSIZE_Y-touchY-BOTTOM_OFFSET)/TILESIZE;
			if(!startSet){
				startXY[0] = touchTileX; startXY[1] = touchTileY;
				if (board_occupancy[startXY[0]][startXY[1]] != 0) {
					selectedRingColour = board_occupancy[startXY[0]][startXY[1]];
					// The lifted ring is cleared from the board while selected, so the path search
					// sees its square as free. Every exit must write selectedRingColour back or
					// land it.
					board_occupancy[startXY[0]][startXY[1]] = 0;
					neon_ring_active.setColor(RINGCOLOUR[selectedRingColour]);
					neon_ring_active.setPosition(startXY[0] * TILESIZE + LEFT_OFFSET, startXY[1] * TILESIZE + BOTTOM_OFFSET);
					startSet = true;
					switches.screenDirty = true;
					Gdx.graphics.requestRendering();
				}
			} else {
				//selected is start
				if (startXY[0] == touchTileX && startXY[1] == touchTileY) {
					board_occupancy[startXY[0]][startXY[1]] = selectedRingColour;
					selectedRingColour = 0;
					endSet = false;
					startSet = false;
					switches.screenDirty = true;
					Gdx.graphics.requestRendering();
				} else {
					//TAP ON EMPTY SQUARE FOR END
					if (board_occupancy[touchTileX][touchTileY] == 0) {
						// The lifted ring stays out of board_occupancy; render either lands it
						// through the animation or writes it back when no route exists.
						endXY[0] = touchTileX;
						endXY[1] = touchTileY;
						endSet = true;
						startSet = false;
						switches.screenDirty = true;
						Gdx.graphics.requestRendering();
					} else {
						//tapped ring on board
						board_occupancy[startXY[0]][startXY[1]] = selectedRingColour;
						// The previous ring is written back before the new one is lifted, so one
						// square at a time is cleared for selection.
						startXY[0] = touchTileX;
						startXY[1] = touchTileY;
						selectedRingColour = board_occupancy[startXY[0]][startXY[1]];
						board_occupancy[startXY[0]][startXY[1]] = 0;
						neon_ring_active.setColor(RINGCOLOUR[selectedRingColour]);
						neon_ring_active.setPosition(startXY[0]*TILESIZE+LEFT_OFFSET, startXY[1]*TILESIZE+BOTTOM_OFFSET);
						startSet = true;
						switches.screenDirty = true;
						Gdx.graphics.requestRendering();
						//swap ring for new selection
						switches.screenDirty = true;
						Gdx.graphics.requestRendering();
					}
				}
			}
		}
		// Cleared on every call, including taps outside the board.
		touchReceived = false;
		return endSet;
	}

	// InputProcessor functions
	@Override
	public boolean keyDown(int keycode) {return false;}

	/**
	 * Keys and the remaining touch, mouse and scroll events are ignored.
	 */
	@Override
	public boolean keyUp(int keycode) {return false;}

	@Override
	public boolean keyTyped(char character) {return false;}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {return false;}

	/**
	 * Records where a touch ended for render to act on in its next frame; returning false leaves
	 * the event unhandled.
	 */
	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		touchX = screenX; 
		touchY = screenY;
		touchReceived = true;

		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {return false;}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {return false;}

	@Override
	public boolean scrolled(float amountX, float amountY) {return false;}

	/**
	 * Picks a column and a row by rounding a float from 0 to 8 and returns column*10+row.
	 */
	private int randomTile(Random r) {
		return Math.round(r.nextFloat() * (BOARD_SIZE_X-1)) * 10 + Math.round(r.nextFloat() * (BOARD_SIZE_Y-1));
	}

	private int randomTile(Random r, LinkedList<Integer> empties) {
		// Rounds a float scaled to the last index to pick an element; the list must not be empty.
		return empties.get(Math.round(r.nextFloat() * (empties.size() - 1)));
	}

	/**
	 * Adds up to three random rings, each on a freshly chosen empty square, and returns false when
	 * fewer than three were empty, which callers treat as game over. Each placement can itself
	 * clear a line.
	 */
	private boolean threeRandomToBoard() {
		boolean placedAll = true;
		int count = 3;
		if (emptyTiles.size() < 3) {
			count = emptyTiles.size();
			placedAll = false;
		}
		for (int i = 0; i < count; i++) {
			updateTileOccupancy(randomTile(rnd, emptyTiles),0);
		}
		return placedAll;
	}

	//picks an empty tile inside one of the nine 3x3 sectors, -1 if none found
	private int randomTile(Random r, int gridSector, int numNonEmpties) {
		// n is a random position among the sector's empty cells. Sectors run 0 to 8: sector 5
		// gives segX 6 and segY 3, covering columns 6 to 8 and rows 3 to 5.
		int l = BOARD_SIZE_X-1-numNonEmpties;
		int n = Math.round(r.nextFloat() * l);
		int segX = (gridSector % 3) * 3;
		int segY = (gridSector - (gridSector % 3));
		int count = 0;
		int xy = -1;
		for(int x = segX; x < segX+3; x++){
			for(int y = segY; y < segY+3; y++){
				// xy is set when n empty cells have been counted before this empty one; it stays
				// -1 when the sector has too few empty cells.
				if(count == n && board_occupancy[x][y] == 0){
					xy = x * 10 + y;
					break;
				} else {
					if (board_occupancy[x][y] == 0){
						count++;
					}
				}
			}
		}
		return xy;
	}
	
	/**
	 * Places a ring on an inner square when two opposite neighbours, or two corners on one side,
	 * are occupied, and returns whether it did. Rows with larger y count as the top, matching the
	 * y-up drawing.
	 */
	private boolean placeBlocking(int emptySeed, int avoidColour) {
		boolean placed = false;
		int x = emptySeed / 10;
		int y = emptySeed % 10;
		// Edge squares are skipped because not all eight neighbours exist there.
		if (x > 0 && x < BOARD_SIZE_X-1 && y > 0 && y < BOARD_SIZE_Y-1) {
			boolean tl = board_occupancy[x - 1][y + 1] != 0;
			boolean tc = board_occupancy[x][y + 1] != 0;
			boolean tr = board_occupancy[x + 1][y + 1] != 0;
			boolean cl = board_occupancy[x - 1][y] != 0;
			boolean cr = board_occupancy[x + 1][y] != 0;
			boolean bl = board_occupancy[x - 1][y - 1] != 0;
			boolean bc = board_occupancy[x][y - 1] != 0;
			boolean br = board_occupancy[x + 1][y - 1] != 0;
			//if matching pairs of neighbours are occupied then add a ring, avoiding the given colour where possible
			if ((tl && br) || (tr && bl) || (tc && bc) || (cr && cl) || (tl && tr) || (br && bl) || (tl && bl) || (br && tr)) {
				// The new colour is re-rolled once if it equals avoidColour, so a match can still
				// occur.
				updateTileOccupancy(emptySeed, avoidColour);
				placed = true;
			}
		}
		return placed;
	}
	
	/**
	 * Tries one random candidate and removes it from the caller's list, so repeated calls work
	 * through the candidates; an empty list places nothing.
	 */
	private boolean placeBlocking(LinkedList<Integer> keyRing, int avoidColour) {
		boolean placed = false;
		if (keyRing.size() != 0) {
			int r = rnd.nextInt(keyRing.size());
			int thisEmpty = keyRing.get(r);
			keyRing.remove(r);
			placed = placeBlocking(thisEmpty, avoidColour);
		}
		return placed;
	}
	
	/**
	 * Collects the empty squares among the eight neighbours of a code x*10+y, stepping ±10 for a
	 * column and ±1 for a row. Codes that wrap past an edge, such as 80 - 1 = 79 read as column 7,
	 * row 9, can never be in emptyTiles, since no row 9 or column 9 exists, so the membership test
	 * also drops squares off the board.
	 */
	private LinkedList<Integer> generateKeyRing(int occupiedSeed) {
		LinkedList<Integer> keyRing = new LinkedList<Integer>();
		int tester = occupiedSeed + 10 - 1;
		if (emptyTiles.contains(tester)) {
			keyRing.add(tester);
		}
		tester = occupiedSeed + 10;
		if (emptyTiles.contains(tester)) {
			keyRing.add(tester);
		}
		tester = occupiedSeed + 10 + 1;
		if (emptyTiles.contains(tester)) {
			keyRing.add(tester);
		}
		tester = occupiedSeed - 1;
		if (emptyTiles.contains(tester)) {
			keyRing.add(tester);
		}
		tester = occupiedSeed + 1;
		if (emptyTiles.contains(tester)) {
			keyRing.add(tester);
		}
		tester = occupiedSeed - 10 - 1;
		if (emptyTiles.contains(tester)) {
			keyRing.add(tester);
		}
		tester = occupiedSeed - 10;
		if (emptyTiles.contains(tester)) {
			keyRing.add(tester);
		}
		tester = occupiedSeed - 10 + 1;
		if (emptyTiles.contains(tester)) {
			keyRing.add(tester);
		}
		return keyRing;
	}

	/**
	 * Places up to three rings: one at random, then two meant to hinder the player. Each of the
	 * two first tries an empty inner square of the last route next to a dominant colour, blocking
	 * it with a different colour; failing that it tries around a random existing ring, and failing
	 * that too it drops a ring on any empty square. Returns false only when fewer than three
	 * squares were empty at the start.
	 */
	private boolean threeToBoardKeyRing() {
		boolean placedAll = true;
		int count = 3;
		if (emptyTiles.size() < 3) {
			count = emptyTiles.size();
			placedAll = false;
		}
		if (count > 0) {
			updateTileOccupancy(randomTile(rnd, emptyTiles),0);
		}
		LinkedList<Integer> keyRing = new LinkedList<Integer>();
		// The two extra placements run even when count is below 3; each one places nothing when no
		// empty candidate exists.
		for (int i = 0; i < 2; i++) {
			keyRing.clear();
			// After landing, pathToWalkStep is the target's index, so the route has stepsInPath +
			// 1 entries; only moves longer than three steps are used.
			int stepsInPath = pathToWalkStep;
			boolean placedOnPath = false;
			if (stepsInPath > 3) {
				// Indexes 1 to stepsInPath-2 leave out the first entry, the square before the
				// target and the target itself.
				for (int j = 1; j < stepsInPath-1; j++) {
					if (board_occupancy[pathToWalk[j][0]][pathToWalk[j][1]] == 0) {
						keyRing.add(pathToWalk[j][0] * 10 + pathToWalk[j][1]);
					}
				}
				while (keyRing.size() > 0 && !placedOnPath) {
					int r = rnd.nextInt(keyRing.size());
					int n = keyRing.get(r);
					int x = n / 10;
					int y = n % 10;
					// nearbyColour returns 0 when no ring surrounds the square, and such squares
					// are dropped without placing.
					int c = nearbyColour(x, y);
					keyRing.remove(r);
					if (c != 0) {
						placedOnPath = placeBlocking(n, c);
					}
				}
			}
			if (!placedOnPath) {
				// Falls back to the empty neighbours of a random ring, avoiding that ring's colour
				// when the neighbour test in placeBlocking passes.
				int rndTile = occupiedTiles.get(rnd.nextInt(occupiedTiles.size()));
				int rndTileColour = board_occupancy[rndTile / 10][rndTile % 10];
				keyRing = generateKeyRing(rndTile);
				boolean notPlaced = true;
				// Each failed try removes one candidate, so the loop stops after at most
				// keyRing.size() tries, or after one when the list is empty, placing a random ring
				// if any square is still empty.
				int tries = keyRing.size();
				while (notPlaced) {
					boolean placed = placeBlocking(keyRing, rndTileColour);
					if (placed) {
						notPlaced = false;
					} else {
						if (--tries <= 0) {
							if (emptyTiles.size() > 0) {
								updateTileOccupancy(randomTile(rnd, emptyTiles),0);
							}
							notPlaced = false;
						}
					}
				}
			}
		}
		return placedAll;
	}

	/**
	 * Like threeToBoardKeyRing, but every one of the count rings goes through the
	 * route-then-neighbour search, with no purely random first ring, and route collection starts
	 * from index 0 with no minimum length.
	 */
	private boolean threeToBoardKeyRingHard() {
		boolean placedAll = true;
		int count = 3;
		if (emptyTiles.size() < 3) {
			count = emptyTiles.size();
			placedAll = false;
		}
		LinkedList<Integer> keyRing = new LinkedList<Integer>();
		for (int i = 0; i < count; i++) {
			keyRing.clear();
			int stepsInPath = pathToWalkStep;
			boolean placedOnPath = false;
			// All free path squares are collected first, then the search loop tries them.
			for (int j = 0; j < stepsInPath-1; j++) {
			if (board_occupancy[pathToWalk[j][0]][pathToWalk[j][1]] == 0) {
				keyRing.add(pathToWalk[j][0] * 10 + pathToWalk[j][1]);
			}
			}
			int passCount = 0;
			while (keyRing.size() > 0 && !placedOnPath) {
				int r;
				// The earliest collected route square is tried first, the latest second, and
				// random ones after that.
				if (passCount == 0) {
					r = 0;
					passCount++;
				} else if (passCount == 1) {
					r = keyRing.size() - 1;
					passCount++;
				} else {
					r = rnd.nextInt(keyRing.size());
				}
				int n = keyRing.get(r);
				int x = n / 10;
				int y = n % 10;
				int c = nearbyColour(x, y);
				keyRing.remove(r);
				if (c != 0) {
					placedOnPath = placeBlocking(n, c);
				}
			}
			if (!placedOnPath) {
				int rndTile = occupiedTiles.get(rnd.nextInt(occupiedTiles.size()));
				int rndTileColour = board_occupancy[rndTile / 10][rndTile % 10];
				keyRing = generateKeyRing(rndTile);
				boolean notPlaced = true;
				int tries = keyRing.size();
				while (notPlaced) {
					boolean placed = placeBlocking(keyRing, rndTileColour);
					if (placed) {
						notPlaced = false;
					} else {
						if (--tries <= 0) {
							if (emptyTiles.size() > 0) {
								updateTileOccupancy(randomTile(rnd, emptyTiles),0);
							}
							notPlaced = false;
						}
					}
				}
			}
		}
		return placedAll;
	}
	
	/**
	 * Scans a 3x3 window around the seed, cut off where it would cross the board edge, and
	 * counts each colour. It returns the most common ring colour, the lower number on a tie, or 0
	 * if the window holds no ring.
	 */
	private int nearbyColour(int seedX, int seedY) {
		int colours[] = {0,0,0,0,0,0};
		// The window starts one column left and one row above the seed and is clipped: at seedX 8,
		// x is 7 and xc drops to 2; at seedY 0, yc drops to 2 so rows 1 and 0 are read; at seedY
		// 8, y is pulled back to 8 and rows 8 and 7 are read.
		int x = seedX-1;
		int y = seedY+1;
		int xc = 3;
		int yc = 3;
		if(x < 0) {
			xc -= Math.abs(x);
			x = 0;
		} else {
			if(x>BOARD_SIZE_X-3) {
				xc -= x - (BOARD_SIZE_X - 3);
			}
		}
		if(y < 2) {
			yc -= 2-y;
		} else {
			if(y>BOARD_SIZE_Y-1) {
				yc -= y - (BOARD_SIZE_Y - 1);
				y = BOARD_SIZE_Y - 1;
			}
		}
		for(int yi=0; yi<yc; yi++) {
			for (int xi = 0; xi < xc; xi++) {
				// Counts each colour, so the search below finds the most common one.
				colours[board_occupancy[x + xi][y - yi]]++;
			}
		}
		// Empty cells, including the seed itself, land in slot 0, which the search below never
		// considers.
		int biggest = 1;
		for(int b=1; b<6; b++){
			if(colours[b]>colours[biggest]){
				biggest=b;
			}
		}
		if(colours[biggest] == 0) {
			biggest = 0;
		}
		return biggest;
	}
	
	/**
	 * Puts a random ring on the square coded tileRef, then runs evalStateChangeAt on it, so a
	 * dropped ring can complete a line on its own. avoidColour 0 means there is no colour to
	 * avoid.
	 */
	private void updateTileOccupancy(int tileRef, int avoidColour) {
		int x = tileRef / 10;
		int y = tileRef % 10;
		int rndC = randomColourInt();
		if(avoidColour != 0) {
			if(rndC == avoidColour){
				rndC = randomColourInt();
			}
		}
		
		// If the square is already taken, both lists are rebuilt from board_occupancy and another
		// empty square is chosen at random, so the lists and the board agree again.
		if (board_occupancy[x][y] != 0){
			Gdx.app.log("----- COLOUR ERROR ------", "TRYING TO OVERWRITE OCCUPIED POSITION: "+ x + " " + y +" ("+board_occupancy[x][y]+")");
			Gdx.app.log("----- COLOUR ERROR ------", "TRYING TO OVERWRITE OCCUPIED POSITION: "+ x + " " + y +" ("+board_occupancy[x][y]+")");
			Gdx.app.log("----- COLOUR ERROR ------", "TRYING TO OVERWRITE OCCUPIED POSITION: "+ x + " " + y +" ("+board_occupancy[x][y]+")");
			Gdx.app.log("----- COLOUR ERROR ------", "SIZE OF emptyTiles: "+emptyTiles.size());
			Gdx.app.log("----- COLOUR ERROR ------", "SIZE OF occupiedTiles: "+occupiedTiles.size());
			emptyTiles.clear();
			occupiedTiles.clear();
			for(int Y = BOARD_SIZE_Y-1; Y >= 0; Y--) {
				for (int X = 0; X < BOARD_SIZE_X; X++) {
					if (board_occupancy[X][Y] == 0) {
						emptyTiles.add(X * 10 + Y);
					} else {
						occupiedTiles.add(X * 10 + Y);
					}
				}
			}
			Gdx.app.log("----- COLOUR ERROR ------", "NEW SIZE OF emptyTiles: "+emptyTiles.size());
			Gdx.app.log("----- COLOUR ERROR ------", "NEW SIZE OF occupiedTiles: "+occupiedTiles.size());
			tileRef = randomTile(rnd, emptyTiles);
			x = tileRef / 10;
			y = tileRef % 10;
			board_occupancy[x][y] = rndC;
		} else {
			board_occupancy[x][y] = rndC;
		}
		
		// The Object cast selects removal by value; remove(int) would drop whatever element sits
		// at that index, such as index 37 for code 37.
		emptyTiles.remove((Object)tileRef);
		occupiedTiles.add(tileRef);
		// colourInPlay counts rings of each colour now on the board and colourTotal every ring
		// placed this game; ringsIn feeds the on-board count used by NORMAL and INSANE.
		stats.colourInPlay[board_occupancy[x][y]]++;
		stats.colourTotal[board_occupancy[x][y]]++;
		stats.ringsIn++;
		evalStateChangeAt(x, y, board_occupancy[x][y]);
		switches.screenDirty = true;
		Gdx.graphics.requestRendering();
	}
	
	private int randomColourInt() {
		// Returns 1 to numberOfRingColours and never 0, which stands for empty.
		return rnd.nextInt(numberOfRingColours)+1;
	}
	
	/**
	 * Checks the row, the column and both diagonals through (x,y) for a run of five or more rings
	 * of the given colour anywhere on that line, taking at most the first run in each direction.
	 * All scoring squares go into one de-duplicated list, which is then cleared, scored and
	 * upgraded; per-direction line counts go to stats, and the result is true when any run was
	 * found.
	 */
	private boolean evalStateChangeAt(int x, int y, int colour) {
		
		LinkedList<Integer> scoreTiles = new LinkedList<Integer>();
		int counter = 0;
		boolean keeper = false;
		int sx = -1;
		int sy = -1;
		int ex = -1;
		int ey = -1;
		boolean scorable = false;

		//check 5 hor
		for(int hx = 0; hx<BOARD_SIZE_X; hx++){
			// The last column never counts inside this branch; it goes to the else branch, so a
			// run touching the edge can finish there with counter 4 plus that square.
			if(board_occupancy[hx][y] == colour && hx != BOARD_SIZE_X-1){
				if(sx == -1){
					sx = hx;
					counter = 1;
				} else {
					counter++;
					// ex keeps moving while the run continues, so a run of six keeps all six
					// squares.
					if(counter >= 5) {
						ex = hx;
						keeper = true;
					}
				}
			} else {
				// Example: colour at columns 2 to 6 and not at 7 makes counter reach 5 at column
				// 6, and at column 7 squares 2 to 6 are collected. A run at columns 4 to 8 reaches
				// column 8 with counter 4 and is taken through the edge rule.
				if(keeper || (board_occupancy[hx][y] == colour && counter == 4 && hx == BOARD_SIZE_X-1)) {
					if(board_occupancy[hx][y] == colour){
						ex = hx;
					}
					for(int kx = sx; kx<=ex; kx++) {
						Integer value = kx * 10 + y;
						if (!scoreTiles.contains(value)) {
							scoreTiles.add(value);
						}
					}
					stats.hLineCount++;
					scorable = true;
					break;
				} else if(hx < 5) {
					// Before column 5 the scan restarts; from column 5 on too few columns remain
					// for five, so it stops.
					counter = 0;
					sx = -1;
				} else {
					break;
				}
			}
		}
		keeper = false;
		//check 5 ver
		for(int vy = 0; vy<BOARD_SIZE_Y; vy++){
			// The same scan, upwards through column x, with sy and ey holding the run's ends.
			if(board_occupancy[x][vy] == colour && vy != BOARD_SIZE_Y-1){
				if(sy == -1){
					sy = vy;
					counter = 1;
				} else {
					counter++;
					if (counter >= 5) {
						ey = vy;
						keeper = true;
					}
				}
			} else {
				if(keeper || (board_occupancy[x][vy] == colour && counter == 4 && vy == BOARD_SIZE_Y-1)) {
					if(board_occupancy[x][vy] == colour){
						ey = vy;
					}
					for(int ky = sy; ky<=ey; ky++) {
						Integer value = x * 10 + ky;
						if (!scoreTiles.contains(value)) {
							scoreTiles.add(value);
						}
					}
					stats.vLineCount++;
					scorable = true;
					break;
				} else if(vy < 5) {
					counter = 0;
					sy = -1;
				} else {
					break;
				}
			}
		}
		//check 5 dia TL to BR
		counter = 0;
		// Walks the diagonal where x - y is constant, from its edge square towards larger x and y;
		// (6,2) starts at (4,0) and ends at (8,4).
		sx = -1;
		sy = -1;
		keeper = false;
		int dx = 0;
		int dy = 0;
		if(y > x){ dy = (y-x);
		} else { dx = (x-y); }
		if(dy < 5 || dx < 5){
			while(dx<BOARD_SIZE_X && dy<BOARD_SIZE_Y) {
				// The final square, at column 8 or row 8, goes to the else branch like the edge
				// square in the row scan.
				if (board_occupancy[dx][dy] == colour && dx != BOARD_SIZE_X-1 && dy != BOARD_SIZE_Y-1){
					if(sx == -1){
						sx = dx;
						sy = dy;
						counter = 1;
					} else {
						counter++;
						if (counter >= 5) {
							ey = dy;
							keeper = true;
						}
					}
				} else {
					if(keeper || (board_occupancy[dx][dy] == colour && counter == 4
							&& (dx == BOARD_SIZE_X-1 || dy == BOARD_SIZE_Y-1) )) {
						if(board_occupancy[dx][dy] == colour){
							ey = dy;
						}

						// Squares are collected by stepping x together with y from the run's start
						// up to ey.
						int kdx = sx;
						for(int kdy = sy; kdy <= ey; kdy++) {
							Integer value = kdx * 10 + kdy;
							if (!scoreTiles.contains(value)) {
								scoreTiles.add(value);
							}
							kdx++;
						}
						stats.dLineCount++;
						scorable = true;
						break;
					}
					counter = 0;
					sx = -1;
					sy = -1;
				}
				dx++;
				dy++;
			}
		}
		//check 5 dia BL to TR
		counter = 0;
		sx = -1;
		sy = -1;
		keeper = false;
		dx = 0;
		// Walks the diagonal where x + y is constant, from its lowest-x square while y falls:
		// (6,5) sums to 11, so it starts at (3,8) and runs to (8,3), while a sum of 4 runs from
		// (0,4) to (4,0).
		dy = y+x;
		if(dy>8) {
			dx = (dy-BOARD_SIZE_Y)+1;
			dy = (BOARD_SIZE_Y-1);
		}
		if( dy > 3 || dx < 5) {
			while(dx<BOARD_SIZE_X && dy > -1) {
				// The end square, at column 8 or row 0, is handled in the else branch.
				if (board_occupancy[dx][dy] == colour && dx != BOARD_SIZE_X-1 && dy != 0){
					if(sx == -1){
						sx = dx;
						sy = dy;
						counter = 1;
					} else {
						counter++;
						if (counter >= 5) {
							ey = dy;
							keeper = true;
						}
					}
				} else {
					if(keeper || (board_occupancy[dx][dy] == colour && counter == 4
							&& (dx == BOARD_SIZE_X-1 || dy == 0) )) {
						if(board_occupancy[dx][dy] == colour){
							ey = dy;
						}

						int kdx = sx;
						// Collected from the run's start while y falls to ey and x rises by one
						// per step.
						for(int kdy = sy; kdy >= ey; kdy--) {
							Integer value = kdx * 10 + kdy;
							if (!scoreTiles.contains(value)) {
								scoreTiles.add(value);
							}
							kdx++;
						}
						stats.dLineCount++;
						scorable = true;
						break;
					}
					counter = 0;
					sx = -1;
					sy = -1;
				}
				dx++;
				dy--;
			}
		}
		// scoreRings adds the number of distinct squares cleared: a row of five crossing a column
		// of five at (x,y) counts 9.
		if(scorable) {
			//remove blocks
			stats.scoreRings += scoreTiles.size();
			switches.screenDirty = true;
			Gdx.graphics.requestRendering();
			switches.scoreDirty = true;
			for(int i : scoreTiles) {
				int X = i / 10;
				int Y = i % 10;
				// The colour must be read before the square is cleared.
				stats.colourInPlay[board_occupancy[X][Y]]--;
				board_occupancy[X][Y] = 0;
				stats.ringsOut++;
				emptyTiles.add(i);
				occupiedTiles.remove((Object)i);
				// The square's old value is added to the score, then raised by the number of
				// cleared squares minus 4: +1 for a plain five, +5 for the nine-square cross.
				stats.scoreBoard += board_tile_value[X][Y];
				repositionScores();
				board_tile_value[X][Y] += scoreTiles.size()-4;

				// Wider numbers need re-centring, so the width is measured and the text position
				// recomputed.
				layout.setText(fontBoard, String.valueOf(board_tile_value[X][Y]));
				fontBoardWidth = Math.round(layout.width);
				board_tile_value_pos[X][Y].set(LEFT_OFFSET+ TILESIZE * X + (TILESIZE-fontBoardWidth)/2,
						BOTTOM_OFFSET+ TILESIZE + TILESIZE * Y-(TILESIZE-fontBoardHeight)/2);
			}
			scoreTiles.clear();
		}
		if(stats.turnCount>0 && (stats.hLineCount + stats.vLineCount + stats.dLineCount)>0) {
			// Integer turns per line: 23 turns over 4 lines gives 5.
			stats.turnAvg = stats.turnCount/(stats.hLineCount + stats.vLineCount + stats.dLineCount);
		}
		return scorable;
	}

	/**
	 * Re-centres the score and ring-count texts after their digit counts change, keeping the
	 * heights set in create.
	 */
	private void repositionScores(){
		layout.setText(fontScore, "" + stats.scoreBoard);
		fontScoreWidth = Math.round(layout.width);
		scoreBoardPos.set(((SCREENSIZE_X-fontScoreWidth)/2), SCREENSIZE_Y-(BOTTOM_OFFSET/2));

		layout.setText(fontRingScore, "" + stats.scoreRings);
		fontRingScoreWidth = Math.round(layout.width);
		scoreRingPos.set(((SCREENSIZE_X-fontRingScoreWidth)/2), SCREENSIZE_Y-Math.round(BOTTOM_OFFSET*0.75f));
	}

	/**
	 * Rewrites each difficulty's table still stored as version 1. Every row keeps score, rings and
	 * date (fields 0, 1 and 3) and gets "0" as best tile, then is saved by briefly switching
	 * gameDifficulty, which saveHighScores uses to pick the table.
	 */
	private void updateScoreboardFromV1toV2() {
		boolean scoresExist = false;
		String[] data = {""};
		int scoreVer = 0;

		for(DIFFICULTY dif : DIFFICULTY.values()) {
			switch(dif) {
				case EASY:{
					scoresExist = highScoresEasy.contains("scores");
					data = highScoresEasy.getString("scores").split(" ");
					scoreVer = highScoresEasy.getInteger("scoreversion");
					break;
				}
				case NORMAL:{
					scoresExist = highScoresNorm.contains("scores");
					data = highScoresNorm.getString("scores").split(" ");
					scoreVer = highScoresNorm.getInteger("scoreversion");
					break;
				}
				case HARD:{
					scoresExist = highScoresHard.contains("scores");
					data = highScoresHard.getString("scores").split(" ");
					scoreVer = highScoresHard.getInteger("scoreversion");
					break;
				}
				case INSANE:{
					scoresExist = highScoresInsane.contains("scores");
					data = highScoresInsane.getString("scores").split(" ");
					scoreVer = highScoresInsane.getInteger("scoreversion");
					break;
				}
			}

			// Tables with no stored scores, or at any other version, are left as they are.
			if(scoreVer == 1 && scoresExist) {
				for (int i = 0; i < SCOREBOARDSIZE; i++) {
					int s = Integer.valueOf(data[i * 4]);
					int r = Integer.valueOf(data[i * 4 + 1]);
					scoreBoardLines[i] = new ScoreLine(s, data[i * 4], r, data[i * 4 + 1],"0", data[i * 4 + 3]);
				}

				//save into the table of the difficulty being converted
				DIFFICULTY current = gameDifficulty;
				gameDifficulty = dif;
				saveHighScores();
				gameDifficulty = current;
			}
		}
	}

	/**
	 * Fills scoreBoardLines from the selected difficulty's stored table. With loadOnly true it
	 * only parses the rows, or uses default rows when nothing is stored; with false it also
	 * inserts the finished game in rank order, pushing the last row out. The top and bottom scores
	 * are copied into stats.
	 */
	private void loadHighScores(boolean loadOnly) {
		boolean scoresExist = false;
		String[] data = {""};
		// Rows are stored as score, rings, best tile and date, four space-separated fields each,
		// so row i starts at field i*4; parsing only runs when scoresExist is true.
		switch(selectedGameDifficulty) {
			case EASY:{
				scoresExist = highScoresEasy.contains("scores");
				data = highScoresEasy.getString("scores").split(" ");
				break;
			}
			case NORMAL:{
				scoresExist = highScoresNorm.contains("scores");
				data = highScoresNorm.getString("scores").split(" ");
				break;
			}
			case HARD:{
				scoresExist = highScoresHard.contains("scores");
				data = highScoresHard.getString("scores").split(" ");
				break;
			}
			case INSANE:{
				scoresExist = highScoresInsane.contains("scores");
				data = highScoresInsane.getString("scores").split(" ");
				break;
			}
		}
		scoreBoardLines = new ScoreLine[SCOREBOARDSIZE];
		if(loadOnly){
			if(scoresExist) {
				for (int i = 0; i < SCOREBOARDSIZE; i++) {
					int s = Integer.valueOf(data[i * 4]);
					int r = Integer.valueOf(data[i * 4 + 1]);
					scoreBoardLines[i] = new ScoreLine(s, data[i * 4], r, data[i * 4 + 1], data[i*4+2], data[i * 4 + 3]);
				}
			} else {
				for(int i=0; i<SCOREBOARDSIZE; i++){
					scoreBoardLines[i] = new ScoreLine();
				}
			}
		} else {
			if(!scoresExist) {
				Calendar c = Calendar.getInstance(); 
				// The Japanese locale's short date puts the year first, matching the Y/M/D column
				// heading.
				DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.JAPAN);
				String formattedDate = df.format(c.getTime());
				scoreBoardLines[0] = new ScoreLine(stats.scoreBoard, ""+stats.scoreBoard, stats.scoreRings, ""+stats.scoreRings, ""+stats.highestValue, formattedDate);
				for(int i=1; i<SCOREBOARDSIZE; i++){
					scoreBoardLines[i] = new ScoreLine();
				}
			}
			else {
				// newPlaced becomes 1 once the new row is in; from then each stored row moves down
				// one slot and the last one falls off.
				int newPlaced = 0;
				for(int i = 0; i< SCOREBOARDSIZE; i++) {
					int s = Integer.valueOf(data[i*4]);
					int r = Integer.valueOf(data[i * 4 + 1]);
					// The new row goes at the first stored row it equals or beats, so a score
					// below every row is not added. On equal scores fewer rings rank higher: if
					// the stored row has more rings the new one goes above it, otherwise below.
					// Stored 50, 40, 30 and a new 45 give 50, 45, 40, 30.
					if (newPlaced == 0 && stats.scoreBoard >= s) {
						int i_new = i;
						int i_current = i;
						if (stats.scoreBoard > s || (stats.scoreBoard == s && r > stats.scoreRings)) {
							i_current++;
						} else {
							i_new++;
						}

						Calendar c = Calendar.getInstance();
						DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.JAPAN);
						String formattedDate = df.format(c.getTime());

						// A new row that falls just past the last slot is dropped.
						if (i_new < SCOREBOARDSIZE) {
							scoreBoardLines[i_new] = new ScoreLine(stats.scoreBoard, "" + stats.scoreBoard, stats.scoreRings, "" + stats.scoreRings, "" + stats.highestValue, formattedDate);
						}
						newPlaced = 1;
						if (i_current < SCOREBOARDSIZE) {
							scoreBoardLines[i_current] = new ScoreLine(s, data[i * 4], r, data[i * 4 + 1], data[i * 4 + 2], data[i * 4 + 3]);
						}
					} else {
						int ii = i + newPlaced;
						if (ii < SCOREBOARDSIZE) {
							scoreBoardLines[ii] = new ScoreLine(s, data[i * 4], r, data[i * 4 + 1], data[i * 4 + 2], data[i * 4 + 3]);
						}
					}
				}
			}
		}
		stats.highScore = scoreBoardLines[0].i_score;
		stats.lowScore = scoreBoardLines[SCOREBOARDSIZE-1].i_score;
	}	
	
	/**
	 * Joins the twelve rows with spaces in the four-field layout loadHighScores parses, stores
	 * them with the current format version under gameDifficulty's table, and flush writes them
	 * out.
	 */
	private void saveHighScores() {

		String data = "";
		for(int i=0; i<SCOREBOARDSIZE; i++){
			data +=  scoreBoardLines[i].getScoreString() + " ";
		}
		
		switch(gameDifficulty){
			case EASY:{
				highScoresEasy.putString("scores", data);
				highScoresEasy.putInteger("scoreversion", HIGHSCOREFORMATVERSION);
				highScoresEasy.flush();
				break;
			}
			case NORMAL:
			{
				highScoresNorm.putString("scores", data);
				highScoresNorm.putInteger("scoreversion", HIGHSCOREFORMATVERSION);
				highScoresNorm.flush();
				break;
			}
			case HARD:{
				highScoresHard.putString("scores", data);
				highScoresHard.putInteger("scoreversion", HIGHSCOREFORMATVERSION);
				highScoresHard.flush();
				break;
			}
			case INSANE:{
				highScoresInsane.putString("scores", data);
				highScoresInsane.putInteger("scoreversion", HIGHSCOREFORMATVERSION);
				highScoresInsane.flush();
				break;
			}
		}
	}
	
	/**
	 * Saves the running game to preferences. A lifted ring is put back and a moving ring landed
	 * first, which can also add rings and end the game, so the saved board is complete. The square
	 * lists are cleared afterwards and rebuilt by resume or resetGame.
	 */
	@Override
	public void pause() {
		String bo = "";
		String btv = "";
		if (startSet) {
			board_occupancy[startXY[0]][startXY[1]] = selectedRingColour;
			selectedRingColour = 0;
			startSet = false;
			switches.screenDirty = true;
		} else {
			if(runAnimation){
				pathWalkFinishedCleanup();
			}
		}

		// Board values are saved column by column, x outer and y inner, the order resume reads
		// them back in.
		for(byte x = 0; x<BOARD_SIZE_X; x++) {
			for (byte y = 0; y < BOARD_SIZE_Y; y++) {
				bo += board_occupancy[x][y]+" ";
				btv += board_tile_value[x][y]+" ";
			}
		}

		gamestate.putString("board_occupancy", bo);
		gamestate.putString("board_tile_value", btv);
		gamestate.putInteger("scoreRings",stats.scoreRings);
		gamestate.putInteger("scoreBoard",stats.scoreBoard);
		gamestate.putInteger("colourTotal1",stats.colourTotal[1]);
		gamestate.putInteger("colourTotal2",stats.colourTotal[2]);
		gamestate.putInteger("colourTotal3",stats.colourTotal[3]);
		gamestate.putInteger("colourTotal4",stats.colourTotal[4]);
		gamestate.putInteger("colourTotal5",stats.colourTotal[5]);
		gamestate.putInteger("colourInPlay1",stats.colourInPlay[1]);
		gamestate.putInteger("colourInPlay2",stats.colourInPlay[2]);
		gamestate.putInteger("colourInPlay3",stats.colourInPlay[3]);
		gamestate.putInteger("colourInPlay4",stats.colourInPlay[4]);
		gamestate.putInteger("colourInPlay5",stats.colourInPlay[5]);
		gamestate.putInteger("turnCount",stats.turnCount);
		gamestate.putInteger("highestValue",stats.highestValue);
		gamestate.putInteger("lowestValue",stats.lowestValue);
		gamestate.putInteger("averageValue",stats.averageValue);
		gamestate.putInteger("ringsIn",stats.ringsIn);
		gamestate.putInteger("ringsOut",stats.ringsOut);
		gamestate.putInteger("hLineCount",stats.hLineCount);
		gamestate.putInteger("vLineCount",stats.vLineCount);
		gamestate.putInteger("dLineCount",stats.dLineCount);
		gamestate.putInteger("turnAvg",stats.turnAvg);
		// Adds the time since gameStart to the playing time saved before.
		gamestate.putLong("playedTime",(System.currentTimeMillis()-gameStart)+playedTime);
		gamestate.putLong("gameCount",stats.gameCount);
		gamestate.putString("difficulty",gameDifficulty.name());

		gamestate.flush();
		
		emptyTiles.clear();
		occupiedTiles.clear();
		talkTimer.clear();
		switches.talkTextDirty = false;
		switches.talking = false;
	}

	/**
	 * Restores the board, the statistics and the difficulty from preferences; libGDX, create and
	 * the Continue button all call it. When called during play it also schedules a talk message.
	 */
	@Override
	public void resume() {
		String bo = gamestate.getString("board_occupancy");
		String btv = gamestate.getString("board_tile_value");
		String[] rbo = bo.split(" ");
		String[] rbtv = btv.split(" ");
		int count = 0;
		// With no saved board the arrays and both lists keep their current contents.
		if (!bo.equals("")) {
			emptyTiles.clear();
			occupiedTiles.clear();
			for(byte x = 0; x<BOARD_SIZE_X; x++) {
				for (byte y = 0; y < BOARD_SIZE_Y; y++) {
					// Entries arrive in the column-by-column order pause wrote; value text is
					// re-centred and each square's code goes to the matching list.
					board_occupancy[x][y] = Integer.parseInt(rbo[count]);
					board_tile_value[x][y] = Integer.parseInt(rbtv[count]);

					layout.setText(fontBoard, String.valueOf(board_tile_value[x][y]));
					fontBoardWidth = Math.round(layout.width);
					board_tile_value_pos[x][y].set(LEFT_OFFSET + TILESIZE * x + (TILESIZE - fontBoardWidth) / 2, BOTTOM_OFFSET + TILESIZE + TILESIZE * y - (TILESIZE - fontBoardHeight) / 2);

					if (board_occupancy[x][y] == 0) {
						emptyTiles.add(x * 10 + y);
					} else {
						occupiedTiles.add(x * 10 + y);
					}
					count++;
				}
			}
		}
		
		// Missing keys read as zero, so a first run starts with empty statistics.
		stats.scoreRings = gamestate.getInteger("scoreRings");
		stats.scoreBoard = gamestate.getInteger("scoreBoard");
		stats.colourTotal[1] = gamestate.getInteger("colourTotal1");
		stats.colourTotal[2] = gamestate.getInteger("colourTotal2");
		stats.colourTotal[3] = gamestate.getInteger("colourTotal3");
		stats.colourTotal[4] = gamestate.getInteger("colourTotal4");
		stats.colourTotal[5] = gamestate.getInteger("colourTotal5");
		stats.colourInPlay[1] = gamestate.getInteger("colourInPlay1");
		stats.colourInPlay[2] = gamestate.getInteger("colourInPlay2");
		stats.colourInPlay[3] = gamestate.getInteger("colourInPlay3");
		stats.colourInPlay[4] = gamestate.getInteger("colourInPlay4");
		stats.colourInPlay[5] = gamestate.getInteger("colourInPlay5");
		stats.turnCount = gamestate.getInteger("turnCount");
		stats.highestValue = gamestate.getInteger("highestValue");
		stats.lowestValue = gamestate.getInteger("lowestValue");
		stats.averageValue = gamestate.getInteger("averageValue");
		stats.ringsIn = gamestate.getInteger("ringsIn");
		stats.ringsOut = gamestate.getInteger("ringsOut");
		stats.hLineCount = gamestate.getInteger("hLineCount");
		stats.vLineCount = gamestate.getInteger("vLineCount");
		stats.dLineCount = gamestate.getInteger("dLineCount");
		stats.turnAvg = gamestate.getInteger("turnAvg");
		playedTime = gamestate.getLong("playedTime");
		// The session clock restarts here; earlier playing time is carried in playedTime.
		gameStart = System.currentTimeMillis();
		stats.gameCount = gamestate.getLong("gameCount");
		// A missing or unknown difficulty name falls back to NORMAL, and the menu selection is
		// then aligned with the restored game.
		try{
			gameDifficulty = DIFFICULTY.valueOf(gamestate.getString("difficulty"));
		} catch(IllegalArgumentException e) {
			Gdx.app.log("EXCPETION +++ ", e.toString());
			gameDifficulty = DIFFICULTY.NORMAL;
		}
		selectedGameDifficulty = gameDifficulty;

		repositionScores();

		if(!menuOpen) {
			talkTimer.clear();
			switches.talkTextDirty = false;
			switches.talking = false;
			// Players with fewer than five finished games get instructions after 3 seconds, others
			// a greeting after 10.
			if (stats.gameCount < 5) {
				talkTimer.scheduleTask(new TalkTask(talkTimer, talkText, switches, stats, TalkTask.TYPE.INSTRUCTIONS), 3);
			} else {
				talkTimer.scheduleTask(new TalkTask(talkTimer, talkText, switches, stats, TalkTask.TYPE.GREETING), 10);
			}
		}
	}

	/**
	 * Starts a new game at gameDifficulty: clears the board and lists, sets every value to 1,
	 * zeroes per-game statistics, schedules a talk message and drops three random rings.
	 */
	private void resetGame() {
		// fontBoardWidth may still hold the width of a longer number from the last game, so the
		// one-digit metrics are measured again before positioning.
		layout.setText(fontBoard, "1");
		fontBoardHeight = Math.round(layout.height);
		fontBoardWidth = Math.round(layout.width);

		emptyTiles.clear();
		occupiedTiles.clear();
		for(byte x = 0; x<BOARD_SIZE_X; x++) {
			for (byte y = 0; y < BOARD_SIZE_Y; y++) {
				board_occupancy[x][y] = 0;
				board_tile_value[x][y] = 1;
				board_tile_value_pos[x][y].set(LEFT_OFFSET+ TILESIZE * x + (TILESIZE-fontBoardWidth)/2, BOTTOM_OFFSET+ TILESIZE + TILESIZE * y-(TILESIZE-fontBoardHeight)/2);
				emptyTiles.add(x * 10 + y);
			}
		}
		stats.scoreRings = 0;
		stats.scoreBoard = 0;
		stats.colourTotal[1] = 0;
		stats.colourTotal[2] = 0;
		stats.colourTotal[3] = 0;
		stats.colourTotal[4] = 0;
		stats.colourTotal[5] = 0;
		stats.colourInPlay[0] = 0;
		stats.colourInPlay[1] = 0;
		stats.colourInPlay[2] = 0;
		stats.colourInPlay[3] = 0;
		stats.colourInPlay[4] = 0;
		stats.colourInPlay[5] = 0;
		stats.turnCount = 0;
		stats.highestValue = 0;
		stats.lowestValue = 0;
		stats.averageValue = 0;
		stats.ringsIn = 0;
		stats.ringsOut = 0;
		stats.hLineCount = 0;
		stats.vLineCount = 0;
		stats.dLineCount = 0;
		stats.turnAvg = 0;
		// Playing time and games played carry over between games from the last save.
		playedTime = gamestate.getLong("playedTime");
		stats.gameCount = gamestate.getLong("gameCount");
		gameStart = System.currentTimeMillis();
		repositionScores();

		talkTimer.clear();
		switches.talkTextDirty = false;
		switches.talking = false;
		if (stats.gameCount < 5) {
			talkTimer.scheduleTask(new TalkTask(talkTimer, talkText, switches, stats, TalkTask.TYPE.INSTRUCTIONS), 3);
		} else {
			talkTimer.scheduleTask(new TalkTask(talkTimer, talkText, switches, stats, TalkTask.TYPE.GREETING), 10);
		}

		threeRandomToBoard();
	}
	
	/**
	 * Mutable text or sprite position; set updates it in place.
	 */
	private class Point {
		int x;
		int y;
		
		Point() { x = 0; y = 0; }
		Point(int x, int y) { this.x = x; this.y = y; }
		void set(int x, int y) { this.x = x; this.y = y; }
	}
	
    /**
     * One high-score row, holding score and rings both as text for display and as numbers for
     * ranking and highlighting.
     */
    private class ScoreLine {
		String score = "0";
		int i_score = 0;
		String rings = "0";
		int i_rings = 0;
		String high = "0";
		String date	= "2017/01/01";
		
		ScoreLine() {}
		
		ScoreLine(int score, String scr, int rng, String ring, String high, String date){
			this.i_score = score;
			this.score = scr;
			this.i_rings = rng;
			this.rings = ring;
			this.high = high;
			this.date = date;
		}
		
		/**
		 * Four space-separated fields in the order loadHighScores reads them back.
		 */
		String getScoreString() {
			return score + " " + rings + " " + high + " " + date;
		}
	}
}
