/*
 * Runs on a libGDX Timer and writes one message into a shared MutableString, then sets the shared
 * switches so the screen redraws and asks libGDX for a frame. The message is chosen by the task's
 * TYPE, mostly at random from a fixed set of lines, and some lines read the shared GameStats. Each
 * run schedules a task that clears the text five seconds later and a new TalkTask: another
 * INSTRUCTIONS task six seconds later while instruction lines remain, otherwise one of a random
 * type six to thirteen seconds later. Once one task is scheduled the chain keeps itself going.
 */
package ore.no.fiveinarow;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Timer;

import java.util.Random;

class TalkTask extends Timer.Task {

	protected enum TYPE {
		INSTRUCTIONS,
		GREETING,
		SCORETAUNT,
		PROVERBS,
		TRUESTATEMENTS,
		FALSESTATEMENTS,
		BOARDINFO,
		MOVIEQUOTES
	}
	
	/**
	 * Static so each task in the chain picks up at the next instruction line; nothing in this
	 * class resets it, so after the fifteenth line the instructions end for as long as the class
	 * is loaded.
	 */
	private static int instLine = 0;
	/**
	 * Eight, the count of TYPE values; it bounds the random pick of the next type, so every type,
	 * INSTRUCTIONS and GREETING included, can be chosen.
	 */
	private static final int TYPELENGTH = TYPE.values().length;
	
	/**
	 * Static and overwritten by each constructor call, so every task in the chain schedules on the
	 * timer passed in last.
	 */
	private static Timer timer;
	private MutableString text;
	private BooleanSwitches switches;
	private GameStats stats;
	private TYPE type;

	/**
	 * Each task has its own generator; it picks the message and, for the next task, the type and
	 * the delay.
	 */
	private Random rnd = new Random();
		
	/**
	 * The text, switches and stats objects are passed on unchanged to each next task, so the whole
	 * chain writes to and reads from the same instances.
	 */
	TalkTask(Timer t, MutableString text, BooleanSwitches switches, GameStats stats, TYPE type) {
		timer = t;
		this.text = text;
		this.switches = switches;
		this.stats = stats;
		this.type = type;
	}
	
	@Override
	public void run() {
		// Set before the text is picked; talking stays true until cleanText runs five seconds
		// later.
		switches.talking = true;
		switches.talkTextDirty = true;
		switches.screenDirty = true;

		switch (type) {
		case INSTRUCTIONS:
			gameInstructions();
			break;
		case GREETING: 
			openingGreeting();
			break;
		case SCORETAUNT: 
			scoreTaunt();
			break;
		case PROVERBS: 
			proverbs();
			break;
		case TRUESTATEMENTS:
			trueStatements();
			break;
		case FALSESTATEMENTS: 
			falseStatements();
			break;
		case BOARDINFO: 
			boardInfo();
			break;
		case MOVIEQUOTES: 
			movieQuotes();
			break;
		default:
			break;
		}

		// Asks libGDX for a frame, so the new text is drawn even when rendering is not continuous.
		Gdx.graphics.requestRendering();
		
		// remove text after 5 seconds
		timer.scheduleTask(new Timer.Task() {
				public void run() {cleanText(); }
		}, 5);
		
		if (type == TYPE.INSTRUCTIONS && instLine < 15) {
			// go again in 6 seconds for more instructions
			timer.scheduleTask(new TalkTask(timer, text, switches, stats, type), 6);
		}
		else {
			// go again in 6 to 13 seconds with a random type of message
			timer.scheduleTask(new TalkTask(timer, text, switches, stats, TYPE.values()[rnd.nextInt(TYPELENGTH)]), (rnd.nextInt(8) + 6));
		}
	}
	
	/**
	 * Shows line instLine and then advances it; at 15 or more no case matches, so the text keeps
	 * its current value, empty if the last clear has run.
	 */
	private void gameInstructions() {
		switch (instLine) {
		case 0:
			text.str = "Welcome to Five In A Row\nLet me tell you how things work";
			break;			
		case 1:
			text.str = "Touch a ring to select it";
			break;			
		case 2:
			text.str = "Then touch an empty place on the board";
			break;
		case 3:
			text.str = "If the path is clear between to two points\nthe selected ring will move there";
			break;
		case 4:
			text.str = "Touching a selected ring will unselect it";
			break;
		case 5:
			text.str = "Make horizontal, vertical or diagonal\nlines of five or more of the same colour ring";
			break;
		case 6:
			text.str = "When a line has been made the rings will\nbe removed and your score will increase";
			break;
		case 7:
			text.str = "Your score is made of two parts";
			break;
		case 8:
			text.str = "The score at the top of the screen is\n" +
					   "calculated by adding the values on the tiles together";
			break;
		case 9:
			text.str = "The second score below that is the\n" +
					   "number of rings you've removed from the board";
			break;
		case 10:
			text.str = "The longer the line of rings you remove is\n" +
					   "the faster the value on the tiles increases";
			break;
		case 11:
			text.str = "After every turn three new rings will\nbe be place on the board";
			break;
		case 12:
			text.str = "The game finishes when there are no\nmore empty tiles left on the board";
			break;
		case 13:
			text.str = "The High Score board contains\n" +
					   "Your score, ring count, average turns per line and the date";
			break;
		case 14:
			text.str = "Well, that's it.\nHave fun playing";
			break;			
		}
		instLine += 1;
	}
	
	/**
	 * One of five greetings, each with chance one in five; the last reads highScore as it stands
	 * when the task runs.
	 */
	private void openingGreeting() {
		switch (rnd.nextInt(5)) {
		case 0:
			text.str = "Welcome to Five In A Row";
			break;
		case 1:
			text.str = "You've made it this far\nlets get started";
			break;
		case 2:
			text.str = "Three rings on the board.\nDo you know what to do";
			break;
		case 3:
			text.str = "Three rings on the board.\nDo you know what you're in for";
			break;
		case 4:
			text.str = "Three rings on the board and a top score of " +
					   stats.highScore + ".\nTime to show us what you're made of";
			break;
		default:
			break;
		}
	}

	/**
	 * nextInt(18) picks one of eighteen facts; cases 7 to 11 give cleared totals and 12 to 16
	 * counts on the board for colours 1 to 5, each count paired with the colour name at the same
	 * index.
	 */
	private void boardInfo() {
		switch (rnd.nextInt(18)) {
		case 0:
			text.str = "The highest value tile on the board is " +
					    stats.highestValue;
			break;
		case 1:
			text.str = "The average value of tiles on the board is " +
					    stats.averageValue;
			break;
		case 2:
			text.str = "The lowest value tile on the board is " +
					   stats.lowestValue;
			break;
		case 3:
			text.str = "You have cleared " + stats.hLineCount + " horizontal lines";
			break;
		case 4:
			text.str = "You have cleared " + stats.vLineCount + " vertical lines";
			break;
		case 5:
			text.str = "You have cleared " + stats.dLineCount + " diagonal lines";
			break;
		case 6:
			text.str = "You have made " + stats.turnCount + " turns";
			break;
		case 7:
			text.str = "You have cleared " + stats.colourTotal[1] + " " + FiveInARow.RINGCOLOURNAME[1] + " rings";
			break;
		case 8:
			text.str = "You have cleared " + stats.colourTotal[2] + " " + FiveInARow.RINGCOLOURNAME[2] + " rings";
			break;
		case 9:
			text.str = "You have cleared " + stats.colourTotal[3] + " " + FiveInARow.RINGCOLOURNAME[3] + " rings";
			break;
		case 10:
			text.str = "You have cleared " + stats.colourTotal[4] + " " + FiveInARow.RINGCOLOURNAME[4] + " rings";
			break;
		case 11:
			text.str = "You have cleared " + stats.colourTotal[5] + " " + FiveInARow.RINGCOLOURNAME[5] + " rings";
			break;
		case 12:
			text.str = "There are " + stats.colourInPlay[1] + " " + FiveInARow.RINGCOLOURNAME[1] + " rings on the board";
			break;
		case 13:
			text.str = "There are " + stats.colourInPlay[2] + " " + FiveInARow.RINGCOLOURNAME[2] + " rings on the board";
			break;
		case 14:
			text.str = "There are " + stats.colourInPlay[3] + " " + FiveInARow.RINGCOLOURNAME[3] + " rings on the board";
			break;
		case 15:
			text.str = "There are " + stats.colourInPlay[4] + " " + FiveInARow.RINGCOLOURNAME[4] + " rings on the board";
			break;
		case 16:
			text.str = "There are " + stats.colourInPlay[5] + " " + FiveInARow.RINGCOLOURNAME[5] + " rings on the board";
			break;
		case 17:
			text.str = "You have played " + stats.gameCount + " games";
			break;

		default:
			break;
		}
	}


	/**
	 * Picks one of three taunts, about highScore, lowScore or scoreBoard, each tested against
	 * rising thresholds so the first bound the value is under chooses the line.
	 */
	private void scoreTaunt() {
		switch (rnd.nextInt(3)) {
		case 0:
			// Bands are below 100, below 500, below 1000 and the rest; e.g. a high score of 750
			// fails the first two tests and gets the third line.
			if (stats.highScore < 100) {
				text.str = "Your high score is only " + stats.highScore + "\nDoes that even count as a HIGH score";
			}
			else if (stats.highScore < 500) {
				text.str = "A high score of " + stats.highScore + "\nis a good start. Keep trying.";
			}
			else if (stats.highScore < 1000) {
				text.str = "A high score of " + stats.highScore + "\nI guess you've gotten the hang of this game";
			}
			else {
				text.str = stats.highScore + ". Now that's what I call a HIGH score";
			}
			break;			
		case 1:
			// Zero is tested first so it gets its own line; e.g. a low score of 7 is past it and
			// under 10, giving the second line.
			if (stats.lowScore == 0) {
				text.str = "With a lowest high score of 0 the only way is up!";
			}
			else if (stats.lowScore < 10) {
				text.str = stats.lowScore + ", well at least your lowest high score isn't zero.";
			}
			else if (stats.lowScore < 100) {
				text.str = "Aww how cute is that, a lowest high score in double digits at " + stats.lowScore;
			}
			else if (stats.lowScore < 500) {
				text.str = "With " + stats.lowScore + " as your lowest high score you won't have to worry about others seeing your score board so much now.";
			}
			else {
				text.str = "Now that your lowest high score is " + stats.lowScore + " it's going to get more difficult to get score on there.";
			}
			break;
		case 2:
			// Only scores under 1000 have a line; at 1000 or more no branch matches and the text
			// keeps its current value.
			if (stats.scoreBoard == 0) {
				text.str = "Look on the bright side, with a score of 0 the only way is up!";
			}
			else if (stats.scoreBoard < 100) {
				text.str = "A score of " + stats.scoreBoard + ", well that's " + stats.scoreBoard + " more than zero I guess.";
			}
			else if (stats.scoreBoard < 500) {
				text.str = "A score of " + stats.scoreBoard + ", well at least it seems you know how to play the game.";
			}
			else if (stats.scoreBoard < 1000) {
				text.str = "A score of " + stats.scoreBoard + ", good, but I wouldn't say great.";
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * nextInt(10) yields 0 to 9, one per case, so each statement has a one-in-ten chance and the
	 * default is never reached.
	 */
	private void falseStatements() {
		switch (rnd.nextInt(10)) {
		case 0:
			text.str = "7 + 9 = 3";
			break;			
		case 1:
			text.str = "June is the ninth month of the year";
			break;
		case 2:
			text.str = "Trees are made of chocolate";
			break;
		case 3:
			text.str = "Your arm is longer than you body";
			break;
		case 4:
			text.str = "Shoes are worn on your hands";
			break;
		case 5:
			text.str = "Earth is bigger than Saturn";
			break;
		case 6:
			text.str = "Turtles can run faster than humans";
			break;
		case 7:
			text.str = "The television was invented in 1989";
			break;
		case 8:
			text.str = "Five hundred and twenty seven is less than eight";
			break;
		case 9:
			text.str = "Circles have too many corners";
			break;
		default:
			break;
		}
	}

	/**
	 * Same pick as falseStatements: ten cases for nextInt(10), so each line comes up one time in
	 * ten.
	 */
	private void trueStatements() {
		switch (rnd.nextInt(10)) {
		case 0:
			text.str = "2 + 5 = 7";
			break;			
		case 1:
			text.str = "Friday is the sixth day of the week";
			break;
		case 2:
			text.str = "There are seven day in a week";
			break;
		case 3:
			text.str = "My friend has eight fingers and two thumbs";
			break;
		case 4:
			text.str = "Water is wet";
			break;
		case 5:
			text.str = "The moon goes round the Earth";
			break;
		case 6:
			text.str = "Triangles have three corners";
			break;
		case 7:
			text.str = "The opposite of up is down";
			break;
		case 8:
			text.str = "Six is the number that comes after five but before seven";
			break;
		case 9:
			text.str = "Sandcastles are made of sand";
			break;
		default:
			break;
		}
	}

	/**
	 * The bound 26 matches cases 0 to 25; adding a quote needs the bound raised with it, or the
	 * new case is never picked.
	 */
	private void movieQuotes() {
		switch (rnd.nextInt(26)) {
		case 0:
			text.str = "There is no Dana, only Zuul";
			break;			
		case 1:
			text.str = "These are not the droids you are looking for";
			break;
		case 2:
			text.str = "That's not a knife, this is a knife";
			break;
		case 3:
			text.str = "That'll do pig, that'll do";
			break;			
		case 4:
			text.str = "I love the smell of napalm in the morning";
			break;
		case 5:
			text.str = "Gooooood morning Vietnam";
			break;
		case 6:
			text.str = "E.T. phone home";
			break;
		case 7:
			text.str = "The name's Bond. James Bond";
			break;
		case 8:
			text.str = "Mama always said life was like a box of chocolates. You never know what you're gonna get";
			break;
		case 9:
			text.str = "I feel the need - the need for speed";
			break;			
		case 10:
			text.str = "Do you understand the words that are coming out of my mouth?";
			break;
		case 11:
			text.str = "You can't handle the truth";
			break;
		case 12:
			text.str = "Oooh, Somebody stop me";
			break;
		case 13:
			text.str = "I'm flying Jack";
			break;
		case 14:
			text.str = "Oh, I'm sorry, Did I break you concentration?";
			break;
		case 15:
			text.str = "My Mama always said life was like a box of chocolates";
			break;
		case 16:
			text.str = "To infinity and beyond";
			break;
		case 17:
			text.str = "Aaaaawl-right-y-then";
			break;
		case 18:
			text.str = "Fate it seems is not without a sense of irony";
			break;
		case 19:
			text.str = "The first rule of fight club is you don't talk about fight club";
			break;
		case 20:
			text.str = "You take the blue pill, the story ends, you wake up in your bed and believe whatever you want to believe";
			break;
		case 21:
			text.str = "You take the red pill, you stay in Wonderland, and I show you how deep the rabbit hole goes";
			break;
		case 22:
			text.str = "Tell me, Mr. Anderson, what good is a phone call, if you're unable to speak?";
			break;
		case 23:
			text.str = "Mr. Anderson, welcome back. We missed you. You like what I've done with the place?";
			break;
		case 24:
			text.str = "We wants it, we needs it. Must have the precious.";
			break;
		case 25:
			text.str = "You will always remember this as the day that you almost caught Captain Jack Sparrow";
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fourteen proverbs, cases 0 to 13, matched by the bound 14 passed to nextInt.
	 */
	private void proverbs() {
		switch (rnd.nextInt(14)) {
		case 0:
			text.str = "Don't count your chicken before they hatch";
			break;			
		case 1:
			text.str = "A bird in the hand is worth two in the bush";
			break;
		case 2:
			text.str = "Every cloud has a silver lining";
			break;
		case 3:
			text.str = "She sells sea shell by he sea shore";
			break;
		case 4:
			text.str = "Two wrongs don't make a right";
			break;
		case 5:
			text.str = "The pen is mightier than the sword";
			break;
		case 6:
			text.str = "When in Rome, do as the Romans";
			break;
		case 7:
			text.str = "People who live in glass houses should not throw stones";
			break;
		case 8:
			text.str = "Hope for the best, but prepare for the worst";
			break;
		case 9:
			text.str = "A watched pot never boils";
			break;			
		case 10:
			text.str = "Too many cooks spoil the broth";
			break;
		case 11:
			text.str = "You can't judge a book by its cover";
			break;
		case 12:
			text.str = "Good things come to those who wait";
			break;
		case 13:
			text.str = "Do unto others as you would have them do unto you";
			break;
		default:
			break;
		}
	}

	/**
	 * Scheduled by run five seconds after each message; it empties the text, ends the talking
	 * state and flags the talk text and screen for redraw.
	 */
	private void cleanText() {
		text.str = "";
		switches.talking = false;
		switches.talkTextDirty = true;
		switches.screenDirty = true;
	}

}
