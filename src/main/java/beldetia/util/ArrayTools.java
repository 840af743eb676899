package beldetia.util;

/**
 * Array helpers.
 */
public class ArrayTools {

    public static boolean foundInArray(int[] array, int value) {
        for (int v : array) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null element throws NullPointerException; a null value matches nothing.
     */
    public static boolean foundInArray(String[] array, String value) {
        for (String v : array) {
            if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the array (a new one of the given length when null) with the value.
     */
    public static int[] initArrayAndFill(int[] array, int length, int value) {
        if (array == null) {
            array = new int[length];
        }
        // A passed-in array must hold at least length elements; only the first length are filled
        // and the rest keep their values.
        java.util.Arrays.fill(array, 0, length, value);
        return array;
    }
}
