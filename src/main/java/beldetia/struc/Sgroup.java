package beldetia.struc;

import java.util.ArrayList;
import java.util.Map;

/**
 * A group of atoms of a molecule (repeating unit, superatom, multicenter, mixture).
 */
public class Sgroup {
    private int type;
    protected ArrayList atoms = new ArrayList();
    Molecule parentMolecule = null;
    private Sgroup parentSgroup = null;
    private String subscript = null;

    public Sgroup(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public MolAtom getAtom(int i) {
        return (MolAtom) atoms.get(i);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public boolean hasAtom(MolAtom atom) {
        return atoms.contains(atom);
    }

    public void add(MolAtom atom) {
        atoms.add(atom);
    }

    public void removeAtom(MolAtom atom) {
        atoms.remove(atom);
    }

    public Molecule getParentMolecule() {
        return parentMolecule;
    }

    /**
     * Returns the enclosing sgroup, or null.
     */
    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    public void setParentSgroup(Sgroup parent) {
        this.parentSgroup = parent;
    }

    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String subscript) {
        this.subscript = subscript;
    }

    /**
     * Tells whether this is a numbered component of an ordered mixture.
     */
    public boolean isOrderedComponentSgroup() {
        // Needs a subscript as well as the type.
        return type == 13 && subscript != null;
    }

    /**
     * Returns a view of the sgroup's atoms and the bonds among them.
     */
    public SelectionMolecule getSgroupGraph() {
        SelectionMolecule sel = new SelectionMolecule();
        for (int i = 0; i < atoms.size(); i++) {
            sel.add(getAtom(i));
        }
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                // Keeps only bonds with both ends in the group. Each such bond is met from both
                // ends, so the indexOf check adds it once.
                if (hasAtom(b.getOtherAtom(a)) && sel.indexOf(b) == -1) {
                    sel.add(b);
                }
            }
        }
        return sel;
    }

    /**
     * Copies the sgroup onto the atoms given by the map (old atom to new atom).
     */
    protected Sgroup cloneSgroup(Map atomMap) {
        // newInstance keeps the type and any subclass fields. Atoms with no entry in the map are
        // dropped, and the parent molecule and parent sgroup are left unset.
        Sgroup s = newInstance();
        s.subscript = subscript;
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = (MolAtom) atomMap.get(atoms.get(i));
            if (a != null) {
                s.atoms.add(a);
            }
        }
        return s;
    }

    protected Sgroup newInstance() {
        return new Sgroup(type);
    }
}
