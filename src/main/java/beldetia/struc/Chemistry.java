/*
 * Static helpers behind Molecule's valence check, aromatization, clean and SMARTS output.
 * aromatize first collects 5- and 6-membered rings with a bounded depth-first search, then
 * re-tests them until no bond changes. toSmarts splits a reaction into its components and gives
 * each plain molecule to SmartsWriter, which walks the atoms depth first and builds the text of
 * each atom and bond through atomSmarts and bondSmarts. Atom numbers 110, 112, 115, 117 and 118
 * are query atoms: the valence check skips them, and in SMARTS they become "*", except that an
 * atom list (110) is written as its elements.
 */
package beldetia.struc;

import beldetia.enumeration.ExpansionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chemistry operations of a molecule: valence check, aromatization,
 * 2D layout and SMARTS output. Query atoms (110 list, 112 helper, 115 R,
 * 117 pseudo, 118 multicenter) are never valence checked.
 */
class Chemistry {
    /**
     * Element symbols that are written without brackets when uncharged; they are space-separated
     * so a lookup can match whole symbols.
     */
    private static final String ORGANIC = "B C N O P S F Cl Br I";
    /**
     * Symbols that are lowercased when the atom has an aromatic bond.
     */
    private static final String AROMATIC = "B C N O P S";

    static boolean isQueryAtom(MolAtom a) {
        int atno = a.getAtno();
        return atno == 110 || atno == 112 || atno == 115 || atno == 117 || atno == 118;
    }

    static void valenceCheck(Molecule mol) {
        // Every atom's flag is rewritten, so flags left by an earlier check are cleared; query
        // atoms, and atoms for which Valences.of gives null, end with no error.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = mol.getAtom(i);
            int[] valences = isQueryAtom(a) ? null : Valences.of(a.getAtno(), a.getCharge());
            boolean error = false;
            if (valences != null) {
                // An error means the bond order sum exceeds the last valence listed for the
                // element and charge.
                error = Valences.bondOrderSum(a) > valences[valences.length - 1];
            }
            a.setValenceError(error);
        }
    }

    /**
     * Sets the bonds of 6-rings of alternating single and double bonds, and of
     * 5-rings of two double bonds and a N, O or S, to aromatic, until nothing changes.
     */
    static void aromatize(Molecule mol) {
        // Rings are collected once; the loop re-tests them because setting one ring's bonds to
        // type 4 can change the verdict for a ring that shares those bonds.
        List rings = findRings(mol);
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int r = 0; r < rings.size(); r++) {
                MolBond[] ring = (MolBond[]) rings.get(r);
                if (isAromaticRing(ring)) {
                    for (MolBond b : ring) {
                        if (b.getType() != 4) {
                            b.setType(4);
                            changed = true;
                        }
                    }
                }
            }
        }
    }

    private static boolean isAromaticRing(MolBond[] ring) {
        int n = ring.length;
        int doubles = 0;
        int aromatics = 0;
        for (MolBond b : ring) {
            int t = b.getType();
            // Any bond other than single, double or aromatic, such as a query bond, rules the ring
            // out.
            if (t != 1 && t != 2 && t != 4) {
                return false;
            }
            doubles += (t == 2) ? 1 : 0;
            aromatics += (t == 4) ? 1 : 0;
        }
        // A ring that is already fully aromatic needs no change, and a ring of only single bonds
        // cannot qualify.
        if (aromatics == n || doubles + aromatics == 0) {
            return false;
        }
        int without = 0;
        MolAtom hetero = null;
        // Counts the adjacent single-single pairs and remembers the atom between them; adjacent
        // doubles reject the ring. Example: the pyrrole ring N-C=C-C=C-N has exactly one such
        // pair, at N, and two doubles, so it passes as a 5-ring; a Kekulé benzene ring has no such
        // pair and passes as a 6-ring.
        for (int i = 0; i < n; i++) {
            MolAtom shared = sharedAtom(ring[i], ring[(i + 1) % n]);
            int t1 = ring[i].getType();
            int t2 = ring[(i + 1) % n].getType();
            if (t1 == 1 && t2 == 1) {
                without++;
                hetero = shared;
            } else if (t1 == 2 && t2 == 2) {
                return false;
            }
        }
        if (n == 6) {
            return without == 0;
        }
        // For a 5-ring, hetero is non-null because without is 1; that single pair must meet at N,
        // O or S.
        return n == 5 && without == 1 && doubles + aromatics >= 2
                && (hetero.getAtno() == 7 || hetero.getAtno() == 8 || hetero.getAtno() == 16);
    }

    /**
     * The two bonds are consecutive in a ring, so one of the first bond's atoms is shared: atom1
     * if it appears in the second bond, otherwise atom2.
     */
    private static MolAtom sharedAtom(MolBond b1, MolBond b2) {
        return (b1.getAtom1() == b2.getAtom1() || b1.getAtom1() == b2.getAtom2()) ? b1.getAtom1() : b1.getAtom2();
    }

    /**
     * Finds the 5- and 6-membered rings, each as its bonds in ring order.
     */
    private static List findRings(Molecule mol) {
        ArrayList rings = new ArrayList();
        // Holds the bond set of each ring found, so a ring reached again in the opposite direction
        // is stored only once.
        ArrayList keys = new ArrayList();
        int n = mol.getAtomCount();
        // Each start atom extends only to atoms of higher index, so every ring is found from its
        // lowest-indexed atom.
        for (int s = 0; s < n; s++) {
            ArrayList path = new ArrayList();
            path.add(mol.getAtom(s));
            extend(mol, path, new ArrayList(), s, rings, keys);
        }
        return rings;
    }

    private static void extend(Molecule mol, ArrayList path, ArrayList bonds, int start, List rings, List keys) {
        MolAtom last = (MolAtom) path.get(path.size() - 1);
        for (int j = 0; j < last.getBondCount(); j++) {
            MolBond b = last.getBond(j);
            MolAtom next = last.getLigand(j);
            // Bonds already on the path, including the one just arrived by, are not walked again.
            if (bonds.contains(b)) {
                continue;
            }
            // Closing back to the start with five or six atoms on the path gives a 5- or 6-ring
            // whose bonds are in ring order, with the closing bond last.
            if (next == path.get(0) && path.size() >= 5) {
                ArrayList ring = new ArrayList(bonds);
                ring.add(b);
                java.util.HashSet key = new java.util.HashSet(ring);
                if (!keys.contains(key)) {
                    keys.add(key);
                    rings.add(ring.toArray(new MolBond[ring.size()]));
                }
            } else if (path.size() < 6 && !path.contains(next) && mol.indexOf(next) > start) {
                path.add(next);
                bonds.add(b);
                extend(mol, path, bonds, start, rings, keys);
                // Backtracking restores path and bonds, so the next bond of last starts from the
                // same prefix.
                path.remove(path.size() - 1);
                bonds.remove(bonds.size() - 1);
            }
        }
    }

    /**
     * Places the atoms on a circle with neighbouring places 1.54 apart.
     */
    static void clean(Molecule mol) {
        MoleculeGraph g = mol.getGraphUnion();
        int n = g.getAtomCount();
        // The radius makes the chord between neighbouring places 1.54, since chord = 2r·sin(π/n);
        // for n = 6 this gives r = 1.54. A single atom sits at the origin, and every z is 0.
        double r = (n > 1) ? 1.54 / (2 * Math.sin(Math.PI / n)) : 0;
        for (int i = 0; i < n; i++) {
            double angle = 2 * Math.PI * i / n;
            g.getAtom(i).setXYZ(r * Math.cos(angle), r * Math.sin(angle), 0);
        }
    }

    static String toSmarts(Molecule mol) {
        // A reaction is written as reactants>agents>products, with components joined by '.'; for
        // example, one reactant, no agents and one product give 'A>>B'.
        if (mol instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) mol;
            StringBuffer buf = new StringBuffer();
            int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
            for (int t = 0; t < 3; t++) {
                if (t > 0) {
                    buf.append('>');
                }
                int count = (t == 0) ? rxn.getReactantCount() : (t == 1) ? rxn.getAgentCount() : rxn.getProductCount();
                for (int i = 0; i < count; i++) {
                    Molecule c = (t == 0) ? rxn.getReactant(i) : (t == 1) ? rxn.getAgent(i) : rxn.getProduct(i);
                    buf.append((i > 0) ? "." : "").append(toSmarts(c));
                }
            }
            return buf.toString();
        }
        return new SmartsWriter(mol).write();
    }

    static String atomSmarts(MolAtom a) {
        int atno = a.getAtno();
        // An atom list is written as its element symbols in brackets, e.g. list {6, 7} gives
        // [C,N]; a null list gives [].
        if (atno == 110) {
            StringBuffer buf = new StringBuffer("[");
            int[] list = a.getList();
            for (int i = 0; list != null && i < list.length; i++) {
                buf.append((i > 0) ? "," : "").append(MolAtom.symbolOf(list[i]));
            }
            return buf.append(']').toString();
        }
        String sym = a.getSymbol();
        // Other query atoms, and atoms with no element symbol, become the wildcard.
        if (sym == null || isQueryAtom(a)) {
            return "*";
        }
        // Padding with spaces matches whole symbols only, so C is not found inside Cl.
        boolean arom = ExpansionUtil.hasAromaticBond(a) && (" " + AROMATIC + " ").contains(" " + sym + " ");
        if (arom) {
            sym = sym.toLowerCase();
        }
        int charge = a.getCharge();
        // The check uses the original-case symbol; an uncharged organic-subset atom is written
        // bare, e.g. c or Cl.
        if (charge == 0 && (" " + ORGANIC + " ").contains(" " + a.getSymbol() + " ")) {
            return sym;
        }
        // Charge +1 gives '+' and -2 gives '-2'; for example, an uncharged Fe gives [Fe] and an
        // aromatic N of charge +1 gives [n+].
        String c = (charge == 0) ? "" : (charge > 0 ? "+" : "-") + (Math.abs(charge) > 1 ? "" + Math.abs(charge) : "");
        return "[" + sym + c + "]";
    }

    static String bondSmarts(MolBond b) {
        // Types 0, 5, 6 and 7 become SMARTS OR-expressions and aromatic (4) is left implicit; a
        // single or other bond is written '-' only between two atoms that both have aromatic
        // bonds, and is left implicit otherwise.
        switch (b.getType()) {
        case 0: return "~";
        case 2: return "=";
        case 3: return "#";
        case 4: return "";
        case 5: return "-,=";
        case 6: return "-,:";
        case 7: return "=,:";
        default: return (ExpansionUtil.hasAromaticBond(b.getAtom1()) && ExpansionUtil.hasAromaticBond(b.getAtom2())) ? "-" : "";
        }
    }

    /**
     * Depth-first SMILES-like writer: a first pass finds the tree and the ring
     * closure bonds, the second writes them.
     */
    private static class SmartsWriter {
        private Molecule mol;
        /**
         * Atoms of the molecule in index order; visit follows only bonds to atoms in this list.
         */
        private List atoms = new ArrayList();
        private Map visited = new IdentityHashMap();
        /**
         * Maps each atom to its ring-closure bonds; each closure bond is listed under both of its
         * atoms.
         */
        private Map closures = new IdentityHashMap();
        /**
         * Maps each atom to the bonds leading to its depth-first tree children.
         */
        private Map children = new IdentityHashMap();
        /**
         * Maps each ring-closure bond to the digit it holds while its ring is open.
         */
        private Map ringDigits = new HashMap();
        /**
         * Digits in use; slot 0 is never taken because the search starts at 1.
         */
        private boolean[] digitsUsed = new boolean[100];

        SmartsWriter(Molecule mol) {
            this.mol = mol;
            for (int i = 0; i < mol.getAtomCount(); i++) {
                atoms.add(mol.getAtom(i));
            }
        }

        String write() {
            StringBuffer buf = new StringBuffer();
            // Each unvisited atom starts a new component, which is walked first and then written;
            // components are joined by '.'.
            for (int i = 0; i < atoms.size(); i++) {
                MolAtom a = (MolAtom) atoms.get(i);
                if (!visited.containsKey(a)) {
                    visit(a, null);
                    buf.append((buf.length() > 0) ? "." : "");
                    writeAtom(a, buf);
                }
            }
            return buf.toString();
        }

        private List listOf(Map map, MolAtom a) {
            List l = (List) map.get(a);
            if (l == null) {
                l = new ArrayList();
                map.put(a, l);
            }
            return l;
        }

        /**
         * A bond to an unvisited atom becomes a tree edge, and a bond to a visited atom becomes a
         * ring closure recorded at both ends; the check on the other end's list skips the bond
         * when the ancestor later reaches it.
         */
        private void visit(MolAtom a, MolBond from) {
            visited.put(a, Boolean.TRUE);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                MolAtom other = a.getLigand(j);
                if (b == from || !atoms.contains(other)) {
                    continue;
                }
                if (!visited.containsKey(other)) {
                    listOf(children, a).add(b);
                    visit(other, b);
                } else if (!listOf(closures, other).contains(b)) {
                    listOf(closures, a).add(b);
                    listOf(closures, other).add(b);
                }
            }
        }

        /**
         * Example: cyclopropane atoms C1-C2-C3 give C1 opening digit 1 for its closure bond to C3,
         * then C2, then C3 closing 1, which yields 'C1CC1'.
         */
        private void writeAtom(MolAtom a, StringBuffer buf) {
            buf.append(atomSmarts(a));
            List rc = listOf(closures, a);
            for (int i = 0; i < rc.size(); i++) {
                MolBond b = (MolBond) rc.get(i);
                Integer digit = (Integer) ringDigits.get(b);
                // The first end of a closure takes the lowest free digit and carries the bond
                // symbol; the second end writes only the digit and frees it for reuse. Digits
                // above 9 get the '%' prefix.
                if (digit == null) {
                    int d = 1;
                    while (digitsUsed[d]) {
                        d++;
                    }
                    digitsUsed[d] = true;
                    ringDigits.put(b, Integer.valueOf(d));
                    buf.append(bondSmarts(b)).append(d > 9 ? "%" + d : "" + d);
                } else {
                    int d = digit.intValue();
                    digitsUsed[d] = false;
                    buf.append(d > 9 ? "%" + d : "" + d);
                }
            }
            List ch = listOf(children, a);
            for (int i = 0; i < ch.size(); i++) {
                MolBond b = (MolBond) ch.get(i);
                // Every child but the last is a parenthesized branch, and the last continues the
                // chain, e.g. 'C(C)C'.
                boolean branch = i < ch.size() - 1;
                buf.append(branch ? "(" : "").append(bondSmarts(b));
                writeAtom(b.getOtherAtom(a), buf);
                buf.append(branch ? ")" : "");
            }
        }
    }
}
