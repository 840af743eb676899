package beldetia.enumeration;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/*
 * Enumerator class for enumerating query bond types.
 * If a molecule contains several bonds with queries the enumeration takes place at one at a time,
 * similarly to the atom list enumeration.
 */
public class BondListEnumerator extends MolEnumerator
{
    /*
     * Contains sub-lists according to given bond types.
     */
    final static int[][] bondTypeVariants = ExpansionUtil.BOND_TYPES;

    /*
     * Searches for the first query bond between marked atoms and returns its index.
     */
    int findQueryBondIndex(final Molecule molecule) {
        // Bonds are scanned in index order and the first qualifying one is used, so only one bond
        // query is expanded per molecule.
        final int nbonds = molecule.getBondCount();
        for (int i = 0; i < nbonds; i++) {
            final MolBond bond = molecule.getBond(i);
            if (isMarkedAtom(bond.getAtom1()) && isMarkedAtom(bond.getAtom2())
                && bond.isQuery()) {
                return i;
            }
        }   return -1;
    }

    /**
     * Query molecule whose first qualifying bond is expanded; never modified, each result is a
     * clone.
     */
    Molecule molecule = null;
    /// The index of the current query bond.
    int bondIndex = -1;
    /// Used for tracing internal indexes of the sub-lists of the processed query.
    int variantIndex = -1;
    /// The type list of the current bond query.
    int[] typeList = null;

    /*
     * Constructor.
     */
    public BondListEnumerator() {
        super();
    }

    /*
     * Creates a new objective with the input query molecule to enumerate.
     */
    public BondListEnumerator(final Molecule molecule) {
        this();
        setMol(molecule);
    }

    /*
     * @see beldetia.enumeration.MolEnumerator#setMol(beldetia.struc.Molecule)
     */
    @Override
    public void setMol(final Molecule molecule) {
        this.molecule = molecule;
        // When no bond qualifies, bondIndex becomes -1 while typeList keeps its old value;
        // hasMoreElements0 checks bondIndex first.
        this.nextAccepted();
    }

    /*
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        final BondListEnumerator enumerator = (BondListEnumerator) super.clone();
        // Shallow copy: molecule and typeList are shared, only the cursor fields are independent.
        enumerator.molecule     = this.molecule;
        enumerator.bondIndex    = this.bondIndex;
        enumerator.variantIndex = this.variantIndex;
        enumerator.typeList     = this.typeList;
        return enumerator;
    }

    /*
     * An acceptable query bond is one which
     * <ul>
     *     <li>connects two marked atoms</li>
     *     <li>is a query bond</li>
     * </ul>
     */
    void nextAccepted() {
        this.bondIndex = this.findQueryBondIndex(this.molecule);
        if (this.bondIndex != -1) {
            // The variant list is chosen by the bond's current type, which is used directly as an
            // index into the type table.
            this.typeList = getBondTypeList(this.molecule.getBond(this.bondIndex));
            this.variantIndex  = 0;
        }
    }

    /*
     * @see beldetia.enumeration.MolEnumerator#hasMoreElements0()
     */
    @Override
    protected boolean hasMoreElements0() {
        // Short-circuit order keeps typeList from being read when no bond was found.
        return (this.bondIndex != -1) && (this.variantIndex < this.typeList.length);
    }

    /*
     * @see beldetia.enumeration.MolEnumerator#nextElement0(boolean)
     */
    @Override
    protected Molecule nextElement0(final boolean atRandom) {
        // Random mode ignores exhaustion and can keep producing structures indefinitely; with no
        // query bond it produces nothing.
        if ((atRandom && this.bondIndex != -1) || this.hasMoreElements0()) {
            return this.produceMolecule(atRandom);
        }   else {
            return null;
        }
    }

    /*
     * Substitues a bond in the current query to the next term in its bond type
     * list.
     * Returned the modified clone.
     */
    Molecule produceMolecule(final boolean atRandom) {
        final Molecule result = this.molecule.cloneMolecule();
        final int i;
        if (atRandom) {
            // Uniform pick in 0 to length-1; a list of 2 gives index 0 or 1.
            i = (int)(Math.random()*(this.typeList.length));
        }   else {
            i = this.variantIndex++;
        }
        result.getBond(this.bondIndex).setType(this.typeList[i]);
        if (this.getEnumCodeNeeded()) {
            final MolBond bond = this.molecule.getBond(this.bondIndex);
            // Both atom indexes and the variant position are 1-based: EnumIndex 0 and 2 with
            // variant 1 give "B1-3:2".
            this.appendMarkushCode(result, "B"+(bond.getAtom1().getQPropAsInt("EnumIndex")+1)+"-"+(bond.getAtom2().getQPropAsInt("EnumIndex")+1)+":"+(i+1));
        }
        return result;
    }

    /*
     * Returns the suitable bond type list for the input bond.
     */
    int[] getBondTypeList(final MolBond bond) {
        // A bond type outside the table's range throws ArrayIndexOutOfBoundsException.
        return bondTypeVariants[bond.getType()];
    }

}
