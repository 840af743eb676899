package beldetia.struc;

/**
 * A bond between two atoms.
 */
public class MolBond {
    private MolAtom atom1;
    private MolAtom atom2;
    /**
     * Types: 0 any, 1 single, 2 double, 3 triple, 4 aromatic, 5 single or double, 6 single or
     * aromatic, 7 double or aromatic.
     */
    private int type = 1;
    private int flags = 0;
    private int setSeq = 0;

    /**
     * Creates a single bond between the two atoms; it is not yet part of a molecule.
     */
    public MolBond(MolAtom atom1, MolAtom atom2) {
        this.atom1 = atom1;
        this.atom2 = atom2;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    /**
     * Returns the atom at the other end of the bond.
     */
    public MolAtom getOtherAtom(MolAtom atom) {
        // Any atom other than atom1, including one not on the bond, gives atom1.
        return (atom == atom1) ? atom2 : atom1;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Tells whether the bond type is a query type (any, single or double,
     * single or aromatic, double or aromatic).
     */
    public boolean isQuery() {
        return type == 0 || type == 5 || type == 6 || type == 7;
    }

    /**
     * Sets the flag bits selected by the mask to the given value.
     */
    public void setFlags(int value, int mask) {
        // Flags 1010, value 0101 and mask 0011 give 1000 | 0001 = 1001.
        flags = (flags & ~mask) | (value & mask);
    }

    public void setSetSeq(int setSeq) {
        this.setSeq = setSeq;
    }

    /**
     * Creates a bond of the same type, flags and set number between the given atoms.
     */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        // The copy is not added to the atoms' bond lists; the caller does that.
        MolBond b = new MolBond(a1, a2);
        b.type = type;
        b.flags = flags;
        b.setSeq = setSeq;
        return b;
    }
}
