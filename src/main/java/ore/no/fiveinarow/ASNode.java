/*
 * Holds one grid cell for an A* search: its position, its costs and the cell it was reached from.
 * Start and target are static and shared by all nodes, so setStartAndTargetPoints must run before
 * calcCosts. F is G plus H, where H is the Manhattan distance to the target times 10.
 */
package ore.no.fiveinarow;

public class ASNode {

	private int[] 	position = {0, 0};
	private int		Gcost = 0;
	private int		Hcost = 0;
	private int		Fcost = 0;
	/**
	 * Null until the cell is first reached; parents are followed from the target back to the start
	 * cell.
	 */
	private ASNode	parent = null;
	
	private static int	startX, startY, targetX, targetY;
	private static final int MOVEMENT_COST = 10;

	protected ASNode(int posX, int posY) {
		position[0] = posX;
		position[1] = posY;
	}
	
	protected int[] getPosition() {
		return position;
	}
	
	protected int getX() {
		return position[0];
	}
	
	protected int getY() {
		return position[1];
	}
	
	protected int getGcost() {
		return Gcost;
	}
	
	protected int getFcost() {
		return Fcost;
	}
	
	protected void setParent(ASNode ancestor) {
		parent = ancestor;
	}
	
	protected ASNode getParent() {
		return parent;
	}
	
	protected static void setStartAndTargetPoints(int start_X, int start_Y, int target_X, int target_Y) {
		startX = start_X;
		startY = start_Y;
		targetX = target_X;
		targetY = target_Y;
	}
	
	/**
	 * G adds one step to the parent's G, and is 0 on the start cell; e.g. cell (2,1) from start
	 * (0,0) with parent G 20 gives 20+10 = 30.
	 */
	protected void calcCosts(int parentGcost) {
		Gcost = (position[0] == startX && position[1] == startY) ? 0 : parentGcost + MOVEMENT_COST;
		// e.g. cell (2,1) with target (5,3) gives (3+2)*10 = 50.
		Hcost = (Math.abs(position[0] - targetX) + Math.abs(position[1] - targetY)) * MOVEMENT_COST;
		Fcost = Gcost + Hcost;
	}
	
	public String toString() {
		return "X: " + position[0] + "  Y: " + position[1] + "    G: " + Gcost + "  H: " + Hcost + "  F: " + Fcost; 
	}
	
}
