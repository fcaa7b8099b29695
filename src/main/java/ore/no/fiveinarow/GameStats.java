/*
 * Counters and scores that TalkTask reads to build its messages; it reads slots 1 to 5 of both
 * colour arrays.
 */
package ore.no.fiveinarow;

class GameStats {
	int highestValue = 0;
	int averageValue = 0;
	int lowestValue = 0;
	int turnAvg = 0;
	int ringsIn = 0;
	int ringsOut = 0;
	int hLineCount = 0;
	int vLineCount = 0;
	int dLineCount = 0;
	int turnCount = 0;
	int[] colourTotal = new int[6];
	int[] colourInPlay = new int[6];
	
	int highScore = 0;
	int lowScore = 0;
	int scoreRings = 0;
	int scoreBoard = 0;
	
	long gameCount = 0;
}
