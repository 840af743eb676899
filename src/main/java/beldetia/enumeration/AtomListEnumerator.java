package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Enumerator class for enumerating query atom lists.
 * Only the first marked list atom of a molecule is processed at a time.
 */
public class AtomListEnumerator extends MolEnumerator
{
    /*
     * Searches for the first marked query list atom and returns its index.
     */
    private static int findEnumerableAtomIndex(final Molecule mol) {
        // The scan is linear in atom count and stops at the first match, so atoms are enumerated
        // in index order, one per molecule.
        final int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            final MolAtom atom = mol.getAtom(i);
            // Atomic number 110 is the one this class treats as a query list; the atom must also
            // be marked.
            if (isMarkedAtom(atom) && (atom.getAtno() == 110)) {
                return i;
            }
        }   return -1;
    }

    /*
     * Works on the input query molecule which may contain marked atoms.
     */
    private Molecule molecule = null;
    /*
     * The index of the processed atom.
     */
    private int atomIndex = -1;
    /*
     * Subsequent atoms can be substitued from the atom number list of
     * the processed atom. This field is used to track processing positions within this list.
     */
    private int nextAtnoIndex = -1;
    /*
     * Enumerated atoms are taken from here.
     */
    private int[] atnoList = null;

    /*
     * Standard constructor.
     */
    public AtomListEnumerator() {
        super();
    }

    /*
     * Creates a new objective with the input query molecule to enumerate.
     */
    public AtomListEnumerator(final Molecule molecule) {
        this();
        setMol(molecule);
    }

    /*
     * @see beldetia.enumeration.MolEnumerator#setMol(beldetia.struc.Molecule)
     * Resets internal fields and searches for the first enumerable query atom.
     */
    @Override
    public void setMol(final Molecule molecule) {
        this.molecule = molecule;
        // Recomputes atomIndex, atnoList and nextAtnoIndex; if no list atom is found they keep
        // their previous values but atomIndex is -1, so hasMoreElements0 reports false.
        this.nextAccepted();
    }

    /*
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        final AtomListEnumerator enumerator = (AtomListEnumerator) super.clone();
        // Shallow copy: the clone shares the molecule and the atno array with this instance, but
        // its cursor advances on its own.
        enumerator.molecule        = this.molecule;
        enumerator.atomIndex       = this.atomIndex;
        enumerator.nextAtnoIndex   = this.nextAtnoIndex;
        enumerator.atnoList        = this.atnoList;
        return enumerator;
    }

    /*
     * Searches for the first marked query list atom to enumerate
     * and resets all related internal fields.
     * If there is no such atom then the enumeration process
     * is over.
     */
    private void nextAccepted() {
        this.atomIndex = findEnumerableAtomIndex(this.molecule);
        if (this.atomIndex != -1) {
            // atnoList comes from the atom's own list; an empty list makes hasMoreElements0 false
            // at once.
            this.atnoList      = this.molecule.getAtom(this.atomIndex).getList();
            this.nextAtnoIndex = 0;
        }
    }

    /* @see beldetia.enumeration.MolEnumerator#hasMoreElements0() */
    @Override
    protected boolean hasMoreElements0() {
        // The atomIndex check comes first so atnoList is never dereferenced when it may still be
        // null.
        return (this.atomIndex != -1) && (this.nextAtnoIndex < this.atnoList.length);
    }

    /*
     * @see beldetia.enumeration.MolEnumerator#nextElement0(boolean)
     */
    @Override
    protected Molecule nextElement0(final boolean atRandom) {
        // Random mode skips the exhaustion check, so it can draw any number of times; the list
        // must still be non-empty or indexing fails. With no list atom it produces nothing.
        if ((atRandom && this.atomIndex != -1) || this.hasMoreElements0()) {
            return this.produceMolecule(atRandom);
        }   else {
            return null;
        }
    }

    /*
     * The heart of this class: substitutes the current atom number to the next
     * value in the list and returns the modified clone.
     */
    private Molecule produceMolecule(final boolean atRandom) {
        final Molecule result = this.molecule.cloneMolecule();
        final int i;
        if (atRandom) {
            // Math.random() is below 1, so i ranges over 0 to length-1; for a list of 3, i is 0, 1
            // or 2.
            i = (int)(Math.random()*(this.atnoList.length));
        }   else {
            i = this.nextAtnoIndex++;
        }
        // Only the clone is changed, so the query molecule stays intact for later substitutions.
        result.getAtom(this.atomIndex).setAtno(this.atnoList[i]);
        if (this.getEnumCodeNeeded()) {
            // The code is 1-based on both parts: EnumIndex 4 and list position 0 give "A5:1".
            this.appendMarkushCode(result, "A"+(this.molecule.getAtom(this.atomIndex).getQPropAsInt("EnumIndex")+1)+":"+(i+1));
        }
        return result;
    }

}
