package beldetia.enumeration;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.IntRange;
import beldetia.util.RandomUtil;

import java.util.Arrays;

/**
 * enumerates the repetitions of repeating units
 *
 */
public class RepeatingUnitEnumerator extends MolEnumerator {

    private Molecule molecule = null;
    private int repeatingUnitIndex = -1;
    private IntRange subscriptRange = null;
    private int currentSubscript = -1;
    private int[] subscripts = null;

    /**
     * Sets <code>atomIndices[index]</code> to 1 for the atoms of the marked
     * repeating unit sgroups of the (root) molecule.
     *
     * @return <code>true</code> if any atom was found
     */
    public static boolean getDependentAtomsFromRepeatingUnits(final int[] atomIndices,
                                                              final Molecule molecule) {
        RepeatingUnitSgroup rg;
        int j;
        boolean isRepeatingUnit = false;
        // For an RgMolecule, only sgroups whose parent is the root molecule are used; R-group
        // definitions are skipped.
        final Molecule mol = (molecule instanceof RgMolecule) ? ((RgMolecule)molecule).getRoot() : molecule;
        for (int i = molecule.getSgroupCount() - 1; i >= 0; i--) {
            final Sgroup sGroup = molecule.getSgroup(i);
            if (!(sGroup instanceof RepeatingUnitSgroup) ||
                    sGroup.getParentMolecule() != mol) {
                continue;
            }
            rg = (RepeatingUnitSgroup) sGroup;
            if (ExpansionUtil.isMarkedSgroup(rg)) {
                for (j = rg.getAtomCount() - 1; j >= 0; j--) {
                    // atomIndices must cover every atom index of the molecule. Entries are only
                    // set to 1, never cleared.
                    atomIndices[molecule.indexOf(rg.getAtom(j))] = 1;
                    // The flag is set only when a marked group has at least one atom.
                    isRepeatingUnit = true;
                }
            }
        }
        return isRepeatingUnit;
    }

    /**
     * Finds the marked, non-polymer repeating unit of the (root) molecule
     * with the most atoms.
     *
     * @param molecule repeating units must be marked by marking the sgroups
     * @return the index of the sgroup in the molecule, -1 if none found
     * @see beldetia.struc.sgroup.RepeatingUnitSgroup#getParentMolecule
     * @see #repeatingUnitIndex
     * @see RepeatingUnitSgroup
     */
    public static int findRepeatingUnit(final Molecule molecule) {
        Sgroup sGroup;
        RepeatingUnitSgroup rg;
        int index = -1;
        final Molecule mol = (molecule instanceof RgMolecule) ? ((RgMolecule)molecule).getRoot() : molecule;
        for (int i = molecule.getSgroupCount() - 1; i >= 0; i--) {
            sGroup = molecule.getSgroup(i);
            if (!(sGroup instanceof RepeatingUnitSgroup)) {
                continue;
            }
            // Polymer sgroups are excluded here, although getDependentAtomsFromRepeatingUnits()
            // includes them.
            if (PolymerUtil.isPolymerSgroup(sGroup) || sGroup.getParentMolecule() != mol) {
                continue;
            }
            rg = (RepeatingUnitSgroup) sGroup;
            if(ExpansionUtil.isMarkedSgroup(rg)) { // filter

                // Keeps the group with the most atoms. On ties, the first one met in the
                // high-to-low scan wins, which is the higher sgroup index.
                if(index == -1 ||
                        molecule.getSgroup(index).getAtomCount() < rg.getAtomCount()) {
                    index = i;
                }
            }
        }
        return index;
    }

    /**
     * Creates an enumerator object. The <code>setMol()</code> method is called to
     * set the source molecule.
     *
     * @see #setMol
     */
    public RepeatingUnitEnumerator() {
    }

    /**
     * Creates an enumerator for the given molecule.
     * Identical to
     * <code><pre>
     * (new <i>class</i>()).setMol(mol);
     * </pre></code>
     *
     * @param mol
     * @see #setMol
     */
    public RepeatingUnitEnumerator(final Molecule mol) {
        this.setMol(mol);
    }

    /**
     * Sets the source molecule.
     * The <code>nextElement0()</code> method will enumerate through the
     * subscripts of the repeating unit found by
     * <code>findRepeatingUnit()</code>.
     *
     * @param mol
     * @see #nextElement0(boolean)
     */
    @Override
    public void setMol(final Molecule mol) {
        this.molecule = mol;
        this.nextAccepted();
    }

    /**
     * Looks for the repeating unit to enumerate and initializes its
     * subscript range.
     *
     * @see #subscriptRange
     */
    private void nextAccepted() {
        this.repeatingUnitIndex = findRepeatingUnit(this.molecule);
        if (this.repeatingUnitIndex == -1) {
            this.subscriptRange = null;
            this.currentSubscript = -1;
        } else {
            this.subscriptRange = new IntRange(this.molecule.getSgroup(
                    this.repeatingUnitIndex).getSubscript());
            // The first subscript is fetched in advance. currentSubscript holds the value for the
            // next result, and -1 means none is left.
            this.currentSubscript = this.nextSubscript();
        }
    }

    private int nextSubscript() {
        // -1 also marks "no more subscripts", so a subscript of -1 would end the enumeration.
        if (this.subscriptRange == null || (!this.subscriptRange.hasNext())) {
            return -1;
        }
        return this.subscriptRange.next();
    }

    /**
     * true if there is a marked repeating unit in the input molecule
     * that still has unused subscript.
     */
    @Override
    protected boolean hasMoreElements0() {
        return this.currentSubscript != -1;
    }

    /**
     * Gets the next molecule.
     *
     * @param isRandom true / false
     */
    @Override
    protected Molecule nextElement0(final boolean isRandom) {
        Molecule ret = null;
        if (this.hasMoreElements0()) {
            ret = this.generate(isRandom);
            if(!isRandom) {
                // Only sequential mode moves on; random results leave the current subscript
                // unchanged.
                this.currentSubscript = this.nextSubscript();
            }
        }
        return ret;
    }

    /**
     * Expands at <code>repeatingUnitIndex</code> with the current
     * (or a random) subscript.
     *
     * @param isRandom
     * @return the clone with the created markushes
     */
    private Molecule generate(final boolean isRandom) {
        final int subscript;
        if(isRandom) {
            subscript = this.randomSubscript();
        } else {
            subscript = this.currentSubscript;
        }
        final Molecule molecule = (Molecule) this.molecule.clone();
        final boolean isColored;
        if ((this.coloring & 1) != 0) {
            final MolAtom first =
                    molecule.getSgroup(this.repeatingUnitIndex).getAtom(0);
            isColored = first.getSetSeq() != 0;
        } else {
            isColored = false;
        }
        ExpansionUtil.insertRepeatingPart(molecule, (RepeatingUnitSgroup)
                molecule.getSgroup(this.repeatingUnitIndex), subscript);
        if (this.getEnumCodeNeeded()) {
            this.appendMarkushCode(molecule,
                    "RU" + this.repeatingUnitIndex + ":" + subscript);
        }
        return molecule;
    }

    private int randomSubscript() {
        if (randomPossibilities == null) {
            // prepare estimation
            subscripts = new int[subscriptRange.size()];
            subscripts[0] = currentSubscript;
            // This drains subscriptRange, so later sequential calls find no further subscripts.
            for(int i = 0; subscriptRange.hasNext(); ) {
                subscripts[++i] = subscriptRange.next();
            }
            randomPossibilities = new double[subscripts.length];
            double count;
            try {
                count = new ExpansionCounter(molecule).countRepUnitChildrenExpansionsLarge(repeatingUnitIndex).doubleValue();
            } catch (ExpansionException e) {
                e.printStackTrace();
                count = 1.0;
            }

            // With fewer than 1.5 expansions per unit, every subscript gets the same weight.
            if(count < 1.5) {
                Arrays.fill(randomPossibilities, 1.0);
            } else {
                for(int i = 0; i < randomPossibilities.length; i++) {
                    // Each weight is count^subscript. For example, count 2 and subscripts 1, 2, 3
                    // give 2, 4, 8.
                    randomPossibilities[i] = Math.pow(count, subscripts[i]);
                }
            }
        }
        return RandomUtil.random(randomPossibilities, subscripts);
    }

    /**
     * If clone is required <code>clone()</code> is called on the super class
     * then copies some fields of this class to the new cloned objects' fields.
     */
    @Override
    public Object clone() {
        final RepeatingUnitEnumerator ret = (RepeatingUnitEnumerator) super.clone();
        ret.molecule = this.molecule;
        ret.repeatingUnitIndex = this.repeatingUnitIndex;
        ret.currentSubscript = this.currentSubscript;
        // The range object is shared, so advancing it in one clone also advances it in the other.
        ret.subscriptRange = this.subscriptRange;
        return ret;
    }

}
