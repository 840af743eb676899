/*
 * Checks that HitDisplayUtil aligns a hit onto its scaffold using the "alignHit" atom properties,
 * which map hit atoms to scaffold atom indexes. It then checks that colouring puts mapped atoms in
 * set 1 with hitColor and the remaining atoms in set 0 with nonHitColor.
 */
package beldetia.util;

import static beldetia.Mols.mol;
import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.awt.Color;

/**
 * Scaffold alignment and hit colouring of enumerated structures.
 */
public class HitDisplayUtilTest {

    @Test
    public void alignsAndColoursTheScaffoldAtoms() {
        Molecule scaffold = mol("C C", "0-1");
        scaffold.getAtom(1).setXYZ(1.5, 0, 0);
        Molecule hit = mol("C C O", "0-1 1-2");
        hit.getAtom(0).setXYZ(10, 10, 0);
        hit.getAtom(1).setXYZ(11.5, 10, 0);
        hit.getAtom(2).setXYZ(12, 11, 0);
        // The hit bond 0-1 has the same length and direction as the scaffold bond, so the expected
        // result is a pure shift: atom 2 at (12, 11) moves to (2, 1).
        hit.getAtom(0).setQProp("alignHit", 0);
        hit.getAtom(1).setQProp("alignHit", 1);
        Molecule aligned = HitDisplayUtil.getScaffoldOrientatedHit(scaffold, hit);
        assertEquals(1.5, aligned.getAtom(1).getX(), 1e-9);
        assertEquals(2, aligned.getAtom(2).getX(), 1e-9);
        assertEquals(1, aligned.getAtom(2).getY(), 1e-9);

        HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
        options.hitColor = Color.RED;
        options.nonHitColor = Color.BLUE;
        HitDisplayUtil.color(scaffold, hit, options);
        // Atom 0 is mapped and joins set 1. Atom 2 has no alignHit property and stays in set 0,
        // and the document holds the colour of each set.
        assertEquals(1, hit.getAtom(0).getSetSeq());
        assertEquals(0, hit.getAtom(2).getSetSeq());
        assertEquals(Color.RED, hit.getDocument().getAtomSetColor(1));
        assertEquals(Color.BLUE, hit.getDocument().getAtomSetColor(0));
    }
}
