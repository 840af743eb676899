/*
 * Converts homology pseudo atoms into R atoms with member lists, reading user definitions from the
 * settings folder under user.home. The one-time setup points user.home at a temporary folder
 * before any conversion, writes a one-member definition for "x" and leaves "ghost" known by name
 * but without its file. The tests then check built-in groups, file-based groups, names with no
 * definition and a protecting group whose members depend on the neighbouring atom.
 */
package beldetia.enumeration.homology;

import static beldetia.Mols.mol;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.enumeration.ExpansionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Homology groups turned into R-groups from their definition files.
 */
public class HomologyConversionTest {

    /**
     * The settings folder: "x" defined by one member, and "ghost" named but its file gone.
     */
    @BeforeAll
    public static void settingsFolder() throws Exception {
        Path home = Files.createTempDirectory("home");
        // DotfileUtil resolves the settings folder from user.home, so this must be set before any
        // definition is looked up.
        System.setProperty("user.home", home.toString());
        Path dir = Files.createDirectories(home.resolve(".beldetia/homology/user_def_groups"));
        Files.writeString(dir.resolve("x.mrv"), "<cml><MDocument><MChemicalStruct>"
                + "<molecule><atomArray><atom id=\"a1\" elementType=\"R\" rgroupRef=\"1\"/></atomArray></molecule>"
                + "<Rgroup rgroupID=\"1\"><molecule><atomArray><atom id=\"a2\" elementType=\"F\" attachmentPoint=\"1\"/>"
                + "</atomArray></molecule></Rgroup></MChemicalStruct></MDocument></cml>");
        // The file exists while the name is checked, then is deleted, so converting "ghost" later
        // hits a missing file and throws IllegalArgumentException.
        Files.writeString(dir.resolve("ghost.mrv"), "");
        assertTrue(HomologyConstants.isConvertibleHomology("ghost"));
        Files.delete(dir.resolve("ghost.mrv"));
    }

    private static RgMolecule convert(Molecule m) {
        return (RgMolecule) new HomologyConversionUtil(m, true).getConvertedMol();
    }

    private static RgMolecule convertOnRing(String name) {
        return convert(mol("C C C C C C X:" + name, "0-1:4 1-2:4 2-3:4 3-4:4 4-5:4 5-0:4 0-6"));
    }

    @Test
    public void enumerationOnlyGroupBecomesAnRgroupOfOneAttachmentMembers() {
        RgMolecule rg = convertOnRing("alkyl");
        MolAtom r = rg.getAtom(6);
        // 115 is the same atom number Mols gives R tokens.
        assertEquals(115, r.getAtno());
        assertTrue(HomologyConstants.isHomologyRAtom(r) || r.getAliasstr().isEmpty());
        int index = rg.findRgroupIndex(r.getRgroup());
        // Alkyl becomes an R-group of 3 members, each with a single attachment point, and the atom
        // count stays 7 because only the pseudo atom is replaced.
        assertEquals(3, rg.getRgroupMemberCount(index));
        for (int j = 0; j < 3; j++) {
            assertEquals(1, ExpansionUtil.countAttachments(rg.getRgroupMember(index, j)));
        }
        assertEquals(7, rg.getAtomCount());
    }

    @Test
    public void convertibleGroupsComeFromUserDefinitions() {
        RgMolecule halogen = convertOnRing("halogen");
        // Halogen gives 4 members and the R atom's alias names the group and its R number.
        assertEquals(4, halogen.getRgroupMemberCount(0));
        assertEquals("halogen (R1)", halogen.getAtom(6).getAliasstr());
        RgMolecule x = convertOnRing("x");
        // The member count of "x" comes from its definition file, which holds one member.
        assertEquals(1, x.getRgroupMemberCount(0));

        RgMolecule unknown = convertOnRing("unknown");
        // An undefined name is left as a pseudo atom with no R-group added.
        assertEquals(117, unknown.getAtom(6).getAtno());
        assertEquals(0, unknown.getRgroupCount());
        assertThrows(IllegalArgumentException.class, () -> convertOnRing("ghost"));
        assertTrue(HomologyConstants.containsHomology(mol("C X:alkyl", "0-1")));
        assertFalse(HomologyConstants.containsHomology(mol("C X:foo", "0-1")));
    }

    @Test
    public void protectingGroupMatchesItsSurroundings() {
        // On a nitrogen the protecting group gets 2 members whose first has 4 atoms; on an oxygen
        // it also gets 2 but the first has 1 atom, so members depend on the attached atom.
        RgMolecule amine = convert(mol("C N X:protecting", "0-1 1-2"));
        assertEquals(2, amine.getRgroupMemberCount(0));
        assertEquals(4, amine.getRgroupMember(0, 0).getAtomCount());
        RgMolecule alcohol = convert(mol("C O X:protecting", "0-1 1-2"));
        assertEquals(2, alcohol.getRgroupMemberCount(0));
        assertEquals(1, alcohol.getRgroupMember(0, 0).getAtomCount());
        assertEquals("protecting", alcohol.getAtom(2).getAliasstr().split(" ")[0]);
    }
}
