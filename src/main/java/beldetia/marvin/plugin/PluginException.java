/*
 * Checked exception that calculator plug-ins throw, made from a message or from a cause.
 */
package beldetia.marvin.plugin;

/**
 * Thrown by calculator plug-ins.
 */
public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
