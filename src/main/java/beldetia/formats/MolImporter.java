/*
 * Reads one XML stream and turns each MDocument element into a structure, handing them out one per
 * read() call. The first read parses the whole stream and collects the records. Each later call
 * takes the next record's MChemicalStruct. If it holds a reaction element, readReaction builds the
 * reaction; otherwise readMolecule builds the root molecule, and any Rgroup siblings wrap it in an
 * RgMolecule. readMolecule reads atoms, then bonds, then link-node outer atoms, then nested
 * sgroups, then properties, because each step looks up atoms or bonds made by an earlier step.
 */
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads structures from the XML (.mrv) format: molecules, R-group queries and
 * reactions, each <code>MDocument</code> of the file one record.
 */
public class MolImporter {
    /**
     * Null until the first read(); after that it holds every MDocument element in document order.
     */
    private InputStream in;
    private List records = null;
    /**
     * Index of the next record to hand out; it counts records already taken, including ones whose
     * parsing threw.
     */
    private int next = 0;

    public MolImporter(InputStream in) {
        this.in = in;
    }

    /**
     * Returns the next structure, null at the end.
     * @throws IOException if the document is malformed
     */
    public Molecule read() throws IOException {
        // The stream is parsed only once, on the first call; later calls only walk the collected
        // records.
        if (records == null) {
            records = new ArrayList();
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                // The parser rejects any document that has a DOCTYPE declaration; that error comes
                // out as the IOException below.
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document doc = f.newDocumentBuilder().parse(in);
                // getElementsByTagName matches at any depth, unlike the child/children helpers,
                // which look only at direct children.
                NodeList docs = doc.getElementsByTagName("MDocument");
                for (int i = 0; i < docs.getLength(); i++) {
                    records.add(docs.item(i));
                }
            } catch (SAXException | ParserConfigurationException e) {
                throw new IOException("Malformed document: " + e.getMessage(), e);
            }
        }
        // Once past the end, every further call returns null.
        if (next >= records.size()) {
            return null;
        }
        // next is advanced before the record is examined, so a record that throws is skipped on
        // the following call, and the record numbers in the messages come out 1-based.
        Element struct = child((Element) records.get(next++), "MChemicalStruct");
        if (struct == null) {
            throw new IOException("No MChemicalStruct in record " + next);
        }
        try {
            // A reaction element takes precedence: a molecule element beside it is not read.
            Element reaction = child(struct, "reaction");
            if (reaction != null) {
                return readReaction(reaction);
            }
            Element molElement = child(struct, "molecule");
            if (molElement == null) {
                throw new IOException("No molecule in record " + next);
            }
            Molecule mol = readMolecule(molElement);
            // Rgroup elements sit beside the root molecule, and each is read as one R-group
            // definition whose molecule children are its members.
            List rgroups = children(struct, "Rgroup");
            if (rgroups.isEmpty()) {
                return mol;
            }
            RgMolecule rgm = new RgMolecule();
            rgm.setRoot(mol);
            for (int i = 0; i < rgroups.size(); i++) {
                Element rg = (Element) rgroups.get(i);
                // A missing or non-numeric rgroupID throws NumberFormatException, which the catch
                // below reports as a malformed structure.
                int id = Integer.parseInt(rg.getAttribute("rgroupID"));
                List members = children(rg, "molecule");
                for (int j = 0; j < members.size(); j++) {
                    rgm.addRgroup(id, readMolecule((Element) members.get(j)));
                }
            }
            // The root molecule's propertyList is applied a second time, to the wrapper, so the
            // returned RgMolecule carries the same properties as its root.
            readProperties(molElement, rgm);
            return rgm;
        } catch (RuntimeException e) {
            throw new IOException("Malformed structure in record " + next + ": " + e, e);
        }
    }

    public void close() throws IOException {
        in.close();
    }

    private static Element child(Element parent, String name) {
        List l = children(parent, name);
        return l.isEmpty() ? null : (Element) l.get(0);
    }

    private static List children(Element parent, String name) {
        ArrayList ret = new ArrayList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                ret.add(n);
            }
        }
        return ret;
    }

    /**
     * The position in lists is the component role index passed to addComponent, so reactants get
     * 0, products 1 and agents 2; a missing list adds nothing.
     */
    private RxnMolecule readReaction(Element reaction) {
        RxnMolecule rxn = new RxnMolecule();
        String[] lists = {"reactantList", "productList", "agentList"};
        for (int t = 0; t < lists.length; t++) {
            Element list = child(reaction, lists[t]);
            if (list != null) {
                List mols = children(list, "molecule");
                for (int i = 0; i < mols.size(); i++) {
                    rxn.addComponent(readMolecule((Element) mols.get(i)), t);
                }
            }
        }
        return rxn;
    }

    private Molecule readMolecule(Element e) {
        Molecule mol = new Molecule();
        // Ids are local to this molecule element, so bond and sgroup references can only reach
        // atoms declared inside it.
        Map ids = new HashMap();
        ArrayList linkOuts = new ArrayList();
        Element atomArray = child(e, "atomArray");
        List atoms = (atomArray == null) ? new ArrayList() : children(atomArray, "atom");
        for (int i = 0; i < atoms.size(); i++) {
            Element ae = (Element) atoms.get(i);
            MolAtom a = readAtom(ae);
            mol.add(a);
            ids.put(ae.getAttribute("id"), a);
            // Kept in parallel with the atoms, so entry i belongs to the i-th atom read; a missing
            // attribute is stored as an empty string.
            linkOuts.add(ae.getAttribute("mrvLinkNodeOut"));
        }
        Element bondArray = child(e, "bondArray");
        List bonds = (bondArray == null) ? new ArrayList() : children(bondArray, "bond");
        for (int i = 0; i < bonds.size(); i++) {
            Element be = (Element) bonds.get(i);
            StringTokenizer st = new StringTokenizer(be.getAttribute("atomRefs2"));
            // atomRefs2 must name two known ids: too few tokens throw NoSuchElementException, and
            // an unknown id throws IllegalArgumentException.
            MolBond b = new MolBond(atom(ids, st.nextToken()), atom(ids, st.nextToken()));
            b.setType(bondType(be.getAttribute("order"), be.getAttribute("queryType")));
            mol.add(b);
        }
        // Outer atoms are stored as bond positions on the link node, so they can only be set after
        // all bonds exist.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            String out = (String) linkOuts.get(i);
            if (out.length() > 0) {
                StringTokenizer st = new StringTokenizer(out, ",");
                // Exactly two comma-separated ids are expected. Outer slot k gets the index j of
                // the bond whose ligand is that atom; if no bond reaches it, the slot is left
                // unset.
                for (int k = 0; k < 2; k++) {
                    MolAtom o = atom(ids, st.nextToken().trim());
                    for (int j = 0; j < a.getBondCount(); j++) {
                        if (a.getLigand(j) == o) {
                            a.setLinkNodeOuterAtom(k, j);
                        }
                    }
                }
            } else if (a.isLinkNode() && a.getBondCount() == 2) {
                a.setLinkNodeOuterAtom(0, 0);
                a.setLinkNodeOuterAtom(1, 1);
            }
        }
        // Sgroups are nested molecule elements and are read only after all atoms, so their
        // atomRefs resolve.
        List sgroups = children(e, "molecule");
        for (int i = 0; i < sgroups.size(); i++) {
            mol.addSgroup(readSgroup((Element) sgroups.get(i), ids));
        }
        readProperties(e, mol);
        return mol;
    }

    private static MolAtom atom(Map ids, String id) {
        MolAtom a = (MolAtom) ids.get(id);
        if (a == null) {
            throw new IllegalArgumentException("Unknown atom id: " + id);
        }
        return a;
    }

    private MolAtom readAtom(Element ae) {
        String el = ae.getAttribute("elementType");
        MolAtom a;
        // mrvPseudo is checked before elementType, so a pseudo atom ignores the element given.
        if (ae.hasAttribute("mrvPseudo")) {
            a = new MolAtom(117);
            a.setAliasstr(ae.getAttribute("mrvPseudo"));
        } else if ("R".equals(el)) {
            a = new MolAtom(115);
            a.setRgroup(Integer.parseInt(ae.getAttribute("rgroupRef")));
        } else if ("L".equals(el)) {
            a = new MolAtom(110);
            String q = ae.getAttribute("mrvQueryProps");
            // The list is taken from the third character up to the first colon; for example,
            // "L,C,N:" yields "C,N", a two-element list. Without a colon, substring throws.
            StringTokenizer st = new StringTokenizer(q.substring(2, q.indexOf(':')), ",");
            int[] list = new int[st.countTokens()];
            for (int i = 0; i < list.length; i++) {
                list[i] = MolAtom.numOf(st.nextToken());
            }
            a.setList(list);
        } else if ("*".equals(el)) {
            a = new MolAtom(118);
        } else {
            a = new MolAtom(MolAtom.numOf(el));
            // numOf gives 0 for a symbol it does not know, and that is rejected.
            if (a.getAtno() == 0) {
                throw new IllegalArgumentException("Unknown element: " + el);
            }
        }
        if (ae.hasAttribute("formalCharge")) {
            a.setCharge(Integer.parseInt(ae.getAttribute("formalCharge")));
        }
        // Missing coordinates default to 0, and z is always 0.
        double x = ae.hasAttribute("x2") ? Double.parseDouble(ae.getAttribute("x2")) : 0;
        double y = ae.hasAttribute("y2") ? Double.parseDouble(ae.getAttribute("y2")) : 0;
        a.setXYZ(x, y, 0);
        String ap = ae.getAttribute("attachmentPoint");
        // "both" maps to 3, an absent attribute to 0, and anything else must be an integer.
        a.setAttach("both".equals(ap) ? 3 : (ap.length() == 0) ? 0 : Integer.parseInt(ap));
        if (ae.hasAttribute("mrvLinkNodeRep")) {
            String rep = ae.getAttribute("mrvLinkNodeRep");
            // "1-3" gives minimum 1 and maximum 3. With no dash, indexOf returns -1 and substring
            // throws.
            int dash = rep.indexOf('-');
            a.setMinRepetitions(Integer.parseInt(rep.substring(0, dash)));
            a.setMaxRepetitions(Integer.parseInt(rep.substring(dash + 1)));
        }
        return a;
    }

    private static int bondType(String order, String queryType) {
        // A query type overrides order. Matching ignores case, and an unknown name throws.
        if (queryType.length() > 0) {
            String[] q = {"Any", "SD", "SA", "DA"};
            int[] types = {0, 5, 6, 7};
            for (int i = 0; i < q.length; i++) {
                if (q[i].equalsIgnoreCase(queryType)) {
                    return types[i];
                }
            }
            throw new IllegalArgumentException("Unknown query bond type: " + queryType);
        }
        // "A" maps to 4, and any other order must be an integer, so a bond with neither attribute
        // fails in parseInt.
        return "A".equals(order) ? 4 : Integer.parseInt(order);
    }

    private Sgroup readSgroup(Element se, Map ids) {
        String role = se.getAttribute("role");
        Sgroup sg;
        if ("SruSgroup".equals(role)) {
            RepeatingUnitSgroup ru = new RepeatingUnitSgroup();
            ru.setSubscript(se.getAttribute("title"));
            // Only the value "hh" gives connectivity 1; any other or missing value gives 0.
            ru.setConnectivity("hh".equals(se.getAttribute("connect")) ? 1 : 0);
            sg = ru;
        } else if ("SuperatomSgroup".equals(role)) {
            sg = new SuperatomSgroup(se.getAttribute("title"));
        } else if ("MulticenterSgroup".equals(role)) {
            MulticenterSgroup mc = new MulticenterSgroup();
            mc.setCentralAtom(atom(ids, se.getAttribute("center")));
            sg = mc;
        } else {
            throw new IllegalArgumentException("Unknown sgroup role: " + role);
        }
        // atomRefs is a whitespace-separated list of atom ids from the enclosing molecule.
        StringTokenizer st = new StringTokenizer(se.getAttribute("atomRefs"));
        while (st.hasMoreTokens()) {
            sg.add(atom(ids, st.nextToken()));
        }
        return sg;
    }

    private static void readProperties(Element e, Molecule mol) {
        Element list = child(e, "propertyList");
        if (list != null) {
            List props = children(list, "property");
            for (int i = 0; i < props.size(); i++) {
                Element p = (Element) props.get(i);
                Element scalar = child(p, "scalar");
                // A property without a scalar child is stored with an empty value.
                mol.setProperty(p.getAttribute("title"), (scalar == null) ? "" : scalar.getTextContent());
            }
        }
    }
}
