package beldetia.struc;

/**
 * A graph of nodes joined by edges.
 */
public abstract class CGraph {

    /**
     * Returns the number of nodes.
     */
    public abstract int getNodeCount();

    /**
     * Returns the bond table: element [i][j] is the index of the edge
     * between nodes i and j, or -1 if there is none.
     */
    public abstract int[][] getBtab();
}
