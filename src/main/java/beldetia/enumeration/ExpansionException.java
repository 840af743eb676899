package beldetia.enumeration;

/**
 * Thrown when the expansions of a Markush structure cannot be counted.
 */
public class ExpansionException extends Exception {

    public ExpansionException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, such as a failed homology conversion.
     */
    public ExpansionException(String message, Throwable cause) {
        super(message, cause);
    }
}
