/*
 * Runs the Markush enumeration plug-in from the command line on every structure in a file.
 * Arguments after the file name become parameters that are applied to each run. For each
 * structure, a fresh plug-in and display are made, the display is wired to the plug-in, parameters
 * are set before the molecule, and run() comes before any result is read.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Example start doing the host program's part: reads a structure file, hands the
 * <code>key=value</code> arguments to the plug-in, runs it on each structure and
 * prints the display's title, each result and the remark.
 * <p>
 * Usage: <code>MarkushEnumerationExample file.mrv [key=value ...]</code>
 */
public class MarkushEnumerationExample {

    public static void main(String[] args) throws Exception {
        // With no file argument, it prints the usage line and exits with status 2.
        if (args.length == 0) {
            System.err.println("Usage: MarkushEnumerationExample file.mrv [key=value ...]");
            System.exit(2);
        }
        Properties params = new Properties();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // The split is at the first '='; an argument without one is stored whole, as the value
            // under an empty key.
            params.setProperty(args[i].substring(0, Math.max(eq, 0)), args[i].substring(eq + 1));
        }
        MolImporter importer = new MolImporter(new FileInputStream(args[0]));
        try {
            Molecule mol;
            while ((mol = importer.read()) != null) {
                // New objects for each structure keep one run's state out of the next.
                MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();
                MarkushEnumerationPluginDisplay display = new MarkushEnumerationPluginDisplay();
                display.setPlugin(plugin);
                try {
                    plugin.setParameters(params);
                    plugin.setMolecule(mol);
                    plugin.run();
                    System.out.println(display.getTitle());
                    Object[] types = plugin.getResultTypes();
                    for (int i = 0; i < types.length; i++) {
                        Object result = plugin.getResult(types[i], 0);
                        System.out.print(plugin.getTypeString(types[i]) + ": ");
                        String text = plugin.getResultAsString(types[i], 0, result);
                        // Multi-line result text is started on its own line and trimmed.
                        System.out.println(text.endsWith("\n") ? "\n" + text.trim() : text);
                    }
                    if (plugin.getRemark() != null) {
                        System.out.println("Remark: " + plugin.getRemark());
                    }
                } catch (Exception e) {
                    System.out.println("Error: " + e.getMessage());
                }
            }
        } finally {
            // The file stream is closed even when reading throws.
            importer.close();
        }
    }
}
