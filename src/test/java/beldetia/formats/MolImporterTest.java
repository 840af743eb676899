/*
 * Reads .mrv text through MolImporter and checks what each part of a record becomes in the model:
 * R-group queries with atom lists, reactions with agents, properties, link nodes, bond and charge
 * attributes, pseudo atoms, repeating-unit and multicenter Sgroups. read returns one structure per
 * MDocument record and null after the last, and malformed input must end in IOException.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.Mols;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reading .mrv documents.
 */
public class MolImporterTest {

    @Test
    public void readsAnRgroupQuery() throws IOException {
        // The example file is opened relative to the working folder, so tests must run from the
        // project root.
        MolImporter mi = new MolImporter(new FileInputStream("examples/rgroup-atomlist.mrv"));
        Molecule m = mi.read();
        // A second read past the only record returns null.
        assertNull(mi.read());
        mi.close();
        assertTrue(m instanceof RgMolecule);
        RgMolecule rg = (RgMolecule) m;
        assertEquals(3, rg.getAtomCount());
        // The list atom holds atomic numbers 6 and 7, carbon and nitrogen.
        assertArrayEquals(new int[] {6, 7}, rg.getAtom(0).getList());
        assertEquals(1, rg.getAtom(2).getRgroup());
        assertEquals(3, rg.getRgroupMemberCount(rg.findRgroupIndex(1)));
        // The third member of R1 is chlorine (17) with attachment point 1.
        assertEquals(17, rg.getRgroupMember(0, 2).getAtom(0).getAtno());
        assertEquals(1, rg.getRgroupMember(0, 2).getAtom(0).getAttach());
        // Coordinates are kept as read; 1.54 is compared with a tolerance.
        assertEquals(1.54, rg.getAtom(1).getX(), 1e-9);
    }

    @Test
    public void readsAReaction() throws IOException {
        Molecule m = Mols.mrv("<cml><MDocument><MChemicalStruct><reaction>"
                + "<reactantList><molecule><atomArray><atom id='a1' elementType='C'/></atomArray></molecule>"
                + "<molecule><atomArray><atom id='a1' elementType='O'/></atomArray></molecule></reactantList>"
                + "<agentList><molecule><atomArray><atom id='a1' elementType='N'/></atomArray></molecule></agentList>"
                + "<productList><molecule><atomArray><atom id='a1' elementType='C'/><atom id='a2' elementType='O'/>"
                + "</atomArray><bondArray><bond atomRefs2='a1 a2' order='2'/></bondArray></molecule></productList>"
                + "</reaction></MChemicalStruct></MDocument></cml>");
        RxnMolecule rxn = (RxnMolecule) m;
        assertEquals(2, rxn.getReactantCount());
        assertEquals(1, rxn.getAgentCount());
        assertEquals(1, rxn.getProductCount());
        // The union holds every atom of all components: 2 reactants, 1 agent and 2 product atoms
        // make 5.
        assertEquals(5, rxn.getGraphUnion().getAtomCount());
        assertEquals("C.O>N>C=O", Mols.smarts(rxn));
    }

    @Test
    public void readsSeveralRecordsWithSgroupsAndLinkNodes() throws IOException {
        String first = "<MDocument><MChemicalStruct><molecule><propertyList><property title='id'><scalar>first</scalar>"
                + "</property></propertyList><atomArray><atom id='a1' elementType='O'/>"
                + "<atom id='a2' elementType='C' mrvLinkNodeRep='1-3' mrvLinkNodeOut='a3,a1'/>"
                + "<atom id='a3' elementType='N' formalCharge='1'/><atom id='a4' elementType='S' x2='1' y2='2'/>"
                + "<atom id='a5' elementType='C' mrvPseudo='alkyl'/></atomArray><bondArray>"
                + "<bond atomRefs2='a1 a2' order='1'/><bond atomRefs2='a2 a3' queryType='SD'/>"
                + "<bond atomRefs2='a3 a4' order='A'/><bond atomRefs2='a2 a5' order='1'/></bondArray>"
                + "<molecule role='SruSgroup' atomRefs='a3 a4' title='1-3' connect='hh'/></molecule>"
                + "</MChemicalStruct></MDocument>";
        String second = "<MDocument><MChemicalStruct><molecule><atomArray><atom id='a1' elementType='C'/>"
                + "<atom id='a2' elementType='C'/><atom id='a3' elementType='*'/><atom id='a4' elementType='O'/>"
                + "</atomArray><bondArray><bond atomRefs2='a1 a2' order='1'/><bond atomRefs2='a3 a4' order='1'/>"
                + "</bondArray><molecule role='MulticenterSgroup' atomRefs='a1 a2' center='a3'/></molecule>"
                + "</MChemicalStruct></MDocument>";
        // Two MDocument records sit in one cml root; each read returns the next and a third
        // returns null.
        MolImporter mi = new MolImporter(new ByteArrayInputStream(("<cml>" + first + second + "</cml>").getBytes()));
        Molecule m1 = mi.read();
        Molecule m2 = mi.read();
        assertNull(mi.read());
        assertEquals("first", m1.getProperty("id"));
        MolAtom link = m1.getAtom(1);
        assertTrue(link.isLinkNode());
        assertEquals(3, link.getMaxRepetitions());
        // mrvLinkNodeOut 'a3,a1' keeps its order: the first outer atom is a3 (index 2) and the
        // second a1 (index 0).
        assertEquals(m1.getAtom(2), link.getLigand(link.getLinkNodeOuterAtom(0)));
        assertEquals(m1.getAtom(0), link.getLigand(link.getLinkNodeOuterAtom(1)));
        // queryType SD is read as bond type 5 and order A as type 4, the types Mols writes as ":5"
        // and ":4".
        assertEquals(5, m1.getBond(1).getType());
        assertEquals(4, m1.getBond(2).getType());
        assertEquals(1, m1.getAtom(2).getCharge());
        assertEquals("alkyl", m1.getAtom(4).getAliasstr());
        // mrvPseudo sets both the alias and the pseudo flag on the atom.
        assertTrue(m1.getAtom(4).isPseudo());
        RepeatingUnitSgroup ru = (RepeatingUnitSgroup) m1.getSgroup(0);
        assertEquals("1-3", ru.getSubscript());
        // connect='hh' is read as connectivity 1, the value whose chaining joins like atoms in
        // ExpansionUtilTest.
        assertEquals(1, ru.getConnectivity());
        // The unit holds a3 and a4; only the a2–a3 bond has one end inside, so one bond crosses.
        assertEquals(1, ru.findCrossingBonds().length);
        MulticenterSgroup mc = (MulticenterSgroup) m2.getSgroup(0);
        // The '*' center is read as atom number 118, the number Mols gives the "*" token.
        assertEquals(118, mc.getCentralAtom().getAtno());
        assertEquals(2, mc.getAtomCount());
    }

    @Test
    public void rejectsAMalformedDocument() {
        // A document cut short and an unknown element symbol both fail with IOException rather
        // than giving a partial structure.
        assertThrows(IOException.class, () -> Mols.mrv("<cml><MDocument><MChemicalStruct>"));
        assertThrows(IOException.class, () -> Mols.mrv("<cml><MDocument><MChemicalStruct><molecule><atomArray>"
                + "<atom id='a1' elementType='Xx'/></atomArray></molecule></MChemicalStruct></MDocument></cml>"));
    }
}
