package beldetia.enumeration.bracket;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.util.ArrayTools;
import beldetia.util.IntVector;

/**
 * Utility class for handling mixture s-groups. To check if a s-group is a mix type or find relevant sgroup types, always use this class.
 * Handles the checking of each type and will automatically tell you if a type is relevant.
 *
 */
public class MixtureUtil {

    // s-group types belonging to mixtures
    private static final int[] mixtureTypes = new int[]{9, 13, 8};

    /**
     * Whether the s-group is a mixture-type s-group
     */
    public static boolean isMixForSgroup(Sgroup sgroup) {
        int t = sgroup.getType();
        return ArrayTools.foundInArray(mixtureTypes, t);
    }

    /**
     * Get the number of the component. For a sgroup other than an ordered component
     * s-group inside a mixture, or if the subscript is not a number, returns -1.
     *
     * @param sgroup sgroup whose number we would like to write
     * @return the index of the sgroup
     */
    public  static int getComponentNum(Sgroup sgroup) {
        // Only an ordered component inside a type 9 parent has a number; every other s-group falls
        // through to -1.
        if (sgroup.getType() == 13 && sgroup.isOrderedComponentSgroup()) {
            if (sgroup.getParentSgroup() != null && sgroup.getParentSgroup().getType() == 9) {
                String num = sgroup.getSubscript();
                // The first character of the subscript is dropped before parsing, so only the
                // digits after a one-character prefix count as the component number.
                num = num == null ? null : num.substring(1);
                int result = -1;
                try {
                    // A null subscript also ends here, because parsing null throws
                    // NumberFormatException and so yields -1.
                    result = Integer.parseInt(num);
                } catch (NumberFormatException nfe) {
                    // it might not be a number at all
                    return -1;
                }
                return result;
            }
        }
        return -1;
    }

    /**
     * Get all relevant types of the mixture s-groups
     * @param types relevant types will be added to the IntVector.
     * If it is null, a new IntVector object will be created
     */
    public static void getRelevantTypes(IntVector types) {
        // A null argument gets a fresh vector that is never returned, so the caller sees no
        // result; pass a vector to collect the types.
        types = (types == null) ? new IntVector() : types;
        for (int type : mixtureTypes) {
            types.add(type);
        }
    }

    /**
     * Whether the molecule has a component sgroup
     */
    public static boolean hasComponentSgroup(Molecule molecule) {
        int sgroups = molecule.getSgroupCount();
        for (int i = 0; i < sgroups; i++) {
            // Only type 13 counts here, not every mixture type.
            if (molecule.getSgroup(i).getType() == 13) {
                return true;
            }
        }
        return false;
    }

}
