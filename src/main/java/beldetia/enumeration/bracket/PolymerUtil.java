package beldetia.enumeration.bracket;

import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.ArrayTools;
import beldetia.util.IntVector;

/**
 * Utility class for handling polymer s-groups. To check if a s-group is a polymer type or find relevant sgroup types, always use this class.
 * It handles the checking of each type and will automatically tell you if a type is relevant.
 *
 */
public class PolymerUtil {

    // s-group types belonging to polymers
    private static final int[] polymerTypes = new int[]{11, 5, 15, 4, 3, 2, 7, 6};

    // polymer types not reported as relevant types
    private static final int[] excludedPolymerTypes = new int[]{4};

    /**
     * Get all relevant types of the polymer s-groups.
     * @param types relevant types will be added into the IntVector.
     * If it is null, a new IntVector object will be created
     */
    public static void getRelevantTypes(IntVector types) {
        // As in the mixture helper, a null argument gets a fresh vector the caller never sees.
        types = types == null ? new IntVector() : types;
        for (int type : polymerTypes) {
            // Type 4 is still a polymer type for isPolymerSgroup but is left out of the reported
            // list.
            if (!ArrayTools.foundInArray(excludedPolymerTypes, type)) {
                types.add(type);
            }
        }
    }

    /**
     * Whether the s-group is a polymer s-group
     */
    public static boolean isPolymerSgroup(Sgroup sgroup) {
        int t = sgroup.getType();
        boolean accepted = ArrayTools.foundInArray(polymerTypes, t);
        // Type 2 counts as polymer only when its subscript is "n" in any case; a null subscript
        // would throw here.
        if (t == 2 && !sgroup.getSubscript().equalsIgnoreCase("n")) {
            // it is not a repeating unit with multiplier n.
            accepted = false;
        }
        return accepted;
    }

    /**
     * Get the flipping of an s-group. Only works for repeating units. For other s-groups it returns -1.
     *
     * @return flipping: 0 == not flipped; 1 == flipped; -1 == value not used for this type of s-group
     */
    public static int getFlipping(Sgroup sgroup) {
        if (sgroup instanceof RepeatingUnitSgroup) {
            // A repeating unit gives 1 when flipped and 0 otherwise; every other s-group type
            // gives -1.
            return ((RepeatingUnitSgroup) sgroup).isFlipped() ? 1 : 0;
        } else {
            return -1;
        }
    }

    /**
     * Whether the molecule has a polymer sgroup.
     */
    public static boolean hasPolymerSgroup(Molecule molecule) {
        int sgroups = molecule.getSgroupCount();
        for (int i = 0; i < sgroups; i++) {
            if (isPolymerSgroup(molecule.getSgroup(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides if the given atom is the H atom of an end group in a polymer sgroup.
     *
     */
    public static boolean isEndGroupH(MolAtom a) {
        if (a.getAtno() != 1) {
            return false;
        }
        int bonds = a.getBondCount();
        CGraph parent = a.getParent();
        // Without a Molecule parent there is no s-group lookup, so the atom cannot be an end
        // group.
        if (!(parent instanceof Molecule)) {
            return false;
        }
        Molecule m = (Molecule) parent;
        for (int i = 0; i < bonds; i++) {
            MolAtom lig = a.getLigand(i);
            Sgroup s = m.findSgroupOf(lig);
            // Climb from the neighbour's s-group to the nearest enclosing polymer s-group, if any.
            while (s != null && !isPolymerSgroup(s)) {
                s = s.getParentSgroup();
            }
            if (s == null || !isPolymerSgroup(s)) {
                continue;
            }
            // An H outside every s-group that is bonded into a polymer counts as an end group.
            Sgroup ownerSg = m.findSgroupOf(a);
            if (ownerSg == null) {
                return true;
            }
            // Otherwise the H must sit in an s-group that encloses the polymer s-group found, at
            // any depth.
            Sgroup parentSg = s.getParentSgroup();
            while (parentSg != null) {
                if (parentSg == ownerSg) {
                    return true;
                }
                parentSg = parentSg.getParentSgroup();
            }
        }
        return false;
    }
}
