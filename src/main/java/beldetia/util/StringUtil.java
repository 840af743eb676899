package beldetia.util;

import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * Parses a comma separated list of integers, e.g. "1,3,5".
     * @throws NumberFormatException on a bad number
     */
    public static int[] parseInts(String s) {
        // Empty fields are skipped: "1,,3" gives {1, 3} and "" an empty array; spaces around
        // numbers are trimmed.
        StringTokenizer st = new StringTokenizer(s, ",");
        int[] ret = new int[st.countTokens()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = Integer.parseInt(st.nextToken().trim());
        }
        return ret;
    }
}
