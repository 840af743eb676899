package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.Enumeration;

/**
 * enumerates the variations of a multicenter bond
 *
 */
public class MultiBondEnumerator extends MolEnumerator {

    private Molecule m;
    private MultiBond multiBond = null;

    /**
     * Searches for a multi bond in the given molecule.
     * The bonds are iterated, and for the first marked bond of type other
     * than 9 having an end atom with atomic number 118, a new
     * <code>MultiBond</code> object is created.
     *
     * @param mol
     * @return <code>MultiBond</code>, or null if there is no such bond
     * @see MultiBond
     */
    private static MultiBond findMultiBond(final Molecule mol) {
        for (int i = 0, i1 = mol.getBondCount(); i < i1; i++) {
            final MolBond mb = mol.getBond(i);
            final MolAtom a1 = mb.getAtom1(), a2 = mb.getAtom2();

            // either a1 or a2 is a multicenter atom
            final boolean isMulticenter1 = a1.getAtno() == 118;
            final boolean isMulticenter2 = a2.getAtno() == 118;
            if (isMulticenter1 || isMulticenter2) {
                // marked atoms
                if(isMarkedAtom(a1) && isMarkedAtom(a2)) {
                    // bonds of type 9 are skipped
                    if (mb.getType() != 9) {

                        // return with the new MultiBond
                        final MulticenterSgroup sgroup1 = isMulticenter1 ?
                                mol.findContainingMulticenterSgroup(a1) : null;
                        final MulticenterSgroup sgroup2 = isMulticenter2 ?
                                mol.findContainingMulticenterSgroup(a2) : null;
                        // Only the first qualifying bond in bond order is handled. Its index is
                        // stored and later used on clones, so clones must keep the same bond and
                        // atom order.
                        return new MultiBond(mol, a1, sgroup1, a2, sgroup2, i);
                    }
                }
            }
        }

        // no multi bond
        return null;
    }

    /**
     * Creates an enumerator object. The <code>setMol()</code> method is called to
     * set the source molecule.
     *
     * @see #setMol
     */
    public MultiBondEnumerator() {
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
    public MultiBondEnumerator(final Molecule mol) {
        this.setMol(mol);
    }

    /**
     * Sets the source molecule.
     * The <code>nextElement0()</code> method will enumerate through the
     * expanded structures of this molecule.
     *
     * @param mol
     * @see #nextElement0(boolean)
     */
    @Override
    public void setMol(final Molecule mol) {
        this.m = mol;
        // A molecule with no qualifying bond leaves multiBond null, and the enumerator then
        // reports no elements.
        this.multiBond = findMultiBond(this.m);
    }

    /**
     * If clone is required <code>clone()</code> is called on the super class
     * then copies some fields of this class to the new cloned objects' fields.
     *
     * @see #m
     * @see #multiBond
     */
    @Override
    public Object clone() {
        final MultiBondEnumerator ret = (MultiBondEnumerator) super.clone();
        ret.m = this.m;
        // The MultiBond is shared, so clones advance the same triple position.
        ret.multiBond = this.multiBond;
        return ret;
    }

    /**
     * Tells whether there is more molecule in this enumerator.
     *
     * @return <code>true</code> if there is more molecule.
     * @see MultiBond#hasMoreElements()
     */
    @Override
    protected boolean hasMoreElements0() {
        return this.multiBond != null ? this.multiBond.hasMoreElements() : false;
    }

    /**
     * Gets the next molecule.
     *
     * @return <code>null</code> if there isn't any more Molecule to be generated
     * @see #multiBond
     */
    @Override
    protected Molecule nextElement0(final boolean isRandom) {
        // Random mode skips the check, unless there is no multi bond to draw from.
        if((!isRandom || this.multiBond == null) && !this.hasMoreElements0()) {
            return null;
        }
        return this.generate(isRandom);
    }

    /**
     * Generates the <code>Molecule</code> with the edited bonds:
     * the multi bond is replaced by a bond between the atoms of the
     * next (or a random) triple, and end atoms left without bonds are removed.
     *
     * @param   isRandom true / false
     * @return Molecule
     */
    private Molecule generate(final boolean isRandom) {
        final Molecule clone = this.m.cloneMolecule();

        ////// reset the bond //////

        final int[] newBond =  isRandom ? this.multiBond.randomTriple() :
                                          (int[]) this.multiBond.nextElement();

        final MolBond newBnd = new MolBond(clone.getAtom(newBond[0]), clone.getAtom(newBond[1]));
        newBnd.setType(newBond[2]);

        ///// replace the bond //////
        final MolBond bnd = clone.getBond(this.multiBond.bondIndex);
        final MolAtom mola1 = bnd.getAtom1(), mola2 = bnd.getAtom2();
        clone.removeEdge(bnd); // deletes the old bond
        clone.add(newBnd);

        // An end atom with no edges left after the swap exists only for the multicenter bond, so
        // it is dropped.
        final boolean atom1Unbonded = mola1.getEdgeCount() == 0;
        final boolean atom2Unbonded = mola2.getEdgeCount() == 0;
        if (atom1Unbonded) {
            // The multicenter group is ungrouped before the atom is removed.
            clone.ungroupSgroup( clone.findContainingMulticenterSgroup(mola1) );
            clone.removeNode(mola1); // deletes the atom left without bonds
        }
        if (atom2Unbonded) {
            clone.ungroupSgroup( clone.findContainingMulticenterSgroup(mola2) );
            clone.removeNode(mola2); // deletes the atom left without bonds
        }

        if(this.getEnumCodeNeeded()) {
            final String property;
            if (atom1Unbonded) {
                if (atom2Unbonded) {
                    // Both ends were removed, so both old and both new atoms are reported. For
                    // example, EnumIndex values 0, 1 : 2, 3 give "PV1-2:3-4".
                    property = "PV" + (bnd.getAtom1().getQPropAsInt("EnumIndex") + 1) +
                            "-" + (bnd.getAtom2().getQPropAsInt("EnumIndex") + 1) +
                            ":" + (newBnd.getAtom1().getQPropAsInt("EnumIndex") + 1) +
                            "-" + (newBnd.getAtom2().getQPropAsInt("EnumIndex") + 1);
                } else {
                    property = "PV" + (bnd.getAtom1().getQPropAsInt("EnumIndex") + 1) +
                            ":" + (newBnd.getAtom1().getQPropAsInt("EnumIndex") + 1);
                }
            } else {
                // Covers every case where atom 1 kept a bond. Only the second ends are reported,
                // even if atom 2 also kept its bonds.
                property = "PV" + (bnd.getAtom2().getQPropAsInt("EnumIndex") + 1) +
                        ":" + (newBnd.getAtom2().getQPropAsInt("EnumIndex") + 1);
            }
            this.appendMarkushCode(clone, property);
        }

        return clone;
    }

    /**
     * Enumerates the <code>{atom1, atom2, bondType}</code> triples of a
     * multi bond.
     */
    private static class MultiBond implements Enumeration {
        int[] atomIndices1 = null;
        int[] atomIndices2 = null;
        int[] bondTypes = null;
        int bondIndex = -1;

        /**
         * Odometer order: k runs fastest, then j, then i. For example, 2 atoms, 3 atoms and 1 bond
         * type give 6 triples, and exhaustion is reached when i equals the length of atomIndices1.
         */
        private int i = 0, // index in atomIndices1
                    j = 0, // index in atomIndices2
                    k = 0; // index in bondTypes

        /**
         * Collects the candidate atom indices of both ends and the possible
         * bond types of the bond.
         */
        MultiBond(final Molecule mol, final MolAtom a1, final MulticenterSgroup sgroup1,
                  final MolAtom a2, final MulticenterSgroup sgroup2, final int bondIndex) {
            MolAtom[] member1 = null;
            MolAtom[] member2 = null;
            // Without a multicenter group, that end has the single fixed atom as its only
            // candidate.
            if (sgroup1 == null) {
                member1 = new MolAtom[]{a1};
            } else {
                member1 = sgroup1.getAtomArray();
            }
            if (sgroup2 == null) {
                member2 = new MolAtom[]{a2};
            } else {
                member2 = sgroup2.getAtomArray();
            }

            this.atomIndices1 = atomIndices(mol, member1);
            this.atomIndices2 = atomIndices(mol, member2);

            // The possible bond types are looked up by the original bond's type code.
            this.bondTypes = ExpansionUtil.BOND_TYPES[mol.getBond(bondIndex).getType()];
            this.bondIndex = bondIndex;
        }

        private static int[] atomIndices(final Molecule mol, final MolAtom[] atoms) {
            final int[] atomIndices = new int[atoms.length];
            for (int i = 0; i < atoms.length; i++) {
                atomIndices[i] = mol.indexOf(atoms[i]);
            }
            return atomIndices;
        }

        /**
         * Tells wheter there are more triples.
         */
        public boolean hasMoreElements() {
            return this.i < this.atomIndices1.length;
        }

        /**
         * Returns the next triple<code>int[]{atom1, atom2, bondType}</code>.
         */
        public Object nextElement() {
            // Returns null once every triple has been produced, instead of throwing.
            if(this.i == this.atomIndices1.length) {
                return null;
            }
            final int[] triple = {this.atomIndices1[this.i],
                                  this.atomIndices2[this.j],
                                  this.bondTypes[this.k]};
            this.k++;
            if(this.k == this.bondTypes.length) {
                this.k = 0;
                this.j++;
                if(this.j == this.atomIndices2.length) {
                    this.j = 0;
                    this.i++;
                }
            }
            return triple;
        }

        /**
         * Returns a random triple <code>int[]{atom1, atom2, bondType}</code>
         */
        public int[] randomTriple() {
            // Math.random() is in [0, 1), so each index stays below its array length; an empty
            // array would make the lookup throw.
            final int atom1 = (int)(Math.random() * this.atomIndices1.length);
            final int atom2 = (int)(Math.random() * this.atomIndices2.length);
            final int bondType = (int)(Math.random() * this.bondTypes.length);
            return new int[]{this.atomIndices1[atom1], this.atomIndices2[atom2], this.bondTypes[bondType]};
        }

    }

}
