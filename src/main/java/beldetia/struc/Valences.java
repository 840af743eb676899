package beldetia.struc;

/**
 * The usual valences of the elements, and the bond order sum of an atom.
 */
class Valences {
    /**
     * Indexed by atomic number. Elements set on one line share one array, so the arrays must not
     * be changed. Unlisted numbers give null.
     */
    private static final int[][] NEUTRAL = new int[120][];

    static {
        NEUTRAL[1] = new int[] {1};
        NEUTRAL[3] = NEUTRAL[11] = NEUTRAL[19] = new int[] {1};
        NEUTRAL[12] = NEUTRAL[20] = new int[] {2};
        NEUTRAL[5] = NEUTRAL[13] = new int[] {3};
        NEUTRAL[6] = NEUTRAL[14] = new int[] {4};
        NEUTRAL[7] = new int[] {3};
        NEUTRAL[15] = NEUTRAL[33] = new int[] {3, 5};
        NEUTRAL[8] = new int[] {2};
        NEUTRAL[16] = NEUTRAL[34] = new int[] {2, 4, 6};
        NEUTRAL[9] = new int[] {1};
        NEUTRAL[17] = NEUTRAL[35] = NEUTRAL[53] = new int[] {1, 3, 5, 7};
    }

    /**
     * Returns the allowed valences of the element with the given charge,
     * null if the element is not checked.
     */
    static int[] of(int atno, int charge) {
        if (atno < 0 || atno >= NEUTRAL.length || NEUTRAL[atno] == null) {
            return null;
        }
        int[] base = NEUTRAL[atno];
        // Only groups 13 to 17 are told apart; every other listed element takes the last rule.
        int group = (atno == 5 || atno == 13) ? 13 : (atno == 6 || atno == 14) ? 14
                : (atno == 7 || atno == 15 || atno == 33) ? 15 : (atno == 8 || atno == 16 || atno == 34) ? 16
                : (atno == 9 || atno == 17 || atno == 35 || atno == 53) ? 17 : 1;
        int[] ret = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            int v = base[i];
            // In group 15, base 3 with charge +1 gives 4. In group 14, base 4 with charge -1 gives
            // 3. Results below zero become 0.
            if (group >= 15) {
                v += charge;
            } else if (group == 13) {
                v -= charge;
            } else {
                v -= Math.abs(charge);
            }
            ret[i] = Math.max(v, 0);
        }
        return ret;
    }

    /**
     * Sum of the bond orders of the atom: aromatic bonds give one each and
     * one more for the ring's double bond when there are two or more.
     */
    static int bondOrderSum(MolAtom atom) {
        int sum = 0;
        int arom = 0;
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            int type = atom.getBond(i).getType();
            if (type == 4) {
                arom++;
            } else if (type == 2 || type == 3) {
                sum += type;
            } else if (type != 9) {
                sum += 1;
            }
        }
        // Aromatic bonds count this way: one gives 2, two give 3, three give 4. Type 9 bonds add
        // nothing.
        return sum + ((arom == 0) ? 0 : (arom == 1) ? 2 : arom + 1);
    }
}
