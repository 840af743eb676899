/*
 * Turns the compact atom and bond notation into Molecule objects and wraps MolImporter and SMARTS
 * export, so tests can build inputs in one line and compare structures as text.
 */
package beldetia;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Builds test molecules from a short text: atoms separated by spaces ("C", "N+",
 * "R1", "L:C,N", "*" multicenter, "X:alkyl" pseudo atom, "C@1" attachment point
 * 1, "C@3" both), bonds "i-j" or "i-j:type" with 0-based atom indexes.
 */
public class Mols {

    public static Molecule mol(String atoms, String bonds) {
        Molecule m = new Molecule();
        StringTokenizer st = new StringTokenizer(atoms);
        while (st.hasMoreTokens()) {
            m.add(atom(st.nextToken()));
        }
        st = new StringTokenizer(bonds);
        // All atoms are added before any bond, so bond indexes refer to atoms in the order the
        // tokens were written.
        while (st.hasMoreTokens()) {
            String b = st.nextToken();
            int dash = b.indexOf('-');
            int colon = b.indexOf(':');
            // Without a colon the second index runs to the end of the token; "3-4:4" gives atoms 3
            // and 4 with type 4, while "0-1" keeps the bond's default type.
            int end = (colon == -1) ? b.length() : colon;
            MolBond bond = new MolBond(m.getAtom(Integer.parseInt(b.substring(0, dash))),
                    m.getAtom(Integer.parseInt(b.substring(dash + 1, end))));
            if (colon != -1) {
                bond.setType(Integer.parseInt(b.substring(colon + 1)));
            }
            m.add(bond);
        }
        return m;
    }

    private static MolAtom atom(String s) {
        // The @ suffix is cut off before the kind of atom is chosen, so "Cl@1" is read as element
        // Cl with attachment 1.
        int at = s.indexOf('@');
        int attach = 0;
        if (at != -1) {
            attach = Integer.parseInt(s.substring(at + 1));
            s = s.substring(0, at);
        }
        MolAtom a;
        // Prefixes are tried in this order; any token starting with R is read as an R atom whose
        // group number follows, e.g. "R2" gives group 2.
        if (s.startsWith("R")) {
            a = new MolAtom(115);
            a.setRgroup(Integer.parseInt(s.substring(1)));
        } else if (s.startsWith("L:")) {
            a = new MolAtom(110);
            StringTokenizer st = new StringTokenizer(s.substring(2), ",");
            int[] list = new int[st.countTokens()];
            for (int i = 0; i < list.length; i++) {
                list[i] = MolAtom.numOf(st.nextToken());
            }
            a.setList(list);
        } else if (s.startsWith("X:")) {
            a = new MolAtom(117);
            a.setAliasstr(s.substring(2));
        } else if (s.equals("*")) {
            a = new MolAtom(118);
        } else {
            // Only one trailing sign is read and it is cut before the symbol lookup, so "N+" gives
            // N with charge 1 and "O" gives charge 0.
            int charge = s.endsWith("+") ? 1 : s.endsWith("-") ? -1 : 0;
            a = new MolAtom(MolAtom.numOf(charge == 0 ? s : s.substring(0, s.length() - 1)));
            a.setCharge(charge);
        }
        // Attachment stays 0 when the token has no @ part.
        a.setAttach(attach);
        return a;
    }

    /**
     * Reads the first structure of an .mrv text.
     */
    public static Molecule mrv(String xml) throws IOException {
        // Only the first record is returned; later records in the same text are not read.
        return new MolImporter(new ByteArrayInputStream(xml.getBytes("UTF-8"))).read();
    }

    /**
     * The SMARTS of a molecule without the line break.
     */
    public static String smarts(Molecule m) {
        // trim drops the line break that toFormat appends, as the "CCO\n" result in
        // ExpansionCounterTest shows.
        return m.toFormat("smarts").trim();
    }
}
