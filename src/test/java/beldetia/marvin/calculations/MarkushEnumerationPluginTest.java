/*
 * Drives the Markush enumeration plug-in the same way the example start does: key=value pairs
 * become Properties, then a molecule is set, the plug-in runs, and results are read back. Results
 * come through getResult, getResultAsString, the result molecule, the result source and the
 * display title. Most tests load the R-group/atom-list example file, whose library size is
 * asserted as 6. The shared helpers fix the call order, so each test only varies the molecule and
 * the parameter pairs.
 */
package beldetia.marvin.calculations;

import static beldetia.Mols.mol;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Properties;

/**
 * The plug-in as the example start joins it: parameters, molecule, run, results.
 */
public class MarkushEnumerationPluginTest {

    /**
     * Each call opens a new stream and imports a new molecule, so no test sees changes made by
     * another.
     */
    private static Molecule example() throws Exception {
        return new MolImporter(new FileInputStream("examples/rgroup-atomlist.mrv")).read();
    }

    /**
     * Each pair is split at its first '=', so "atoms=1,3" gives key "atoms" and value "1,3". A
     * pair without '=' makes indexOf return -1, and substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    private static Properties params(String... pairs) {
        Properties p = new Properties();
        for (String pair : pairs) {
            p.setProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return p;
    }

    /**
     * Keeps the order parameters, molecule, run, and returns the plug-in so callers can read its
     * results afterwards.
     */
    private static MarkushEnumerationPlugin run(Molecule mol, String... pairs) throws Exception {
        MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();
        plugin.setParameters(params(pairs));
        plugin.setMolecule(mol);
        plugin.run();
        return plugin;
    }

    /**
     * The title is taken from a display bound to the finished plug-in, and it reflects the
     * parameters of that run.
     */
    private static String title(MarkushEnumerationPlugin plugin) {
        MarkushEnumerationPluginDisplay display = new MarkushEnumerationPluginDisplay();
        display.setPlugin(plugin);
        return display.getTitle();
    }

    /**
     * Validation happens inside setParameters itself, before any molecule is set. A valid list is
     * accepted, while "atoms=0", a non-numeric atom and "weight" in the type list are each
     * rejected.
     */
    @Test
    public void parametersAreChecked() throws PluginException {
        MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();
        plugin.setParameters(params("atoms=1,3"));
        assertThrows(PluginException.class, () -> plugin.setParameters(params("atoms=0")));
        assertThrows(PluginException.class, () -> plugin.setParameters(params("atoms=x")));
        assertThrows(PluginException.class, () -> plugin.setParameters(params("type=structures,weight")));
    }

    @Test
    public void librarySizeOfAnRgroupQueryWithAnAtomList() throws Exception {
        // The Java type of the count result depends on mode: a Long by default, a BigInteger with
        // mode=large, and an int with mode=magnitude.
        MarkushEnumerationPlugin exact = run(example(), "calctype=countonly");
        assertEquals(6L, exact.getResult("count", 0));
        assertEquals(6L, run(example(), "type=structures,allcount").getResult("allcount", 0));
        assertEquals("6", exact.getResultAsString("count", 0, exact.getResult("count", 0)));
        assertEquals("6", exact.getResultMolecule().getProperty("Markush library size"));
        assertEquals("Markush Enumeration Plugin", title(exact));
        assertEquals(BigInteger.valueOf(6), run(example(), "calctype=countonly", "mode=large").getResult("count", 0));
        assertEquals(1, run(example(), "calctype=countonly", "mode=magnitude").getResult("count", 0));

        // With the valence check on, the title says "max." because filtering may still drop some
        // of the 6. With valencecheck=false the count is exact.
        assertEquals("Markush Enumeration Plugin: max. 6 out of 6 structures", title(run(example(), "type=structures")));
        assertEquals("Markush Enumeration Plugin: 6 out of 6 structures",
                title(run(example(), "type=structures", "valencecheck=false")));
        // Limiting enumeration to atom 1 gives 2 structures. Index 9 is rejected somewhere in the
        // helper's set-and-run sequence.
        assertEquals(2, run(example(), "calctype=countonly", "atoms=1").getStructureCount());
        assertThrows(PluginException.class, () -> run(example(), "atoms=9"));

        // A generic alkyl group makes the size approximate ("~ 1") unless enumhomology=true, which
        // enumerates it and counts 3.
        Molecule alkyl = mol("C C X:alkyl", "0-1 1-2");
        assertEquals("~ 1", run(alkyl, "calctype=countonly").getResultMolecule().getProperty("Markush library size"));
        assertEquals(3L, run(alkyl, "calctype=countonly", "enumhomology=true").getResult("count", 0));
    }

    @Test
    public void structuresOfAMarkushQueryStopAtTheLicenceCheck() throws Exception {
        // Enumerating actual structures of a Markush query goes through a licence check, which
        // refuses here, so reading "structures" throws SecurityException.
        MarkushEnumerationPlugin plugin = run(example());
        assertThrows(SecurityException.class, () -> plugin.getResult("structures", 0));
    }

    @Test
    public void structuresOfAPlainMolecule() throws Exception {
        // In the mol helper, atoms are space-separated symbols and bonds are "i-j" with an
        // optional ":type"; type 2 is written as "=" in the SMARTS below.
        Molecule ring = mol("C C C C C C O", "0-1:2 1-2 2-3:2 3-4 4-5:2 5-0 0-6");
        MarkushEnumerationPlugin plugin = run(ring);
        // A molecule with no Markush features yields exactly one structure, gets past the licence
        // check and leaves no remark.
        Molecule[] structures = (Molecule[]) plugin.getResult("structures", 0);
        assertEquals(1, structures.length);
        assertEquals("C1(=CC=CC=C1)O\n", plugin.getResultAsString("structures", 0, structures));
        assertEquals("c1(ccccc1)O\n", plugin.getAromatizedStructures()[0].toFormat("smarts"));
        assertNull(plugin.getRemark());

        // The result source hands out one document and then null, and labels it "Structure 1".
        // Running with code=true produces a different label.
        PluginMDocSource source = run(ring).getResultSource();
        MDocument doc = source.nextDoc();
        assertEquals("C1(=CC=CC=C1)O\n", ((Molecule) doc.getMainMoleculeGraph()).toFormat("smarts"));
        assertNull(source.nextDoc());
        assertEquals("Structure 1", source.getDocLabel(1, doc));
        MarkushEnumerationPlugin coded = run(ring, "code=true");
        PluginMDocSource codedSource = coded.getResultSource();
        assertNotEquals(source.getDocLabel(1, doc), codedSource.getDocLabel(1, codedSource.nextDoc()));

        // The limited source feeds the display. By default atoms 0 and 1 of the shown structure
        // get distinct x coordinates, while coloring=all leaves them equal.
        MarkushEnumerationPluginDisplay display = new MarkushEnumerationPluginDisplay();
        display.setPlugin(run(ring));
        Molecule shown = (Molecule) display.getLimitedResultSource().nextDoc().getMainMoleculeGraph();
        assertNotEquals(shown.getAtom(0).getX(), shown.getAtom(1).getX());
        display.setPlugin(run(ring, "coloring=all"));
        shown = (Molecule) display.getLimitedResultSource().nextDoc().getMainMoleculeGraph();
        assertEquals(shown.getAtom(0).getX(), shown.getAtom(1).getX());

        // Random mode returns num structures even though this molecule's library holds only one,
        // and the title reports the random count.
        MarkushEnumerationPlugin random = run(ring, "calctype=random", "num=3");
        assertEquals(3, ((Molecule[]) random.getResult("structures", 0)).length);
        assertEquals("Markush Enumeration Plugin: 3 random structures", title(random));
    }

    @Test
    public void valenceErrorsAreFilteredOut() throws Exception {
        // The central carbon has five neighbours. The default valence check drops it, leaving an
        // empty string and no aromatized structures, while valencecheck=false keeps it.
        Molecule bad = mol("C C C C C C", "0-1 0-2 0-3 0-4 0-5");
        MarkushEnumerationPlugin plugin = run(bad);
        assertEquals("", plugin.getResultAsString("structures", 0, plugin.getResult("structures", 0)));
        assertEquals(0, plugin.getAromatizedStructures().length);
        MarkushEnumerationPlugin unchecked = run(bad, "valencecheck=false");
        assertEquals("C(C)(C)(C)(C)C\n", unchecked.getResultAsString("structures", 0, unchecked.getResult("structures", 0)));
    }

    @Test
    public void exampleStartPrintsTheLibrarySize() throws Exception {
        // System.out is swapped for a buffer and restored in finally, so later tests print
        // normally even if main throws. Removing "\r" lets the checks pass with either line
        // ending.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            MarkushEnumerationExample.main(new String[] {"examples/rgroup-atomlist.mrv", "calctype=countonly"});
            MarkushEnumerationExample.main(new String[] {"examples/rgroup-atomlist.mrv"});
        } finally {
            System.setOut(out);
        }
        String text = buf.toString().replace("\r", "");
        assertTrue(text.startsWith("Markush Enumeration Plugin\nMarkush library size: 6\n"), text);
        // The second run ends with the licence refusal printed as an error line, so main reports
        // the SecurityException as text instead of letting it escape.
        assertTrue(text.endsWith("max. 6 out of 6 structures\nError: No licence for Markush Enumeration Plugin\n"), text);
    }
}
