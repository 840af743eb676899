package beldetia.util;

import beldetia.struc.CGraph;

/**
 * Calculates the distance between all of the nodes in a CGraph.
 */
public class ShortestPath {
	/**
	 * The number of nodes in the graph being searched
	 */
	protected int nNodes = 0;
	
	/**
	 * The maximum number of nodes handled so far
	 */
	protected int maxNodes = 0;
	
	/**
	 * next[i][j] gives the index of the node which is the next node
	 * on the shortest path from i to j.
	 */
	private int[][] next = null;
	
	/**
	 * dist[i][j] gives the minimum number of bonds between the ith and jth nodes
	 */
	private int[][] dist = null;
	
	/**
	 * The bond table of the graph
	 */
	protected int[][] bTab = null;

	public ShortestPath() {
		maxNodes = 0;
		nNodes = 0;
	}
	
	/**
	 * Floyd-Warshall over all pairs, O(n^3). The arrays are reused while the graph is no larger
	 * than the biggest seen.
	 */
	public void calculate(CGraph g) {
		nNodes = g.getNodeCount();
		bTab = g.getBtab();
		ensureCapacity();
		initAdjacency();

		for (int k = 0; k < nNodes; k++) {
			for (int i = 0; i < nNodes; i++) {
				for (int j = 0; j < nNodes; j++) {
					// nNodes stands for unreachable. Any sum that involves it exceeds nNodes, so
					// it never replaces a value.
					int d1 = dist[j][k] + dist[k][i];
					if (d1 < dist[j][i]) {
						dist[j][i] = d1;
						// next[a][b] is the node before b on the path from a, so a detour through
						// k copies k's predecessor of i.
						next[j][i] = next[k][i];
					}
				}
			}
		}
	}
	
	/**
	 * Returns the length of the shortest path between two nodes
	 */
	public int minDist(int a, int b) {
		return dist[a][b];
	}
	
	/**
	 * Returns the shortest path between two nodes
	 * 
	 * @param a index of the starting node
	 * @param b index of the end node
	 * @param path this array will store the path
	 * 
	 * @return number of nodes stored in path
	 */
	public int getPath(int a, int b, int[] path) {
		// Walks predecessors back from b, so path runs from b to a and needs minDist(a,b)+1 slots.
		// An unreachable pair stores only a and returns 1.
		int t = 0;
		
		while (next[a][b] != -1) {
			if (a == b) 
				break;
			
			path[t++] = b;
			b = next[a][b];
		}
		
		path[t++] = a;
		
		return t;
	}
	
	private void initAdjacency() {
		// construct adjacency tables
		for (int i = 0; i < nNodes; i++) {
			for (int j = i+1; j < nNodes; j++) {
				// -1 means no bond, and only the upper triangle is read. Diagonal cells are never
				// written and keep 0.
				if (bTab[i][j] != -1) {
					dist[i][j] = 1;
					dist[j][i] = 1;
					
					next[i][j] = i;
					next[j][i] = j;
				} else {
					dist[i][j] = nNodes;
					dist[j][i] = nNodes;
					
					next[i][j] = -1;
					next[j][i] = -1;
				}
			}
		}
	}
	
	private void ensureCapacity() {
		if (nNodes > maxNodes) {
			maxNodes = nNodes;
			next = new int[nNodes][nNodes];
			dist = new int[nNodes][nNodes];
		}
	}
	
	/**
	 * set the number of nodes of the graph to calculate the paths between the nodes.
	 * This allocates the tables used by calculate() with int[][] bTab.
	 *  
	 * @param nNodes number of nodes of the graph
	 */
	public void setNNodes(int nNodes) {
		this.nNodes = nNodes;
		this.maxNodes = nNodes;
		this.next = new int[nNodes][nNodes];
		this.dist = new int[nNodes][nNodes];
	}
	
	/**
	 * Calculates the connection matrix.
	 * setNNodes() has to be called before this one.
	 * 
	 * @param bTab bond table of the graph
	 */
	public void calculate(int[][] bTab) {
		this.bTab = bTab;
		initAdjacency();

		for (int k = 0; k < this.nNodes; k++) {
			for (int i = 0; i < this.nNodes; i++) {
				for (int j = 0; j < this.nNodes; j++) {
					int d1 = dist[j][k] + dist[k][i];
					if (d1 < dist[j][i]) {
						dist[j][i] = d1;
						next[j][i] = next[k][i];
					}
				}
			}
		}
	}
}
