package beldetia.enumeration;

import beldetia.license.Licensable;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * base class of the molecule enumerators
 *
 */
public abstract class MolEnumerator implements Licensable, Cloneable, Enumeration {

    /*
     * One-long buffer used when a filter is set: holds a molecule already
     * accepted by the filter in hasMoreElements(), which will be returned
     * by the next nextElement() call.
     */
    private Molecule pendingMolecule = null;
    /**
     * Fields below that clone() does not reassign are still carried over by the shallow
     * Object.clone().
     */
    protected Molecule scaffoldSkeleton = null;
    protected String licenseEnvironment = "";
    protected double[] randomPossibilities = null;
    protected double[][] rp = null;
    protected int nextLinkNode = 0;

    /**
     * If set to true, the nextElement() method returns random molecules
     */
    protected boolean random = false;

    protected boolean enumHomology = false;

    protected boolean alignScaffold = false;
    
    protected int coloring = 0;
    protected boolean enumCodeNeeded = false;
    private MolFilter filter = null;
    protected boolean origNeeded = false;

    /**
     * Marks the given atoms of the molecule.
     * @param atomIndexes  atom indexes
     * @see #unmarkUnionAtoms(Molecule)
     */
    private static void markUnionAtoms(final Molecule mol, final int[] atomIndexes) {
        ExpansionUtil.markUnionAtoms(mol, atomIndexes);
    }

    /**
     * Clears the marking of the atoms caused by the markUnionAtoms method.
     * @param mol
     * @see #markUnionAtoms(Molecule, int[])
     */
    public static void unmarkUnionAtoms(final Molecule mol) {
        ExpansionUtil.unmarkUnionAtoms(mol);
    }

    /**
     * Tells whether the atom is marked.
     * @param atom
     * @see #markUnionAtoms(Molecule, int[])
     */
    protected static boolean isMarkedAtom(final MolAtom atom) {
        return ExpansionUtil.isMarkedAtom(atom);
    }

    /**
     * Does nothing.
     */
    protected void setFeatures(int features) {
    }

    /**
     * Sets this generator to filter the produced molecules.
     * If <code>filter!=null</code>, each generated molecule will be checked
     * for the acceptance by the filter before it is returned by nextElement().
     * In random mode, if 20 generated molecules in a row are refused,
     * NoSuchElementException is thrown.
     * If <code>filter==null</code>, filtering is disabled.
     *
     * @param filter acceptance filter of the produced molecules.
     */
    public void setFilter(MolFilter filter) {
        this.filter = filter;
    }

    /**
     * Returns the filter used for molecule acceptance.
     */
    public MolFilter getFilter() {
        return this.filter;
    }

    /**
     * Sets whether this enumerator returns randomly generated molecules.
     */
    public void setRandom(boolean random) {
        this.random = random;
    }

    public boolean isRandom() {
        return random;
    }

    /**
     * Sets whether homology groups are enumerated.
     *
     * @param enumHomology the new value
     */
    public void setEnumerateHomology(final boolean enumHomology) {
        this.enumHomology = enumHomology;
    }

    /**
     * Tells whether homology groups are enumerated.
     */
    public boolean isHomologyEnumerated() {
        return this.enumHomology;
    }

    protected void setAlignScaffold(final boolean alignScaffold) {
        this.alignScaffold = alignScaffold;
    }

    protected boolean getAlignScaffold() {
        return this.alignScaffold;
    }

    protected void setColoring(final int coloring) {
        this.coloring = coloring;
    }

    /**
     * Tells whether the R-group coloring bit (2) is on
     * in the <code>coloring</code> field.
     */
    protected boolean isRgroupColoring() {
        // Bit 2 is R-group coloring and bit 1 is scaffold coloring. Both can be set at once, for
        // example coloring = 3.
        return (this.coloring & 2) == 2;
    }

    /**
     * Tells whether the scaffold coloring bit (1) is on
     * in the <code>coloring</code> field.
     */
    protected boolean isScaffoldColoring() {
        return (this.coloring & 1) == 1;
    }

    /**
     * Set the enumCodeNeeded field
     */
    protected void setEnumCodeNeeded(final boolean enumCodeNeeded) {
        this.enumCodeNeeded = enumCodeNeeded;
    }

    protected boolean getEnumCodeNeeded() {
        return this.enumCodeNeeded;
    }

    /**
     * Sets the source moleule.
     *
     * @param mol a source that will be expanded.
     */
    public abstract void setMol(Molecule mol);

    /**
     * Returns true if this enumeration contains more elements. If
     * <code>filter != null</code>, it looks for a molecule accepted by
     * the filter, and returns true if such molecule is found.
     *
     * @return true if and only if this enumeration object contains
     *         at least one more element to provide; false otherwise.
     */
    public final boolean hasMoreElements() {
        if (filter == null) {
            return hasMoreElements0();
        } else {
            // Only one molecule is buffered. Repeated hasMoreElements() calls reuse it instead of
            // generating and filtering again.
            if (pendingMolecule == null) {
                // The buffer stays empty when no accepted molecule was found, which makes this and
                // later calls report false.
                pendingMolecule = nextAccepted();
            }
            return (pendingMolecule != null);
        }
    }

    /**
     * Tells whether there are more molecules to generate.
     *
     * @return <code>true</code> if there is more molecule.
     */
    protected abstract boolean hasMoreElements0();

    /**
     * Generates and returns the next molecule.
     *
     * @throws java.util.NoSuchElementException  if in random mode with a
     *         filter too many molecules are refused by the filter
     * @see java.util.Enumeration
     */
    public final Object nextElement() {
        Molecule mol = null;
        if (filter == null) {
            // With no filter, nextElement0() is called directly; in sequential mode it returns
            // null at the end rather than throwing.
            mol = nextElement0(random);
        } else {
            // Random mode always generates fresh molecules and ignores a buffered one. Non-random
            // mode hands out the buffered molecule first and then clears it, so it is returned
            // only once.
            if (pendingMolecule == null || random) {
                mol = nextAccepted();
            } else {
                mol = pendingMolecule;
                pendingMolecule = null;
            }
        }
        return mol;
    }

    /**
     * @param isRandom should it return random molecules
     * @see #random
     */
    protected abstract Molecule nextElement0(boolean isRandom);

    private Molecule nextAccepted() {
        // At most 20 molecules are tried per call. In non-random mode, 20 refusals in a row return
        // null, the same value as the end of the enumeration.
        final int maxStop = 20;
        Molecule molecule = null;
        for (int i=0; i<maxStop; i++) {
            molecule = nextElement0(random);
            // A null from the subclass ends the search at once, without using up the remaining
            // attempts.
            if (molecule == null) { // end of enumeration
                break;
            }
            if (filter.accept(molecule)) {
                return molecule;
            }
        }
        // In random mode, both a run of refusals and a null from the subclass end in this
        // exception.
        if (random) {
            throw new NoSuchElementException("Too many (" + maxStop
                    + ") random molecules refused by filter.");
        }
        return null;
    }

    /**
     * If clone is required <code>clone()</code> is called on the super class
     * then copies some fields of this class to the new cloned objects' fields.
     */
    @Override
    public Object clone() {
        MolEnumerator ret = null;
        try {
            // Object.clone() already copies every field shallowly. Arrays, the filter and the
            // pending molecule are shared with the original.
            ret = (MolEnumerator) super.clone();
            ret.random = this.random;
            ret.enumCodeNeeded = this.enumCodeNeeded;
            ret.coloring = this.coloring;
            ret.alignScaffold = this.alignScaffold;
            ret.licenseEnvironment = this.licenseEnvironment;
        } catch (CloneNotSupportedException e) {
            // If cloning fails, the stack trace is printed and null is returned.
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Always returns <code>true</code>.
     */
    public boolean isLicensed() {
        return true;
    }

    /**
     * Sets the licenseEnvironment field's value
     */
    public void setLicenseEnvironment(final String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }
    
    /**
     * Gets the enumeratorLabel field's value
     */
    protected int getEnumeratorLabel() {
        return -1;
    }
    
    /**
     * Sets the origNeeded field
     */
    public void setOrigNeeded(final boolean origNeeded) {
        this.origNeeded = origNeeded;
    }
    
    /**
     * Gets the origNeeded field's value
     */
    public boolean isOrigNeeded() {
        return this.origNeeded;
    }
    
    /** 
     * Adds a new or appends this record's code to the existing molecule 
     * property "Markush code"
     * @param molecule to hold the new property
     * @param code the new property value
     */
    void appendMarkushCode(final Molecule molecule, final String code) {
        // Several enumerators can add to the same property. Codes are joined with ", ", for
        // example "L1:2, PV1:3".
        final String oldProperty = molecule.getProperty("Markush code");
        final String newProperty;
        if (oldProperty != null) {
            newProperty = oldProperty + ", " + code;
        } else {
            newProperty = code;
        }
        molecule.setProperty("Markush code", newProperty);
    }

}
