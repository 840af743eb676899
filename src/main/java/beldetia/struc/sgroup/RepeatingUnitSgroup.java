package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;

/**
 * A structural repeating unit (type 2): a polymer when its subscript is "n",
 * otherwise repeated over its subscript range.
 */
public class RepeatingUnitSgroup extends Sgroup {
    private int connectivity = 0;

    public RepeatingUnitSgroup() {
        super(2);
    }

    /**
     * Returns the bonds with one end inside the unit, in bond order.
     */
    public MolBond[] findCrossingBonds() {
        ArrayList list = new ArrayList();
        // Needs the parent molecule set; with none, the call throws NullPointerException.
        Molecule mol = getParentMolecule();
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            // True when exactly one end is in the unit.
            if (hasAtom(b.getAtom1()) != hasAtom(b.getAtom2())) {
                list.add(b);
            }
        }
        return (MolBond[]) list.toArray(new MolBond[list.size()]);
    }

    /**
     * Returns the inside atom of each bond given.
     */
    public MolAtom[] getCrossingAtoms(MolBond[] xbonds) {
        MolAtom[] ret = new MolAtom[xbonds.length];
        for (int i = 0; i < xbonds.length; i++) {
            // Assumes each bond crosses; a bond with both ends inside yields its first atom.
            ret[i] = hasAtom(xbonds[i].getAtom1()) ? xbonds[i].getAtom1() : xbonds[i].getAtom2();
        }
        return ret;
    }

    /**
     * Returns 1 for head to head, 0 for head to tail.
     */
    public int getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(int connectivity) {
        this.connectivity = connectivity;
    }

    /**
     * Returns the paired crossing bonds; null, as four crossing bonds are never paired here.
     */
    public MolBond[] getBondCorrespondence() {
        return null;
    }

    /**
     * Returns the first half of the crossing bonds.
     */
    public MolBond[] getHeadCrossingBonds() {
        MolBond[] x = findCrossingBonds();
        // With an odd count the extra bond goes to the tail: 3 crossing bonds give 1 head and 2
        // tail bonds; 0 gives two empty arrays.
        MolBond[] ret = new MolBond[x.length / 2];
        System.arraycopy(x, 0, ret, 0, ret.length);
        return ret;
    }

    /**
     * Returns the second half of the crossing bonds.
     */
    public MolBond[] getTailCrossingBonds() {
        MolBond[] x = findCrossingBonds();
        MolBond[] ret = new MolBond[x.length - x.length / 2];
        System.arraycopy(x, x.length / 2, ret, 0, ret.length);
        return ret;
    }

    public boolean isFlipped() {
        return false;
    }

    @Override
    protected Sgroup newInstance() {
        RepeatingUnitSgroup s = new RepeatingUnitSgroup();
        // Copies connectivity so that cloneSgroup keeps it; cloneSgroup copies the subscript
        // itself.
        s.connectivity = connectivity;
        return s;
    }
}
