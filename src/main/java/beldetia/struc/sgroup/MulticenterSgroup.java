package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

import java.util.Map;

/**
 * A multicenter group (type 14): its central atom (118) stands for a bond
 * that may go to any of its atoms.
 */
public class MulticenterSgroup extends Sgroup {
    private MolAtom centralAtom = null;

    public MulticenterSgroup() {
        super(14);
    }

    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    public void setCentralAtom(MolAtom atom) {
        this.centralAtom = atom;
    }

    public MolAtom[] getAtomArray() {
        // Returns a new array on each call.
        return (MolAtom[]) atoms.toArray(new MolAtom[atoms.size()]);
    }

    @Override
    protected Sgroup cloneSgroup(Map atomMap) {
        // The cast holds because newInstance returns a MulticenterSgroup. The central atom becomes
        // null when the map lacks it.
        MulticenterSgroup s = (MulticenterSgroup) super.cloneSgroup(atomMap);
        s.centralAtom = (MolAtom) atomMap.get(centralAtom);
        return s;
    }

    @Override
    protected Sgroup newInstance() {
        return new MulticenterSgroup();
    }
}
