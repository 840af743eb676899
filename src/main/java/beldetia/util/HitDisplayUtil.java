package beldetia.util;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Aligns hits to their scaffold and colours them. A hit atom that stands for
 * scaffold atom j carries the query property "alignHit" = j.
 */
public class HitDisplayUtil {

    private static int scaffoldIndex(Molecule scaffold, MolAtom atom) {
        int j = atom.getQPropAsInt("alignHit");
        // An unset, negative or out-of-range index, or a null scaffold, counts as no match (-1).
        return (scaffold != null && j >= 0 && j < scaffold.getAtomCount()) ? j : -1;
    }

    /**
     * Puts the scaffold atoms of the hit on the scaffold's coordinates and moves
     * the other atoms with them.
     */
    public static Molecule getScaffoldOrientatedHit(Molecule scaffold, Molecule hit) {
        // Mean offset of the matched atoms, taken from their coordinates before any atom is moved.
        double dx = 0, dy = 0;
        int n = 0;
        for (int i = 0; i < hit.getAtomCount(); i++) {
            int j = scaffoldIndex(scaffold, hit.getAtom(i));
            if (j != -1) {
                dx += scaffold.getAtom(j).getX() - hit.getAtom(i).getX();
                dy += scaffold.getAtom(j).getY() - hit.getAtom(i).getY();
                n++;
            }
        }
        // With no matched atom the shift stays zero and the hit keeps its coordinates.
        if (n > 0) {
            dx /= n;
            dy /= n;
        }
        // E.g. offsets (1,0) and (3,2) give a shift of (2,1) for unmatched atoms; matched ones
        // snap exactly onto the scaffold; z is kept.
        for (int i = 0; i < hit.getAtomCount(); i++) {
            MolAtom a = hit.getAtom(i);
            int j = scaffoldIndex(scaffold, a);
            if (j != -1) {
                a.setXYZ(scaffold.getAtom(j).getX(), scaffold.getAtom(j).getY(), a.getZ());
            } else {
                a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ());
            }
        }
        // The hit itself is moved and returned, not a copy.
        return hit;
    }

    /**
     * Puts the scaffold atoms of the hit in atom set 1 coloured with the hit colour;
     * the other atom sets get the non-hit colour unless they have one.
     */
    public static void color(Molecule scaffold, Molecule hit, HitColoringAndAlignmentOptions options) {
        MDocument doc = hit.getDocument();
        if (doc == null) {
            doc = new MDocument(hit);
        }
        for (int i = 0; i < hit.getAtomCount(); i++) {
            MolAtom a = hit.getAtom(i);
            if (scaffoldIndex(scaffold, a) != -1) {
                // Set 1 is reserved for scaffold atoms; other sets keep a colour they already
                // have.
                a.setSetSeq(1);
            } else if (doc.getAtomSetColor(a.getSetSeq()) == null) {
                doc.setAtomSetColor(a.getSetSeq(), options.nonHitColor);
            }
        }
        // Set last so set 1 ends with the hit colour even if the loop gave it the non-hit colour.
        doc.setAtomSetColor(1, options.hitColor);
    }
}
