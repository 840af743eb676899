package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * A simple enumerator for molecules with no uninterpreted
 * atom lists. This enumerator returns a single instance of
 * a <code>Molecule</code> object, repeatedly if randomization
 * is switched on.
 *
 * @see beldetia.enumeration.MolEnumerator
 */

public class SimpleEnumerator extends MolEnumerator {
    private Molecule molecule = null;
    private boolean unreturned = false;

    /**
     * Constructs a default instance of the enumerator. It is not operational
     * until a suitable <code>Molecule</code> object is assigned to it using
     * <code>setMol(Molecule)</code>.
     */
    public SimpleEnumerator() {}

    /**
     * Assigns the enclosing <code>Molecule</code> object to this enumerator.
     * Does not validate it or check whether it contains uninterpreted atom
     * lists or not, as the intention is to use the enumerator as a container
     * only.
     *
     * @param molecule the molecules to be returned by the enumerator
     */
    public SimpleEnumerator(Molecule molecule) {
        setMol(molecule);
    }


    /**
     * Assigns a <code>Molecule</code> object to the enumerator. Does not
     * validate or check whether it contains uninterpreted atom lists or
     * not, as the intention is to use the enumerator as a container only.
     */
    public void setMol(Molecule molecule) {
        this.molecule = molecule;
        // Every setMol call lets the molecule be returned once more.
        unreturned = true;
    }


    /**
     * Returns a copy of this <code>SimpleEnumerator</code> object.
     */
    public Object clone() {
        SimpleEnumerator clone = (SimpleEnumerator) super.clone();
        clone.molecule = this.molecule;
        return clone;
    }


    /**
     * Returns true as long as the enumerator has not yet returned the enclosing
     * (only) molecule or if the enumerator is set to random mode.
     */
    public boolean hasMoreElements0() {
        // In random mode this never becomes false, so callers must set their own limit.
        return unreturned || random;
    }


    /**
     * Controls to order in which the enumerator returns the enumerations.
     *
     * @param random true is molecules are returned in random order
     */
    public void setRandom(boolean random) {
        super.setRandom(random);
    }

    /**
     * A copy of the enumerated molecule with the union atoms unmarked.
     */
    protected Molecule nextElement0(boolean random) {
        if (hasMoreElements0()) {
            // Each call returns a fresh copy, so the molecule held here is never changed by
            // unmarking.
            Molecule ret = molecule.cloneMolecule();

            unmarkUnionAtoms(ret);
            // After the first return in sequential mode, later calls return null.
            unreturned = false;
            return ret;
        }

        return null;
    }
}
