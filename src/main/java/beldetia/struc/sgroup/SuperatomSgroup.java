package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

import java.util.Map;

/**
 * A superatom (abbreviated group): its atoms are shown as one pseudo atom named by the title.
 */
public class SuperatomSgroup extends Sgroup {
    private MolAtom superAtom;

    public SuperatomSgroup(String title) {
        super(1);
        superAtom = new MolAtom(117);
        // The title names both the pseudo atom and the subscript; newInstance reads it back from
        // the subscript.
        superAtom.setAliasstr(title);
        setSubscript(title);
    }

    /**
     * Returns the atom that stands for the group.
     */
    public MolAtom getSuperAtom() {
        return superAtom;
    }

    @Override
    protected Sgroup cloneSgroup(Map atomMap) {
        SuperatomSgroup s = (SuperatomSgroup) super.cloneSgroup(atomMap);
        // The copy gets its own clone of the atom, so the two groups do not share one atom object.
        s.superAtom = superAtom.cloneAtom();
        return s;
    }

    @Override
    protected Sgroup newInstance() {
        return new SuperatomSgroup(getSubscript());
    }
}
