package ore.no.fiveinarow;

import com.badlogic.gdx.Gdx;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.PriorityQueue;

public class AStarPathFinder {

	private LinkedList<ASNode> 	closedSet;
	private PriorityQueue<ASNode> 	openSet;
	private ASNode[][]				mapArray;
	private int						mapSizeX, mapSizeY;
	private int[][]					pathToDestination;
	private ASNode					currentNode;

	/**
	 * Builds one node per cell once; nodes are reused across searches and only their costs and
	 * parents are overwritten.
	 */
	public AStarPathFinder(int arrayLengthX, int arrayLengthY) {	
		closedSet = new LinkedList<ASNode>();		
		mapSizeX = arrayLengthX;
		mapSizeY = arrayLengthY;
		
		mapArray = new ASNode[mapSizeX][mapSizeY];	
		// Room for X * Y steps, as many as a path can hold.
		pathToDestination = new int[mapSizeX * mapSizeY][2];
		
		for (int x = 0; x < mapSizeX; x++) {
			for (int y = 0; y < mapSizeY; y++) {
				mapArray[x][y] = new ASNode(x, y);
			}
		}
		
		// Orders by F only; equal F values come out in no set order.
		openSet = new PriorityQueue<ASNode>((mapSizeX + mapSizeY) * 3, 
										    new Comparator<ASNode>() {
												public int compare(ASNode n1, ASNode n2) {
													return (n1.getFcost() < n2.getFcost() ? -1 : 
														    (n1.getFcost() > n2.getFcost() ? 1 : 0));
												}
										    });
	}

	/**
	 * Returns the path from start to target as {x, y} pairs, start first, or an array whose first
	 * step is -1 when the target can't be reached. The result array is shared and not cleared, so
	 * entries past the path's end can hold an older, longer path.
	 */
	protected int[][] findPath(int startX, int startY, int targetX, int targetY, int[][] map) {
		ASNode path = findPath(map, startX, startY, targetX, targetY);		
		int[][] reversePath = new int[mapSizeX * mapSizeY][2];
		// Marks "no path"; a path found overwrites it.
		pathToDestination[0][0] = -1;
		pathToDestination[0][1] = -1;

		if (path != null) {
			int n = 0;
			// Walks parent links back from the target; the start cell must be reached or this
			// never ends.
			while (path != (mapArray[startX][startY])) {				
				reversePath[n][0] = path.getX();
				reversePath[n][1] = path.getY();
			    path = path.getParent();
			    n++;
			}
			reversePath[n][0] = path.getX();
			reversePath[n][1] = path.getY();

			for (int i = 0; i <= n; i++) {
				pathToDestination[i][0] = reversePath[n-i][0];
				pathToDestination[i][1] = reversePath[n-i][1];
				Gdx.app.log("--- AStar ---", "final path: (" + i + ")  " + reversePath[n-i][0] + "  " + reversePath[n-i][1]);
			}
		}
		return pathToDestination;
	}
	
	
	/**
	 * Returns the target node with its parent chain, or null when no path exists. Cells with a
	 * nonzero map value are walls, and map must be at least mapSizeX by mapSizeY.
	 */
	protected ASNode findPath(int[][] map, int startX, int startY, int targetX, int targetY) {
		int[][] neighbour = {
				{ 0, 1 },
				{ 1, 0 },
				{ 0,-1 },
				{-1, 0 }
				};
		int neighbourX, neighbourY;
		ASNode.setStartAndTargetPoints(startX, startY, targetX, targetY);
		openSet.clear();
		closedSet.clear();
			
		// calculate cost for start tile
		mapArray[startX][startY].calcCosts(0); // no movement cost as this is where we are
		openSet.add(mapArray[startX][startY]);
		
		// occupied tiles can't be walked through
		for (int x = 0; x < mapSizeX; x++) {
			for (int y = 0; y < mapSizeY; y++) {
				// The start cell is nonzero too when it holds the ring being moved; it is already
				// in the open set, so it still gets expanded.
				if (map[x][y] != 0) {
					closedSet.add(mapArray[x][y]);
				}
			}
		}

		while (!openSet.isEmpty()) {
			currentNode = openSet.poll();
			if (currentNode == mapArray[targetX][targetY]) {
				return currentNode;
			}
			else {
				closedSet.add(currentNode);
			}
			for (int i = 0; i < 4; i++) { // loop for all four neighbours of current ASNode
				neighbourX = currentNode.getX() + neighbour[i][0];
				neighbourY = currentNode.getY() + neighbour[i][1];
				if ((neighbourX < mapSizeX) && (neighbourY < mapSizeY) &&
					(neighbourX >= 0) && (neighbourY >= 0)) {
					// The closed list is a linked list, so each check is linear in its size.
					if (!closedSet.contains(mapArray[neighbourX][neighbourY])) {
						// Costs and parent are set when a cell is first reached, and again only
						// by a cheaper route; the node is then queued anew so the queue reorders.
						if (!openSet.contains(mapArray[neighbourX][neighbourY]) ||
							currentNode.getGcost() < mapArray[neighbourX][neighbourY].getParent().getGcost()) {
							openSet.remove(mapArray[neighbourX][neighbourY]);
							mapArray[neighbourX][neighbourY].calcCosts(currentNode.getGcost());
							mapArray[neighbourX][neighbourY].setParent(currentNode);
							openSet.add(mapArray[neighbourX][neighbourY]);
						}
					}
				}
			}
		}
		
		Gdx.app.log("--- AStar ---", "no path to target");
		return null; // return null as there is no path to target ASNode
	}
	

}
