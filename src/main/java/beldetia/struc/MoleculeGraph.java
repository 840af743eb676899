package beldetia.struc;

import java.util.ArrayList;

/**
 * A graph of atoms and bonds, kept in index order.
 */
public class MoleculeGraph extends CGraph {
    protected ArrayList atoms = new ArrayList();
    protected ArrayList bonds = new ArrayList();

    public MolAtom getAtom(int i) {
        return (MolAtom) atoms.get(i);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolBond getBond(int i) {
        return (MolBond) bonds.get(i);
    }

    public int getBondCount() {
        return bonds.size();
    }

    /**
     * Returns the index of the atom, -1 if absent.
     */
    public int indexOf(MolAtom atom) {
        return atoms.indexOf(atom);
    }

    /**
     * Returns the index of the bond, -1 if absent.
     */
    public int indexOf(MolBond bond) {
        return bonds.indexOf(bond);
    }

    /**
     * Adds an atom to the graph.
     */
    public void add(MolAtom atom) {
        atoms.add(atom);
    }

    /**
     * Adds a bond to the graph.
     */
    public void add(MolBond bond) {
        bonds.add(bond);
    }

    /**
     * Adds the atoms and bonds of the other graph.
     */
    public void fuse(MoleculeGraph other, boolean check) {
        for (int i = 0; i < other.getAtomCount(); i++) {
            if (!check || indexOf(other.getAtom(i)) == -1) {
                add(other.getAtom(i));
            }
        }
        for (int i = 0; i < other.getBondCount(); i++) {
            if (!check || indexOf(other.getBond(i)) == -1) {
                add(other.getBond(i));
            }
        }
    }

    /**
     * Moves every atom by the transformation.
     */
    public void transform(CTransform3D t) {
        for (int i = getAtomCount() - 1; i >= 0; i--) {
            t.transform(getAtom(i));
        }
    }

    @Override
    public int getNodeCount() {
        return getAtomCount();
    }

    @Override
    public int[][] getBtab() {
        // Bond table: btab[i][j] is the index of the bond joining atoms i and j, -1 if none; n
        // atoms take n*n ints. For example, bond 0 from atom 2 to atom 5 sets btab[2][5] and
        // btab[5][2] to 0.
        int n = getAtomCount();
        int[][] btab = new int[n][n];
        for (int i = 0; i < n; i++) {
            java.util.Arrays.fill(btab[i], -1);
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            int a1 = indexOf(b.getAtom1());
            int a2 = indexOf(b.getAtom2());
            // Bonds with an end outside this graph are left out; of two bonds on the same pair,
            // the later one wins.
            if (a1 != -1 && a2 != -1) {
                btab[a1][a2] = i;
                btab[a2][a1] = i;
            }
        }
        return btab;
    }
}
