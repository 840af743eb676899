/*
 * Checks that ExpansionCounter's count matches the number of structures the enumerator chain
 * actually yields, for each Markush feature, for homology groups, reactions, given atom subsets
 * and counts too large for a long. The recursive enumerate helper expands every yielded structure
 * again until no enumerator is left, so nested features multiply. The last test checks which
 * enumerator class EnumeratorFactory picks for plain, reaction and Markush input.
 */
package beldetia.enumeration;

import static beldetia.Mols.mol;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * The counter counts what the feature enumerators yield; the factory creates and chains them.
 */
public class ExpansionCounterTest {

    /**
     * Counts the structures of the feature enumerator chain, as CombinationEnumerator
     * walks it behind its licence check.
     */
    private static int enumerate(Molecule mol) {
        MolEnumerator en = new EnumeratorFactory().getFirstEnumeratorClone(mol, new ArrayList(), 6201, "");
        // A null enumerator means the molecule has no feature left to expand, so it counts as
        // exactly one structure.
        if (en == null) {
            return 1;
        }
        int n = 0;
        while (en.hasMoreElements()) {
            // Each yielded structure may still hold features, for example R2 inside an R1 member,
            // so it is expanded again and its count added.
            n += enumerate((Molecule) en.nextElement());
        }
        return n;
    }

    private static long count(Molecule mol, int[] atoms, boolean homology) throws ExpansionException {
        ExpansionCounter c = new ExpansionCounter();
        c.setEnumHomology(homology);
        c.setMolecule(mol, atoms);
        return c.countExpansions();
    }

    /**
     * The counter and the real enumeration must agree, so any change to either side shows up here.
     */
    private static void assertCountIsEnumerated(long expected, Molecule mol) throws ExpansionException {
        assertEquals(expected, count(mol, null, false));
        assertEquals(expected, enumerate(mol));
    }

    /**
     * Root C–R1, R1 is O or C–R2, R2 is F, Cl or Br: the O member gives 1 and the C–R2 member
     * gives 3, so 1 + 3 = 4 structures.
     */
    static RgMolecule nestedRgroups() {
        RgMolecule rg = new RgMolecule();
        rg.setRoot(mol("C R1", "0-1"));
        rg.addRgroup(1, mol("O@1", ""));
        rg.addRgroup(1, mol("C@1 R2", "0-1"));
        rg.addRgroup(2, mol("F@1", ""));
        rg.addRgroup(2, mol("Cl@1", ""));
        rg.addRgroup(2, mol("Br@1", ""));
        return rg;
    }

    private static Molecule ringWith(String pseudo) {
        // Six ring carbons joined by type-4 bonds, with the pseudo atom bonded to ring atom 0.
        return mol("C C C C C C X:" + pseudo, "0-1:4 1-2:4 2-3:4 3-4:4 4-5:4 5-0:4 0-6");
    }

    @Test
    public void countEqualsTheEnumeratedStructuresOfEachFeature() throws ExpansionException {
        assertCountIsEnumerated(4, nestedRgroups());
        // Independent lists multiply: 3 choices times 2 choices gives 6.
        assertCountIsEnumerated(6, mol("L:C,N,O C L:C,N", "0-1 1-2"));
        assertCountIsEnumerated(3, mol("C C", "0-1:0"));
        // The link node repeats 1 to 3 times and each copy carries its own two-way list atom, so 2
        // + 4 + 8 = 14.
        assertCountIsEnumerated(14, ExpansionUtilTest.linkNode(mol("C L:C,N C", "0-1 1-2"), 1));
        // The unit holding the list atom repeats 1 to 3 times, each repetition choosing C or N: 2
        // + 4 + 8 = 14.
        assertCountIsEnumerated(14, ExpansionUtilTest.unit("O C L:C,N S", 0));
        // The multicenter bond can sit on any of its three ring atoms, giving 3.
        assertCountIsEnumerated(3, ExpansionUtilTest.multicenter());

        Molecule alkyl = ringWith("alkyl");
        assertEquals(3, count(alkyl, null, true));
        assertEquals(3, enumerate(new HomologyConversionUtil(alkyl, true).getConvertedMol()));

        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(mol("L:C,N C", "0-1"), 0);
        rxn.addComponent(mol("C C", "0-1:5"), 1);
        // Reaction components multiply: the reactant's list atom gives 2, so the product with its
        // type-5 bond contributes the other factor of 2, giving 4.
        assertEquals(4, count(rxn, null, false));
    }

    @Test
    public void partCountsThatRandomModesWeighBy() throws ExpansionException {
        // Per-member counts of R1: the O member gives 1 and the C–R2 member gives 3, the weights a
        // random pick uses.
        assertArrayEquals(new BigInteger[] {BigInteger.ONE, BigInteger.valueOf(3)},
                new ExpansionCounter(nestedRgroups()).countExpansionsInRgroupMemberNodesLarge(1));
        assertEquals(BigInteger.valueOf(2), new ExpansionCounter(ExpansionUtilTest.linkNode(mol("C L:C,N C", "0-1 1-2"), 1)).countChildrenExpansionsLarge(1));
        assertEquals(BigInteger.valueOf(2),
                new ExpansionCounter(ExpansionUtilTest.unit("O C L:C,N S", 0)).countRepUnitChildrenExpansionsLarge(0));
    }

    @Test
    public void overflowStillAnswersLargeAndMagnitude() throws ExpansionException {
        StringBuilder atoms = new StringBuilder();
        // Sixty-four two-way lists give 2^64, one above the long maximum of 2^63 − 1, so the long
        // count throws while the BigInteger count stays exact.
        for (int i = 0; i < 64; i++) {
            atoms.append("L:C,N ");
        }
        ExpansionCounter c = new ExpansionCounter();
        c.setMolecule(mol(atoms.toString(), ""), null);
        assertThrows(ExpansionCounter.ArithmeticOverflowException.class, c::countExpansions);
        assertEquals(BigInteger.valueOf(2).pow(64), c.countExpansionsLarge());
        // 2^64 = 18446744073709551616 has 20 decimal digits.
        assertEquals(20, c.countExpansionsMagnitude());
    }

    @Test
    public void onlyGivenAtomsAndApproximateHomology() throws ExpansionException {
        // Only atom 0 is counted, so the R1 atom is not expanded and the result is 1.
        assertEquals(1, count(nestedRgroups(), new int[] {0}, false));
        // The R1 atom has no definitions in a plain Molecule and adds no factor, leaving the
        // list's 3.
        assertEquals(3, count(mol("L:C,N,O R1", "0-1"), new int[] {0, 1}, false));
        ExpansionCounter c = new ExpansionCounter();
        c.setMolecule(ringWith("alkyl"), null);
        // With homology off, the alkyl pseudo atom counts as one structure and the count is
        // flagged approximate.
        assertEquals(1, c.countExpansions());
        assertTrue(c.isApproximateCount());
        c.setEnumHomology(true);
        // Switching homology on after setMolecule still changes the next count, here to the 3
        // alkyl members.
        assertEquals(3, c.countExpansions());
        assertFalse(c.isApproximateCount());
        // A pseudo name with no homology definition stays a single, approximate structure even
        // with homology on.
        c.setMolecule(ringWith("unknown"), null);
        assertEquals(1, c.countExpansions());
        assertTrue(c.isApproximateCount());
        assertFalse(c.isLicensed());
    }

    @Test
    public void factoryCreatesTheEnumeratorOfTheMolecule() {
        EnumeratorFactory f = new EnumeratorFactory();
        // A molecule with no feature yields itself once and is then exhausted.
        MolEnumerator plain = f.createEnumerator(mol("C C O", "0-1 1-2"));
        assertTrue(plain instanceof SimpleEnumerator);
        assertEquals("CCO\n", ((Molecule) plain.nextElement()).toFormat("smarts"));
        assertFalse(plain.hasMoreElements());

        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(mol("C", ""), 0);
        rxn.addComponent(mol("O", ""), 1);
        MolEnumerator reaction = f.createEnumerator(rxn);
        assertTrue(reaction instanceof RxnMolEnumerator);
        assertEquals("C>>O\n", ((Molecule) reaction.nextElement()).toFormat("smarts"));
        assertFalse(reaction.hasMoreElements());

        // Naming atoms 0 and 1 of the nested R-group query gives a CombinationEnumerator, whose
        // first nextElement throws SecurityException.
        MolEnumerator markush = f.createEnumerator(nestedRgroups(), new int[] {0, 1});
        assertTrue(markush instanceof CombinationEnumerator);
        assertThrows(SecurityException.class, markush::nextElement);
        // Index 2 is past the two atoms of the molecule and is refused.
        assertThrows(IllegalArgumentException.class, () -> f.createEnumerator(mol("C C", "0-1"), new int[] {2}));
    }
}
