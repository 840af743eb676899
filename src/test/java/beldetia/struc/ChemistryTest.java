/*
 * Exercises core structure classes directly through the mol and smarts helpers. It covers two
 * valence filters that must agree, bond-list enumeration, SMARTS output for molecules and
 * reactions, ring aromatization, 2D cleaning, and Substructure3DSearch with frozen matches and
 * generic groups.
 */
package beldetia.struc;

import static beldetia.Mols.mol;
import static beldetia.Mols.smarts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.enumeration.BondListEnumerator;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.util.MolFilter;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

/**
 * Valence check, SMARTS output, aromatization, 2D clean and substructure search.
 */
public class ChemistryTest {

    @Test
    public void valenceFiltersRejectOverbondedAtomsOnly() {
        // Both filters must give the same answer on each case. They reject a carbon with five
        // neighbours and a neutral oxygen with three, but accept a charged oxygen, and they do not
        // reject an R atom or an atom list carrying five neighbours.
        MolFilter[] filters = {new beldetia.util.ValenceFilter(), new beldetia.enumeration.ValenceFilter()};
        for (MolFilter f : filters) {
            assertTrue(f.accept(mol("C C O", "0-1 1-2")));
            assertFalse(f.accept(mol("C C C C C C", "0-1 0-2 0-3 0-4 0-5")));
            assertFalse(f.accept(mol("O C C C", "0-1 0-2 0-3")));
            assertTrue(f.accept(mol("O+ C C C", "0-1 0-2 0-3")));
            assertTrue(f.accept(mol("R1 C C C C C", "0-1 0-2 0-3 0-4 0-5")));
            assertTrue(f.accept(mol("L:C,N C C C C C", "0-1 0-2 0-3 0-4 0-5")));
        }
    }

    @Test
    public void bondListEnumeratorResultsAsSmarts() {
        // Bond type 5 enumerates to a single bond and then a double bond, after which the
        // enumerator is exhausted.
        BondListEnumerator en = new BondListEnumerator(mol("C C", "0-1:5"));
        assertEquals("CC\n", ((Molecule) en.nextElement()).toFormat("smarts"));
        assertEquals("C=C\n", ((Molecule) en.nextElement()).toFormat("smarts"));
        assertFalse(en.hasMoreElements());

        // The helper expects SMARTS without the trailing newline. Disconnected fragments are
        // joined by ".", rings get closure digits, and an R atom is written as "*".
        assertEquals("[C,N]C[N+]", smarts(mol("L:C,N C N+", "0-1 1-2")));
        assertEquals("CC.O", smarts(mol("C C O", "0-1")));
        assertEquals("C1CC1", smarts(mol("C C C", "0-1 1-2 2-0")));
        // Query bond types 0, 5, 6 and 7 are written as "~", "-,=", "-,:" and "=,:" respectively.
        assertEquals("C(~C)(-,=C)(-,:C)=,:C", smarts(mol("C C C C C", "0-1:0 0-2:5 0-3:6 0-4:7")));
        assertEquals("*C", smarts(mol("R1 C", "0-1")));
        assertThrows(IllegalArgumentException.class, () -> mol("C", "").toFormat("smiles"));
    }

    @Test
    public void reactionSmarts() {
        // The second argument of addComponent picks the role: 0 for reactants, 2 for agents and 1
        // for products, giving "C.O>N>CO".
        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(mol("C", ""), 0);
        rxn.addComponent(mol("O", ""), 0);
        rxn.addComponent(mol("N", ""), 2);
        rxn.addComponent(mol("C O", "0-1"), 1);
        assertEquals("C.O>N>CO\n", rxn.toFormat("smarts"));
    }

    @Test
    public void aromatizeRings() {
        // Aromatizing turns alternating ring bonds into type 4, which SMARTS writes as lower-case
        // atoms. The exocyclic methyl stays aliphatic, and the result still passes the valence
        // filter.
        Molecule benzene = mol("C C C C C C C", "0-1:2 1-2 2-3:2 3-4 4-5:2 5-0 0-6");
        benzene.aromatize();
        assertEquals("c1(ccccc1)C", smarts(benzene));
        assertTrue(new beldetia.util.ValenceFilter().accept(benzene));

        Molecule pyridine = mol("C C C C C N", "0-1:2 1-2 2-3:2 3-4 4-5:2 5-0");
        pyridine.aromatize();
        assertEquals("c1ccccn1", smarts(pyridine));

        // Bond 0 is the single N-C bond, yet it becomes type 4 because the whole five-membered
        // ring is aromatized.
        Molecule pyrrole = mol("N C C C C", "0-1 1-2:2 2-3 3-4:2 4-0");
        pyrrole.aromatize();
        assertEquals(4, pyrrole.getBond(0).getType());

        // Every bond of the fused rings, including the shared 4-5 bond, becomes aromatic.
        Molecule naphthalene = mol("C C C C C C C C C C",
                "0-1:2 1-2 2-3:2 3-4 4-5:2 5-0 4-6 6-7:2 7-8 8-9:2 9-5");
        naphthalene.aromatize();
        for (int i = 0; i < naphthalene.getBondCount(); i++) {
            assertEquals(4, naphthalene.getBond(i).getType());
        }
        assertTrue(new beldetia.util.ValenceFilter().accept(naphthalene));

        // A ring with only one double bond is left unchanged.
        Molecule cyclohexene = mol("C C C C C C", "0-1:2 1-2 2-3 3-4 4-5 5-0");
        cyclohexene.aromatize();
        assertEquals("C1=CCCCC1", smarts(cyclohexene));
    }

    @Test
    public void cleanGivesDistinctCoordinates() {
        Molecule m = mol("C C C O N", "0-1 1-2 2-3 3-4");
        m.clean(2, "t2000");
        Set points = new HashSet();
        for (int i = 0; i < m.getAtomCount(); i++) {
            // Coordinates rounded to 0.01 are collected in a set, so any two overlapping atoms
            // would shrink it below 5.
            points.add(Math.round(m.getAtom(i).getX() * 100) + "," + Math.round(m.getAtom(i).getY() * 100));
        }
        assertEquals(5, points.size());
        assertEquals(2, m.getDim());
    }

    @Test
    public void substructureSearch() {
        Molecule target = mol("C C O X:protecting", "0-1 1-2 2-3");
        Substructure3DSearch s = new Substructure3DSearch();
        s.setMolecules(mol("C O", "0-1"), target);
        assertTrue(s.findFirst());
        // The frozen match is indexed by query atom, and -1 leaves an atom free. Pinning the query
        // C to target atom 0, whose neighbour is C, fails, while pinning it to atom 1, which is
        // bonded to O, succeeds.
        s.setFrozenMatch(new int[] {0, -1});
        assertFalse(s.findFirst());
        s.setFrozenMatch(new int[] {1, -1});
        assertTrue(s.findFirst());
        // A double-bond query does not match the single C-O bond of the target.
        s.setMolecules(mol("C O", "0-1:2"), target);
        assertFalse(s.findFirst());

        // The frozen match is cleared before the generic-group checks. A generic X matches only a
        // target X with the same name, so "protecting" hits and "alkyl" misses.
        s.setFrozenMatch(null);
        s.setMolecules(mol("O X:protecting", "0-1"), target);
        assertTrue(s.findFirst());
        s.setMolecules(mol("O X:alkyl", "0-1"), target);
        assertFalse(s.findFirst());
    }
}
