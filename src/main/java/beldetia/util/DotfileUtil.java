package beldetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files of the user's settings folder, <code>~/.beldetia/</code>.
 */
public class DotfileUtil {

    /**
     * Returns the file of the given path in the settings folder.
     */
    public static File getDotFile(String path) {
        // user.home is read on every call, so setting the property redirects later lookups; the
        // file need not exist.
        return new File(new File(System.getProperty("user.home"), ".beldetia"), path);
    }

    /**
     * Opens the file of the given path in the settings folder.
     * @throws IOException if it is missing
     */
    public static InputStream open(String path) throws IOException {
        // The caller closes the stream.
        return new FileInputStream(getDotFile(path));
    }
}
