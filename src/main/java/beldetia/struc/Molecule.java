package beldetia.struc;

import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A molecule: atoms, bonds, sgroups and properties.
 */
public class Molecule extends MoleculeGraph implements Cloneable {
    protected ArrayList sgroups = new ArrayList();
    protected LinkedHashMap properties = new LinkedHashMap();
    MDocument document = null;
    /**
     * New molecules are 2D.
     */
    private int dim = 2;

    public Molecule() {
    }

    /**
     * Adds an atom; the molecule becomes its parent.
     */
    @Override
    public void add(MolAtom atom) {
        // No duplicate check is made. Adding takes ownership by setting the parent.
        atoms.add(atom);
        atom.parent = this;
    }

    /**
     * Adds a bond and appends it to the bond lists of its atoms.
     */
    @Override
    public void add(MolBond bond) {
        bonds.add(bond);
        // The order of an atom's bonds follows the order they were added, and getLigand indexes
        // depend on it.
        bond.getAtom1().bonds.add(bond);
        bond.getAtom2().bonds.add(bond);
    }

    /**
     * Adds an sgroup to the molecule.
     */
    public void addSgroup(Sgroup sgroup) {
        sgroups.add(sgroup);
        sgroup.parentMolecule = this;
    }

    /**
     * Removes the atom, its bonds, and the atom from the sgroups.
     */
    public void removeNode(MolAtom atom) {
        // Runs backwards because removeEdge shrinks this atom's bond list.
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            removeEdge(atom.getBond(i));
        }
        atoms.remove(atom);
        for (int i = 0; i < sgroups.size(); i++) {
            ((Sgroup) sgroups.get(i)).removeAtom(atom);
        }
    }

    public void removeNode(int i) {
        removeNode(getAtom(i));
    }

    /**
     * Removes the bond from the molecule and from the bond lists of its atoms.
     */
    public void removeEdge(MolBond bond) {
        bonds.remove(bond);
        bond.getAtom1().bonds.remove(bond);
        bond.getAtom2().bonds.remove(bond);
    }

    /**
     * Moves the atoms, bonds and (of a molecule) the sgroups of the other graph into this one.
     */
    @Override
    public void fuse(MoleculeGraph other, boolean check) {
        for (int i = 0; i < other.getAtomCount(); i++) {
            MolAtom a = other.getAtom(i);
            // With check false, atoms already present are added again. Added atoms take this
            // molecule as parent.
            if (!check || atoms.indexOf(a) == -1) {
                add(a);
            }
        }
        for (int i = 0; i < other.getBondCount(); i++) {
            if (!check || bonds.indexOf(other.getBond(i)) == -1) {
                // Only the molecule list gets the bond, since the atoms already hold it. Nothing
                // is removed from the other graph.
                bonds.add(other.getBond(i));
            }
        }
        if (other instanceof Molecule) {
            Molecule m = (Molecule) other;
            for (int i = 0; i < m.getSgroupCount(); i++) {
                // Sgroups are re-pointed to this molecule.
                addSgroup(m.getSgroup(i));
            }
        }
    }

    /**
     * Copies the given atoms and the bonds among them into the target; each copied atom
     * keeps the order of its bonds. Returns the map from old to new atoms.
     */
    Map copyAtoms(List from, Molecule target) {
        IdentityHashMap map = new IdentityHashMap();
        for (int i = 0; i < from.size(); i++) {
            MolAtom a = (MolAtom) from.get(i);
            MolAtom c = a.cloneAtom();
            map.put(a, c);
            target.add(c);
        }
        // Bonds are copied only when both ends are in the list.
        IdentityHashMap bmap = new IdentityHashMap();
        MoleculeGraph g = getGraphUnion();
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond b = g.getBond(i);
            MolAtom a1 = (MolAtom) map.get(b.getAtom1());
            MolAtom a2 = (MolAtom) map.get(b.getAtom2());
            if (a1 != null && a2 != null) {
                MolBond c = b.cloneBond(a1, a2);
                bmap.put(b, c);
                // Added to the list directly: add(MolBond) would order the atoms' bonds by the
                // molecule's bond order.
                target.bonds.add(c);
            }
        }
        // Rebuilding each copy's bond list in the original atom's order keeps getBond(j) indexes
        // and link node positions valid.
        for (int i = 0; i < from.size(); i++) {
            MolAtom a = (MolAtom) from.get(i);
            MolAtom c = (MolAtom) map.get(a);
            for (int j = 0; j < a.getBondCount(); j++) {
                Object nb = bmap.get(a.getBond(j));
                if (nb != null) {
                    c.bonds.add(nb);
                }
            }
        }
        return map;
    }

    /**
     * Returns a deep copy of the molecule: atoms, bonds, sgroups, properties and document.
     */
    @Override
    public Object clone() {
        Molecule m = newInstance();
        // Atoms are copied first, because sgroup copies need the atom map.
        Map map = copyAtoms(atoms, m);
        copySgroups(sgroups, map, m);
        copyRest(m);
        return m;
    }

    void copyRest(Molecule m) {
        // A shallow copy: property values are shared.
        m.properties = (LinkedHashMap) properties.clone();
        m.dim = dim;
        if (document != null) {
            // A document is created only if the original had one, and it gets that document's set
            // colours.
            new MDocument(m).cloneSets(document);
        }
    }

    static void copySgroups(List from, Map map, Molecule target) {
        IdentityHashMap smap = new IdentityHashMap();
        for (int i = 0; i < from.size(); i++) {
            Sgroup s = (Sgroup) from.get(i);
            Sgroup c = s.cloneSgroup(map);
            smap.put(s, c);
            target.addSgroup(c);
        }
        // Parents are linked in a second pass because a parent may come later in the list. A
        // parent that is null or not copied becomes null.
        for (int i = 0; i < from.size(); i++) {
            Sgroup s = (Sgroup) from.get(i);
            ((Sgroup) smap.get(s)).setParentSgroup((Sgroup) smap.get(s.getParentSgroup()));
        }
    }

    public Molecule cloneMolecule() {
        return (Molecule) clone();
    }

    /**
     * Returns a new empty molecule of the same class.
     */
    public Molecule newInstance() {
        // Subclasses return their own class so clone keeps the type.
        return new Molecule();
    }

    /**
     * Copies the atoms of the given indexes and the bonds among them into the target.
     */
    public void clonecopy(int[] atomIndexes, Molecule target) {
        ArrayList from = new ArrayList();
        for (int i = 0; i < atomIndexes.length; i++) {
            from.add(getAtom(atomIndexes[i]));
        }
        copyAtoms(from, target);
    }

    /**
     * Returns the graph of all atoms; for a plain molecule, itself.
     */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    /**
     * Returns the fragment (connected piece) number of each atom.
     */
    public int[] getFragIds() {
        int n = getAtomCount();
        int[] ids = new int[n];
        java.util.Arrays.fill(ids, -1);
        // Fragments are numbered from 0 in order of their lowest atom index. Atoms 0-1 and 3-0
        // bonded with atom 2 alone give {0, 0, 1, 0}.
        int frag = 0;
        for (int i = 0; i < n; i++) {
            if (ids[i] == -1) {
                for (Object o : component(getAtom(i))) {
                    ids[indexOf((MolAtom) o)] = frag;
                }
                frag++;
            }
        }
        return ids;
    }

    /**
     * Returns the atoms connected to the given one, in index order.
     */
    private List component(MolAtom start) {
        boolean[] seen = new boolean[getAtomCount()];
        ArrayList stack = new ArrayList();
        stack.add(start);
        seen[indexOf(start)] = true;
        while (!stack.isEmpty()) {
            MolAtom a = (MolAtom) stack.remove(stack.size() - 1);
            for (int j = 0; j < a.getBondCount(); j++) {
                int k = indexOf(a.getLigand(j));
                // Ligands outside this molecule (index -1) are not followed.
                if (k != -1 && !seen[k]) {
                    seen[k] = true;
                    stack.add(a.getLigand(j));
                }
            }
        }
        ArrayList ret = new ArrayList();
        // Collecting through the seen flags returns atoms in index order, whatever the walk order
        // was.
        for (int i = 0; i < seen.length; i++) {
            if (seen[i]) {
                ret.add(getAtom(i));
            }
        }
        return ret;
    }

    /**
     * Puts the connected piece holding the atom into the graph; the atoms are shared.
     * A molecule target also takes the sgroups lying wholly inside the piece.
     */
    public void findFrag(int atom, MoleculeGraph into) {
        addPart(component(getAtom(atom)), into);
    }

    /**
     * Puts the fragment of the given number into the selection.
     */
    public void findFragById(int fragId, SelectionMolecule into) {
        int[] ids = getFragIds();
        ArrayList part = new ArrayList();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == fragId) {
                part.add(getAtom(i));
            }
        }
        addPart(part, into);
    }

    private void addPart(List part, MoleculeGraph into) {
        for (int i = 0; i < part.size(); i++) {
            into.atoms.add(part.get(i));
            // Only a molecule target takes over the atoms' parent. The source's atoms and their
            // bond lists are shared, not copied.
            if (into instanceof Molecule) {
                ((MolAtom) part.get(i)).parent = into;
            }
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            if (part.contains(b.getAtom1()) && part.contains(b.getAtom2())) {
                into.bonds.add(b);
            }
        }
        if (into instanceof Molecule) {
            for (int i = 0; i < getSgroupCount(); i++) {
                Sgroup s = getSgroup(i);
                boolean inside = true;
                // An sgroup goes over only if all its atoms are in the part; an empty sgroup
                // always does. addSgroup re-points it to the target, while this molecule still
                // lists it.
                for (int j = 0; j < s.getAtomCount() && inside; j++) {
                    inside = part.contains(s.getAtom(j));
                }
                if (inside) {
                    ((Molecule) into).addSgroup(s);
                }
            }
        }
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return (Sgroup) sgroups.get(i);
    }

    /**
     * Returns the innermost sgroup holding the atom, or null.
     */
    public Sgroup findSgroupOf(MolAtom atom) {
        Sgroup best = null;
        int bestDepth = -1;
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup s = getSgroup(i);
            if (s.hasAtom(atom)) {
                int depth = 0;
                // Depth is the length of the parent chain. Ties keep the sgroup listed first.
                for (Sgroup p = s.getParentSgroup(); p != null; p = p.getParentSgroup()) {
                    depth++;
                }
                if (depth > bestDepth) {
                    best = s;
                    bestDepth = depth;
                }
            }
        }
        return best;
    }

    /**
     * Returns the multicenter sgroup whose centre, or one of whose atoms, the atom is.
     */
    public MulticenterSgroup findContainingMulticenterSgroup(MolAtom atom) {
        for (int i = 0; i < getSgroupCount(); i++) {
            if (getSgroup(i) instanceof MulticenterSgroup) {
                MulticenterSgroup s = (MulticenterSgroup) getSgroup(i);
                // The first matching sgroup in list order is returned.
                if (s.getCentralAtom() == atom || s.hasAtom(atom)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Removes the sgroup and keeps its atoms.
     */
    public void ungroupSgroup(Sgroup sgroup) {
        // An sgroup not in the molecule changes nothing. Its children are lifted to its own
        // parent, and atoms are untouched.
        if (sgroups.remove(sgroup)) {
            for (int i = 0; i < getSgroupCount(); i++) {
                if (getSgroup(i).getParentSgroup() == sgroup) {
                    getSgroup(i).setParentSgroup(sgroup.getParentSgroup());
                }
            }
        }
    }

    public void ungroupSgroup(Sgroup sgroup, int flags) {
        ungroupSgroup(sgroup);
    }

    /**
     * Returns a property as a string, null if not set.
     */
    public String getProperty(String key) {
        Object o = properties.get(key);
        // Values set as objects come back through toString.
        return (o == null) ? null : o.toString();
    }

    public void setProperty(String key, String value) {
        setPropertyObject(key, value);
    }

    /**
     * Null removes the key. Replacing a value keeps the key's place in insertion order.
     */
    public void setPropertyObject(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public MDocument getDocument() {
        return document;
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    /**
     * Marks the atoms whose bonds and charge exceed the allowed valences of their element;
     * query atoms are not checked.
     */
    public void valenceCheck() {
        Chemistry.valenceCheck(this);
    }

    /**
     * Tells whether the last valence check found an error.
     */
    public boolean hasValenceError() {
        // This reflects only the flags of the last check; later edits do not clear them.
        for (int i = getAtomCount() - 1; i >= 0; i--) {
            if (getAtom(i).hasValenceError()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the bonds of aromatic rings to type 4.
     */
    public void aromatize() {
        Chemistry.aromatize(this);
    }

    /**
     * Gives every atom fresh coordinates.
     * @param dim dimension, 2
     * @param options cleaning options
     */
    public void clean(int dim, String options) {
        // Options are not read. Every atom goes on a circle regardless of bonds, and the dimension
        // is recorded afterwards.
        Chemistry.clean(this);
        this.dim = dim;
    }

    /**
     * Writes the molecule in the given format; only "smarts" is known.
     */
    public String toFormat(String format) {
        // The format name ignores case, and the output ends with a newline.
        if (!"smarts".equalsIgnoreCase(format)) {
            throw new IllegalArgumentException("Unknown format: " + format);
        }
        return Chemistry.toSmarts(this) + "\n";
    }
}
