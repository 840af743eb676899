package beldetia.marvin.modelling.struc;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Substructure search: is the query a substructure of the target, with some
 * query atoms fixed to given target atoms. Atoms match by atom number, pseudo
 * atoms by alias, bonds by type (a query "any" bond matches every bond).
 */
public class Substructure3DSearch {
    private Molecule query = null;
    private Molecule target = null;
    private int[] frozen = null;

    public void setMolecules(Molecule query, Molecule target) {
        this.query = query;
        this.target = target;
    }

    /**
     * Sets the fixed pairs: element i is the target atom index of query atom i, -1 if free.
     */
    public void setFrozenMatch(int[] frozen) {
        this.frozen = frozen;
    }

    /**
     * Tells whether a match exists.
     */
    public boolean findFirst() {
        // map[i] is the target atom index given to query atom i; -1 means not yet assigned.
        int[] map = new int[query.getAtomCount()];
        java.util.Arrays.fill(map, -1);
        return extend(map, 0);
    }

    /**
     * Backtracking search that assigns query atoms in index order; q is the next one to assign. An
     * empty query always matches.
     */
    private boolean extend(int[] map, int q) {
        if (q == map.length) {
            return true;
        }
        // A frozen array shorter than the query leaves the remaining query atoms free.
        int fixed = (frozen != null && q < frozen.length) ? frozen[q] : -1;
        for (int t = 0; t < target.getAtomCount(); t++) {
            // A target atom is skipped if it is not the fixed one, is already taken (the match is
            // one-to-one), has another atom number or alias, or lacks a bond required by an
            // earlier query atom.
            if ((fixed != -1 && t != fixed) || used(map, q, t) || !atomsMatch(query.getAtom(q), target.getAtom(t))
                    || !bondsMatch(map, q, t)) {
                continue;
            }
            map[q] = t;
            if (extend(map, q + 1)) {
                return true;
            }
            // Undoes the assignment before the next target atom is tried.
            map[q] = -1;
        }
        return false;
    }

    /**
     * Scans only the first q entries, which are the atoms assigned so far.
     */
    private static boolean used(int[] map, int q, int t) {
        for (int i = 0; i < q; i++) {
            if (map[i] == t) {
                return true;
            }
        }
        return false;
    }

    private static boolean atomsMatch(MolAtom qa, MolAtom ta) {
        if (qa.getAtno() != ta.getAtno()) {
            return false;
        }
        // A non-pseudo atom matches on atom number alone. A pseudo atom also needs an equal alias,
        // ignoring case, and a null query alias never matches.
        return !qa.isPseudo() || (qa.getAliasstr() != null && qa.getAliasstr().equalsIgnoreCase(ta.getAliasstr()));
    }

    /**
     * Checks only query bonds to lower-indexed, already-mapped atoms, so each query bond is tested
     * once, when its higher-indexed end is placed. Extra target bonds are allowed.
     */
    private boolean bondsMatch(int[] map, int q, int t) {
        MolAtom qa = query.getAtom(q);
        MolAtom ta = target.getAtom(t);
        for (int j = 0; j < qa.getBondCount(); j++) {
            int other = query.indexOf(qa.getLigand(j));
            if (other < q) {
                MolBond tb = ta.getEdgeTo(target.getAtom(map[other]));
                int type = qa.getBond(j).getType();
                // Query type 0 matches any bond, but the target bond must exist.
                if (tb == null || (type != 0 && type != tb.getType())) {
                    return false;
                }
            }
        }
        return true;
    }
}
