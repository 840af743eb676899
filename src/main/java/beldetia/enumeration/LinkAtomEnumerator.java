package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.IntVector;
import beldetia.util.RandomUtil;

/**
 * class for enumerating linking atoms
 *
 */
public class LinkAtomEnumerator extends MolEnumerator {
    protected Molecule mol = null;
    private int linkAtomIndex = -1;
    private int minRepetitionCounter;
    private int maxRepetitions;
    private int enumeratorLabel;
    /**
     * Per-atom state, indexed by atom index: 0 means not yet visited, 1 means reached by visit(),
     * and -1 is set only briefly by markUnionAtoms() so the walk stops at a link node.
     */
    private int[] visited = null;

    /**
     * Returns the index of the linking node atom that this enumerator should
     * enumerate.
     * <p/>
     * Checks the molecule for marked linking nodes that have not yet been
     * visited. If finds several such atoms then visits the neighbors of the
     * linking nodes by markUnionAtoms() and looks for an unvisited one again.
     * <p/>
     *
     * @param mol
     * @return -1 if doesn't have an unvisited linking atom, otherwise the
     *         index of the linking atom
     * @see #markUnionAtoms
     */
    private int findLinkAtom(Molecule mol) {
        if (mol == null) {
            return -1;
        }
        final int[] linkAtoms = collectLinkAtoms(mol);

        // looking for unvisited atoms
        int nextUnvisited = -1;
        // Scans from the highest index down. Among several unvisited link atoms, this is the order
        // in which candidates are found.
        for (int i = linkAtoms.length - 1; i >= 0; i--) {
            if (visited[linkAtoms[i]] == 0) {
                if (nextUnvisited != -1) { // two or more, already
                    // -2 is an in-method flag for "two or more unvisited"; it is never returned,
                    // because callers only treat -1 as "none".
                    nextUnvisited = -2; // this value means two or more atoms
                    break;
                }
                nextUnvisited = linkAtoms[i];
            }
        }

        // none unvisited
        if (nextUnvisited == -1) {
            return -1;
        }

        // exactly one unvisited
        if (nextUnvisited != -2) {
            return nextUnvisited;
        }

        // Multiple unvisited atoms: visit the atoms connected to them
        markUnionAtoms(mol, linkAtoms);

        // looking for unvisited atoms again
        for (int i = linkAtoms.length - 1; i >= 0; i--) {
            // Same high-to-low order as the first scan, so the highest-indexed link atom left
            // unvisited wins.
            if (visited[linkAtoms[i]] == 0) {
                return linkAtoms[i];
            }
        }
        return -1;
    }

    /**
     * Returns the sorted array of atom indices of all marked linking nodes
     * of the molecule.
     *
     * @param mol
     * @return <code>int[]</code>
     */
    private static int[] collectLinkAtoms(Molecule mol) {
        final IntVector vector = new IntVector();
        for (int i = 0, n = mol.getAtomCount(); i < n; i++) {
            final MolAtom atom = mol.getAtom(i);
            // Only link nodes that are also marked count. Unmarked link nodes are never enumerated
            // here.
            if (atom.isLinkNode() && isMarkedAtom(atom)) {
                vector.add(i);
            }
        }
        return vector.toArray();
    }

    /**
     * It marks the "union component" of the neighbors of the linking node
     * atoms. This is achieved by calling <code>visit</code> on each neighbor
     * of a marked linking node with more than two bonds, except the two
     * outer atoms of the linking node.
     *
     * @param mol
     * @param linkAtoms array of linking atom indexes
     * @see #visit
     */
    private void markUnionAtoms(Molecule mol, int[] linkAtoms) {
        for (int i = 0; i < linkAtoms.length; i++) {
            final MolAtom atom = mol.getAtom(linkAtoms[i]);
            final int n = atom.getBondCount();
            // A link node with exactly two bonds has only its two outer atoms, so there is no side
            // branch to walk.
            if (isMarkedAtom(atom) && n > 2) {
                // Outer atom 0 and 1 are bond positions on the link atom, turned into the ligand
                // atoms so they can be compared by identity.
                final MolAtom a0 = atom.getLigand(atom.getLinkNodeOuterAtom(0));
                final MolAtom a1 = atom.getLigand(atom.getLinkNodeOuterAtom(1));
                for(int j = 0; j < n; j++) {
                    final MolAtom ligand = atom.getLigand(j);
                    if (ligand != a0 && ligand != a1) {
                        // The link atom's own state is saved, then set to -1 so visit() returns as
                        // soon as it comes back to this atom. Restoring it afterwards keeps the
                        // atom eligible in the second scan of findLinkAtom().
                        final int save = visited[linkAtoms[i]];
                        visited[linkAtoms[i]] = -1; // prevents travelling more
                        visit(mol, ligand);         // times on linking nodes
                        visited[linkAtoms[i]] = save;
                    }
                }
            }
        }
    }

    /**
     * Marks the given atom and it's neighbor unionAtoms.
     * Skips already marked atoms, such way prevents it to travel more times on
     * the same atoms.
     */
    private void visit(Molecule mol, MolAtom atom) {
        final int index = mol.indexOf(atom);
        // Any non-zero state stops recursion: 1 prevents walking an atom twice, and -1 blocks the
        // current link node.
        if (visited[index] != 0) {
            return;
        }
        // The atom is marked before recursing, so cycles in the graph terminate.
        visited[index] = 1;
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            visit(mol, atom.getLigand(i));
        }

        // Also visits the central atoms and the atoms of the MulticenterSgroups
        // of the atom. These atoms are not necessarily connected to the atom.
        final MulticenterSgroup[] multicenters = ExpansionUtil.getMulticenterSgroups(mol, atom);
        // Multicenter groups can join atoms that share no bond, so their atoms are walked
        // explicitly to keep the component whole.
        for (int i = 0; i < multicenters.length; i++) {
            final MulticenterSgroup sg = multicenters[i];
            visit(mol, sg.getCentralAtom());
            for (int j = sg.getAtomCount() - 1; j >= 0; j--) {
                visit(mol, sg.getAtom(j));
            }
        }
    }

    /**
     * Creates an enumerator object. The <code>setMol()</code> method is called to
     * set the source molecule.
     *
     * @see #setMol
     */
    public LinkAtomEnumerator() {
    }

    /**
     * Creates an enumerator for the given molecule.
     * Identical to
     * <code><pre>
     * (new <i>class</i>()).setMol(mol);
     * </pre></code>
     *
     * @param mol
     * @throws NullPointerException for null <code>mol</code>.
     * @see #setMol(Molecule)
     */
    public LinkAtomEnumerator(final Molecule mol) {
        this.setMol(mol);
    }

    /**
     * Sets the source molecule.
     * The <code>nextElement0()</code> method will enumerate through the
     * expanded structures of this molecule.
     * Identical to <code>setMol(mol, null)</code>.
     * The <code>mol</code> must not change once set as source for this
     * enumerator.
     * @param mol
     * @see #setMol(Molecule, int[])
     * @see #nextElement0(boolean)
     */
    @Override
    public void setMol(Molecule mol) {
        this.setMol(mol, null);
    }

    /**
     * Sets the source molecule.
     * Creates the new <code>visited</code> array whose length is
     * <code>mol.getAtomCount()</code>, and copies the given
     * <code>visited</code> array into it if it is not null.
     * @param mol
     * @param visited simulates that some atoms were visited before this
     * enumeration
     */
    public void setMol(final Molecule mol, final int[] visited) {
        // The array always matches the new molecule's atom count. A null mol fails here with
        // NullPointerException.
        this.visited = new int[mol.getAtomCount()];
        if(visited != null) {
            // The given array is copied from index 0. If it is longer than the atom count,
            // arraycopy throws IndexOutOfBoundsException; a shorter one leaves the remaining atoms
            // at 0.
            System.arraycopy(visited, 0, this.visited, 0, visited.length);
        }
        this.mol = mol;
        // The link atom and its repetition range are chosen once, when the molecule is set.
        this.nextAccepted();
    }

    /**
     * Clones the <code>mol</code> field and inserts the repeated link part
     * into the clone at the link atom with
     * <code>ExpansionUtil.insertLinkPart()</code>.
     * Coloring is requested if scaffold coloring is on and the link atom
     * belongs to an atom set.
     * @param repetition number of repetitions
     * @return the expanded clone
     * @see #mol
     * @see #setColoring(int)
     */
    private Molecule cloneWithLinkPart(final int repetition) {
        // The source molecule is never modified; each result is built on its own clone, found by
        // the same atom index.
        final Molecule clone = (Molecule) this.mol.clone();
        final MolAtom linkAtom = clone.getAtom(this.linkAtomIndex);
        ExpansionUtil.insertLinkPart(clone, linkAtom, repetition, 
                ((this.coloring & 1) != 0 && linkAtom.getSetSeq() != 0));
        return clone;
    }
    
    /**
     * Sets the outer atoms of the link node to the ends of the given bonds
     * and sets its repetition range.
     */
    private static void configureLinkNode(
            MolAtom linkAtom, MolBond[] outerBonds, int[] repetitionRange) {
        // Bonds are matched by identity, so outerBonds must hold bonds of this atom, with at least
        // two entries; repetitionRange needs at least two entries too.
        for (int i = linkAtom.getBondCount() - 1; i >= 0; --i) {
            MolBond bond = linkAtom.getBond(i);
            if (bond == outerBonds[0]) {
                linkAtom.setLinkNodeOuterAtom(0, i);
            } else if (bond == outerBonds[1]) {
                linkAtom.setLinkNodeOuterAtom(1, i);
            }
        }
        linkAtom.setMinRepetitions(repetitionRange[0]);
        linkAtom.setMaxRepetitions(repetitionRange[1]);
    }

    /**
     * If clone is required <code>clone()</code> is called on the super class
     * then copies some fields of this class to the new cloned objects' fields.
     * @return Object
     */
    @Override
    public Object clone() {
        final LinkAtomEnumerator ret = (LinkAtomEnumerator) super.clone();
        // The source molecule is shared with the clone, not copied.
        ret.mol = this.mol;
        ret.linkAtomIndex = this.linkAtomIndex;
        ret.minRepetitionCounter = this.minRepetitionCounter;
        ret.maxRepetitions = this.maxRepetitions;
        ret.enumeratorLabel = this.enumeratorLabel;
        return ret;
    }

    /**
     * Looks for the link atom to enumerate and reads its repetition range
     * and label.
     * @see #mol
     */
    private void nextAccepted() {
        // looking for linking atom, if exists
        this.linkAtomIndex = this.findLinkAtom(this.mol);

        if (this.linkAtomIndex != -1) {
            // The counter starts at the minimum and is incremented per sequential result. For
            // example, min 1 and max 3 yield repetitions 1, 2 and 3.
            this.minRepetitionCounter = this.mol.getAtom(this.linkAtomIndex).getMinRepetitions();
            this.maxRepetitions = this.mol.getAtom(this.linkAtomIndex).getMaxRepetitions();
        }
        // The label is -1 whenever there is no link atom to enumerate.
        this.enumeratorLabel = this.linkAtomIndex == -1 ?
                -1 : this.mol.getAtom(this.linkAtomIndex).getQPropAsInt("randomlabel");
    }

    /**
     * Tells whether there is more molecule in this enumerator.
     * @return <code>true</code> if there is more molecule.
     */
    @Override
    protected boolean hasMoreElements0() {
        // With no link atom, nothing is produced. The counter passing the maximum ends the
        // sequence.
        return this.linkAtomIndex != -1 && // there is an expandable linkAtom
                // there is enough unused repetitions of the linkAtom
                this.minRepetitionCounter <= this.maxRepetitions;
    }

    /**
     * Gets the next molecule. Enumerates the expanded resolution of
     * one repeating atom of the structure. The same link atom is used
     * until all options of its repetitions are iterated. 
     * @see #findLinkAtom
     * @see #mol
     * @param isRandom true / false
     * @return <code>null</code> if there isn't any more Molecule to be generated
     */
    @Override
    protected Molecule nextElement0(final boolean isRandom) {
        // Random mode does not check the remaining count, so it can keep producing molecules after
        // sequential enumeration is done; with no link atom it produces nothing.
        if((!isRandom || this.linkAtomIndex == -1) && !this.hasMoreElements0()) {
            return null;
        }
        return this.generate(isRandom);
    }

    /**
     * Generates the <code>Molecule</code> for the actual
     * <code>repetionCounter</code>.
     * @return Molecule the clone with the created markushes
     * @param isRandom true / false
     */
    private Molecule generate(final boolean isRandom) {
        final int repetition;
        if(!isRandom) {
            // Post-increment: this result uses the current count, and the next call uses the
            // following one.
            repetition = this.minRepetitionCounter++;
        } else {
            final MolAtom linkAtom = this.mol.getAtom(this.linkAtomIndex);
            final int min = linkAtom.getMinRepetitions();
            // One weight per allowed repetition count. For example, min 2 and max 4 give n = 3.
            final int n = this.maxRepetitions - min + 1;
            // The weights are built on the first random call and reused on later ones.
            if(this.randomPossibilities == null) {
                // weights grow geometrically with the number of repetitions
                final ExpansionCounter ec = new ExpansionCounter(this.mol);
                this.randomPossibilities = new double[n];
                double rep;
                try {
                    rep = ec.countChildrenExpansionsLarge(this.linkAtomIndex).doubleValue();
                } catch (ExpansionException ee) {
                    // If the expansion count fails, rep is 1, so every repetition count gets the
                    // same weight.
                    rep = 1.;
                }
                // Each weight is rep^repetition. For example, rep 2, min 1 and max 3 give 2, 4, 8.
                // When rep is 1.5 or less, the series starts at 1 instead.
                this.randomPossibilities[0] = rep > 1.5 ? Math.pow(rep, min) : 1.;
                for(int i = 1; i < this.randomPossibilities.length; i++) {
                    this.randomPossibilities[i] = this.randomPossibilities[i - 1] * rep;
                }
            }
            // The drawn value is a position in the weight array, so adding min turns it back into
            // a repetition count.
            repetition = RandomUtil.random(
                                this.randomPossibilities) + min;
        }
        final Molecule clone = this.cloneWithLinkPart(repetition);
        if(this.getEnumCodeNeeded()) {
            // The code has the form "L" + (EnumIndex + 1) + ":" + repetition; for example,
            // EnumIndex 0 with 2 repetitions gives "L1:2".
            this.appendMarkushCode(clone, "L" + (
                    this.mol.getAtom(this.linkAtomIndex).getQPropAsInt("EnumIndex")+1) +
                    ":" + repetition);
        }
        return clone;
    }

    /**
     * Gets the enumeratorLabel field's value
     */
    @Override
    protected int getEnumeratorLabel() {
        return this.enumeratorLabel;
    }

}
