/*
 * Exercises the structure edits that enumeration relies on: inserting an R-group member, copying a
 * link node into a ring or chain, chaining repeating units, pruning unreachable R-group
 * definitions and marking the path between attachment points. The static builders linkNode, unit
 * and multicenter are shared with ExpansionCounterTest, so changing them changes the expected
 * counts there. The last test walks MultiBondEnumerator and checks that random mode on a molecule
 * lacking the feature yields nothing.
 */
package beldetia.enumeration;

import static beldetia.Mols.mol;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.ShortestPath;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The molecule model as ExpansionUtil and the enumerators use it.
 */
public class ExpansionUtilTest {

    @Test
    public void insertRgroupMemberJoinsAttachmentPointsToTheOuterAtoms() {
        Molecule target = mol("C R1 C", "0-1 1-2");
        Molecule member = mol("N@1 O@2", "0-1");
        MolAtom c0 = target.getAtom(0);
        MolAtom c2 = target.getAtom(2);
        // R1 sits between two carbons; the member's N@1 is bonded to the first outer carbon and
        // O@2 to the second, so three atoms lose R1 and gain two (4) and the two outer bonds plus
        // the member bond make 3.
        ExpansionUtil.insertRgroupMember(target, target.getAtom(1), member, false, "k");
        assertEquals(4, target.getAtomCount());
        assertEquals(3, target.getBondCount());
        // Atomic number 7 is nitrogen, 8 oxygen.
        assertEquals(7, c0.getLigand(0).getAtno());
        assertEquals(8, c2.getLigand(0).getAtno());
        // The inserted atom belongs to the target molecule, not to the member.
        assertSame(target, c0.getLigand(0).getParent());

        Molecule single = mol("C R1 C", "0-1 1-2");
        // A member with only attachment point 1 takes both outer bonds on its one atom, so the
        // oxygen ends with 2 bonds.
        ExpansionUtil.insertRgroupMember(single, single.getAtom(1), mol("O@1", ""), false, "k");
        MolAtom o = single.getAtom(2);
        assertEquals(8, o.getAtno());
        assertEquals(2, o.getBondCount());

        Molecule bad = mol("C R1 C", "0-1 1-2");
        // A member without attachment points is refused.
        assertThrows(IllegalArgumentException.class,
                () -> ExpansionUtil.insertRgroupMember(bad, bad.getAtom(1), mol("N O", "0-1"), false, "k"));
    }

    @Test
    public void insertLinkPartEnlargesTheRing() {
        Molecule ring = linkNode(mol("C C C C C C", "0-1 1-2 2-3 3-4 4-5 5-0"), 0);
        // Three copies of a link node in a six-ring add two atoms: 8 atoms and 8 bonds, each atom
        // with 2 bonds and no link-node flag left, still one ring fragment.
        ExpansionUtil.insertLinkPart(ring, ring.getAtom(0), 3);
        assertEquals(8, ring.getAtomCount());
        assertEquals(8, ring.getBondCount());
        for (int i = 0; i < ring.getAtomCount(); i++) {
            assertEquals(2, ring.getAtom(i).getBondCount());
            assertFalse(ring.getAtom(i).isLinkNode());
        }
        assertEquals(1, countFragments(ring));
    }

    @Test
    public void insertLinkPartOrdersTheLigandsOfEveryRatomCopy() {
        Molecule m = linkNode(mol("C C R1", "0-2 2-1"), 2);
        MolAtom link = m.getAtom(2);
        // Two repetitions add one copy at index 3; the original link node keeps atom 0 as its
        // first outer atom, and the copy's first outer atom is the original.
        ExpansionUtil.insertLinkPart(m, link, 2);
        assertSame(m.getAtom(0), ExpansionUtil.getOuterAtoms(m, link)[0]);
        assertSame(link, ExpansionUtil.getOuterAtoms(m, m.getAtom(3))[0]);
    }

    /**
     * Makes the atom of the given index a link node (1-3) whose outer bonds are its first two.
     */
    static Molecule linkNode(Molecule m, int index) {
        MolAtom link = m.getAtom(index);
        link.setMaxRepetitions(3);
        // Outer atoms are given as ligand positions 0 and 1, so the first two bonds of the atom
        // are the ones that get redirected to copies.
        link.setLinkNodeOuterAtom(0, 0);
        link.setLinkNodeOuterAtom(1, 1);
        return m;
    }

    private static int countFragments(Molecule m) {
        // Fragment ids are read as counting from 0, so the count is the largest id plus one; with
        // no atoms it is 0.
        int max = -1;
        for (int id : m.getFragIds()) {
            max = Math.max(max, id);
        }
        return max + 1;
    }

    /**
     * A chain of four atoms whose middle two are a repeating unit "1-3".
     */
    static Molecule unit(String atoms, int connectivity) {
        // Atoms 1 and 2 form the unit and the bonds to atoms 0 and 3 cross its border.
        Molecule m = mol(atoms, "0-1 1-2 2-3");
        RepeatingUnitSgroup ru = new RepeatingUnitSgroup();
        ru.add(m.getAtom(1));
        ru.add(m.getAtom(2));
        ru.setSubscript("1-3");
        ru.setConnectivity(connectivity);
        m.addSgroup(ru);
        return m;
    }

    /**
     * Matches the bond in either direction.
     */
    private static boolean hasBond(Molecule m, int atno1, int atno2) {
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            if (b.getAtom1().getAtno() == atno1 && b.getAtom2().getAtno() == atno2
                    || b.getAtom1().getAtno() == atno2 && b.getAtom2().getAtno() == atno1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void insertRepeatingPartChainsTheUnits() {
        Molecule ht = unit("O C N S", 0);
        // Connectivity 0 with 3 repetitions adds two copies of the two-atom unit: 4 + 4 = 8 atoms,
        // 7 bonds in one chain, and the Sgroup is removed.
        ExpansionUtil.insertRepeatingPart(ht, (RepeatingUnitSgroup) ht.getSgroup(0), 3);
        assertEquals(8, ht.getAtomCount());
        assertEquals(7, ht.getBondCount());
        assertEquals(1, countFragments(ht));
        assertEquals(0, ht.getSgroupCount());
        // With connectivity 0 each copy joins N to C, so no N–N or C–C bond appears.
        assertFalse(hasBond(ht, 7, 7));
        assertFalse(hasBond(ht, 6, 6));

        Molecule hh = unit("O C N S", 1);
        ExpansionUtil.insertRepeatingPart(hh, (RepeatingUnitSgroup) hh.getSgroup(0), 3);
        assertEquals(8, hh.getAtomCount());
        assertEquals(1, countFragments(hh));
        // With connectivity 1 the copies join like atoms, giving N–N and C–C bonds.
        assertTrue(hasBond(hh, 7, 7));
        assertTrue(hasBond(hh, 6, 6));
    }

    @Test
    public void fixRgroupDefsDropsUnreachableDefinitions() {
        RgMolecule rg = ExpansionCounterTest.nestedRgroups();
        // R3 is not referenced from the root or any member, so pruning leaves R1 and R2 and the 2
        // root atoms.
        rg.addRgroup(3, mol("N@1", ""));
        Molecule fixed = ExpansionUtil.fixRgroupDefs(rg);
        assertTrue(fixed instanceof RgMolecule);
        RgMolecule f = (RgMolecule) fixed;
        assertEquals(2, f.getRgroupCount());
        assertEquals(-1, f.findRgroupIndex(3));
        assertEquals(2, f.getAtomCount());

        RgMolecule none = new RgMolecule();
        Molecule root = mol("C C", "0-1");
        none.setRoot(root);
        none.addRgroup(1, mol("O@1", ""));
        // When the root has no R atom at all, the result is a plain Molecule rather than an
        // RgMolecule.
        Molecule plain = ExpansionUtil.fixRgroupDefs(none);
        assertFalse(plain instanceof RgMolecule);
        assertEquals(2, plain.getAtomCount());
    }

    @Test
    public void markShortestPathMarksTheAtomsBetweenAttachmentPoints() {
        // Attachments at atoms 0 and 3 with an O branch on atom 1: the path 0-1-2-3 gets property
        // p = 1, while the O reads -1.
        Molecule chain = mol("C@1 C C C@2 O", "0-1 1-2 2-3 1-4");
        assertTrue(new RgroupPathMarker().markShortestPath(chain, "p"));
        for (int i = 0; i < 4; i++) {
            assertEquals(1, chain.getAtom(i).getQPropAsInt("p"));
        }
        assertEquals(-1, chain.getAtom(4).getQPropAsInt("p"));
        // A molecule with only attachment 1 or only attachment 2 has no path to mark and returns
        // false.
        assertFalse(new RgroupPathMarker().markShortestPath(mol("C@1 C", "0-1"), "p"));
        assertFalse(new RgroupPathMarker().markShortestPath(mol("C C@2", "0-1"), "p"));

        // Reusing one ShortestPath on a smaller molecule after setNNodes(2) still gives distance 2
        // between the ends of the three-atom chain.
        ShortestPath sp = new ShortestPath();
        sp.calculate(mol("C C C C", "0-1 1-2 2-3"));
        sp.setNNodes(2);
        sp.calculate(mol("C C C", "0-1 1-2"));
        assertEquals(2, sp.minDist(0, 2));
    }

    /**
     * A ring with a multicenter bond from an oxygen over three ring positions.
     */
    static Molecule multicenter() {
        // Atom 6 is the multicenter atom bonded to O at index 7; the Sgroup spans ring atoms 0, 1
        // and 2.
        Molecule m = mol("C C C C C C * O", "0-1 1-2 2-3 3-4 4-5 5-0 6-7");
        MulticenterSgroup mc = new MulticenterSgroup();
        mc.setCentralAtom(m.getAtom(6));
        for (int i = 0; i < 3; i++) {
            mc.add(m.getAtom(i));
        }
        m.addSgroup(mc);
        return m;
    }

    @Test
    public void multiBondEnumeratorMovesTheBondToEachPosition() {
        MultiBondEnumerator en = new MultiBondEnumerator(multicenter());
        List ligands = new ArrayList();
        while (en.hasMoreElements()) {
            // Each structure drops the multicenter atom and its Sgroup, leaving 7 atoms with the O
            // at index 6 and one bond.
            Molecule m = (Molecule) en.nextElement();
            assertEquals(7, m.getAtomCount());
            assertEquals(0, m.getSgroupCount());
            MolAtom o = m.getAtom(6);
            assertEquals(8, o.getAtno());
            assertEquals(1, o.getBondCount());
            ligands.add(Integer.valueOf(m.indexOf(o.getLigand(0))));
        }
        // The O is placed on ring positions 0, 1 and 2 in that order, and after the third
        // nextElement returns null.
        assertEquals(List.of(0, 1, 2), ligands);
        assertNull(en.nextElement());
        assertNotNull(ExpansionUtil.getMulticenterSgroups(multicenter()));

        // random mode on a molecule without the feature gives nothing
        MolEnumerator[] none = {new MultiBondEnumerator(), new LinkAtomEnumerator(), new RgroupEnumerator(),
            new AtomListEnumerator(), new BondListEnumerator()};
        for (int i = 0; i < none.length; i++) {
            none[i].setMol(mol("C C", "0-1"));
            none[i].setRandom(true);
            assertNull(none[i].nextElement());
        }
    }
}
