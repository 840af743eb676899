/*
 * Keeps an R-group query as a root molecule plus members held in two parallel lists, one of ids
 * and one of member lists, and sends each operation either to the root or to whichever molecule
 * holds the given atom. Counts, adding, fusing, transforming and fragment searches use the root
 * only, while atoms past the root count, sgroups and removals reach the members.
 */
package beldetia.struc;

import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Map;

/**
 * An R-group query: a root molecule and R-group definitions, each an id and its members.
 * Atom and bond counts, adding and fusing work on the root; atom indexes refer to the
 * graph union: the root atoms first, then each member's atoms in R-group and member order.
 */
public class RgMolecule extends Molecule {
    /**
     * setRoot stores the given object itself, so later changes to that object show here.
     */
    private Molecule root = new Molecule();
    /**
     * Entry k pairs with entry k of rgroupMembers; only addRgroup grows either list, so both keep
     * the same length.
     */
    private ArrayList rgroupIds = new ArrayList();
    private ArrayList rgroupMembers = new ArrayList();

    public RgMolecule() {
    }

    public Molecule getRoot() {
        return root;
    }

    public void setRoot(Molecule root) {
        this.root = root;
    }

    private ArrayList members(int index) {
        return (ArrayList) rgroupMembers.get(index);
    }

    public int getRgroupCount() {
        return rgroupIds.size();
    }

    public int getRgroupId(int index) {
        return ((Integer) rgroupIds.get(index)).intValue();
    }

    /**
     * Returns the index of the R-group of the given id, -1 if none.
     */
    public int findRgroupIndex(int id) {
        // Integer.valueOf lets indexOf match the id by equals, and ids stay in the order addRgroup
        // first saw them.
        return rgroupIds.indexOf(Integer.valueOf(id));
    }

    public int getRgroupMemberCount(int index) {
        return members(index).size();
    }

    public Molecule getRgroupMember(int index, int j) {
        return (Molecule) members(index).get(j);
    }

    /**
     * Adds a member to the R-group of the given id, making the group if it is new.
     */
    public void addRgroup(int id, Molecule member) {
        // A repeated id appends to its existing group; a new id takes index size()-1 once both
        // lists have grown.
        int index = findRgroupIndex(id);
        if (index == -1) {
            rgroupIds.add(Integer.valueOf(id));
            rgroupMembers.add(new ArrayList());
            index = rgroupIds.size() - 1;
        }
        members(index).add(member);
    }

    /**
     * Returns the molecule (root or member) that holds the atom.
     */
    private Molecule ownerOf(MolAtom atom) {
        // The root is searched first, then members in R-group and member order; the first molecule
        // found wins, and null means none holds the atom.
        if (root.indexOf(atom) != -1) {
            return root;
        }
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                if (getRgroupMember(i, j).indexOf(atom) != -1) {
                    return getRgroupMember(i, j);
                }
            }
        }
        return null;
    }

    /**
     * Returns the R-group index and member index of the member holding the atom, packed
     * into a long; -1 for a root atom.
     */
    public long getRgroupMemberID(MolAtom atom) {
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                if (getRgroupMember(i, j).indexOf(atom) != -1) {
                    // The R-group index goes in the high 32 bits and the member index in the low
                    // ones: i = 2, j = 5 gives 8589934597, which the two getters below decode back
                    // to 2 and 5.
                    return ((long) i << 32) | j;
                }
            }
        }
        // Also returned for an atom that no member holds.
        return -1;
    }

    public int getRgroupIndex(long memberId) {
        return (int) (memberId >> 32);
    }

    public int getRgroupMemberIndex(long memberId) {
        return (int) memberId;
    }

    /**
     * Returns the id of the R-group whose member holds the atom, -1 for a root atom.
     */
    public int rgroupIdOf(MolAtom atom) {
        long id = getRgroupMemberID(atom);
        // The -1 case is tested first, since getRgroupIndex(-1) is -1 and getRgroupId would then
        // fail on that index.
        return (id == -1) ? -1 : getRgroupId(getRgroupIndex(id));
    }

    /**
     * Returns the root when no R-group is left, else this molecule.
     */
    public Molecule getSimplifiedMolecule() {
        // Returns the root itself, not a copy.
        return (getRgroupCount() == 0) ? root : this;
    }

    @Override
    public MoleculeGraph getGraphUnion() {
        SelectionMolecule union = new SelectionMolecule();
        // Root atoms go in first so that union indexes below the root count equal root indexes,
        // which getAtom and indexOf rely on.
        union.fuse(root, false);
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                union.fuse(getRgroupMember(i, j), false);
            }
        }
        return union;
    }

    @Override
    public int getAtomCount() {
        return root.getAtomCount();
    }

    @Override
    public MolAtom getAtom(int i) {
        if (i < root.getAtomCount()) {
            return root.getAtom(i);
        }
        // Reaches member atoms even though getAtomCount counts only the root, and builds a new
        // union on each call.
        return getGraphUnion().getAtom(i);
    }

    @Override
    public int indexOf(MolAtom atom) {
        int i = root.indexOf(atom);
        return (i != -1) ? i : getGraphUnion().indexOf(atom);
    }

    @Override
    public int getBondCount() {
        return root.getBondCount();
    }

    @Override
    public MolBond getBond(int i) {
        return root.getBond(i);
    }

    @Override
    public int indexOf(MolBond bond) {
        return root.indexOf(bond);
    }

    @Override
    public void add(MolAtom atom) {
        root.add(atom);
    }

    @Override
    public void add(MolBond bond) {
        root.add(bond);
    }

    @Override
    public void addSgroup(Sgroup sgroup) {
        root.addSgroup(sgroup);
    }

    @Override
    public void removeNode(MolAtom atom) {
        Molecule owner = ownerOf(atom);
        if (owner != null) {
            owner.removeNode(atom);
        }
    }

    @Override
    public void removeEdge(MolBond bond) {
        // The bond goes to the molecule holding its first atom; nothing happens if no molecule
        // holds that atom.
        Molecule owner = ownerOf(bond.getAtom1());
        if (owner != null) {
            owner.removeEdge(bond);
        }
    }

    @Override
    public void fuse(MoleculeGraph other, boolean check) {
        // Members are left unchanged.
        root.fuse(other, check);
    }

    @Override
    public void transform(CTransform3D t) {
        // Member atoms are not moved.
        root.transform(t);
    }

    @Override
    public int[] getFragIds() {
        return root.getFragIds();
    }

    @Override
    public void findFrag(int atom, MoleculeGraph into) {
        root.findFrag(atom, into);
    }

    @Override
    public void findFragById(int fragId, SelectionMolecule into) {
        root.findFragById(fragId, into);
    }

    @Override
    public void clonecopy(int[] atomIndexes, Molecule target) {
        root.clonecopy(atomIndexes, target);
    }

    private ArrayList allSgroups() {
        // Builds a fresh list on each call, with the root's sgroups first and then each member's
        // in R-group and member order, which is the order getSgroup(i) indexes.
        ArrayList all = new ArrayList(root.sgroups);
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                all.addAll(getRgroupMember(i, j).sgroups);
            }
        }
        return all;
    }

    @Override
    public int getSgroupCount() {
        return allSgroups().size();
    }

    @Override
    public Sgroup getSgroup(int i) {
        return (Sgroup) allSgroups().get(i);
    }

    @Override
    public Sgroup findSgroupOf(MolAtom atom) {
        Molecule owner = ownerOf(atom);
        // Asks only the molecule holding the atom; null if none does.
        return (owner == null) ? null : owner.findSgroupOf(atom);
    }

    @Override
    public MulticenterSgroup findContainingMulticenterSgroup(MolAtom atom) {
        Molecule owner = ownerOf(atom);
        return (owner == null) ? null : owner.findContainingMulticenterSgroup(atom);
    }

    @Override
    public void ungroupSgroup(Sgroup sgroup) {
        // Goes to the sgroup's recorded parent, root or member, not through this query.
        sgroup.getParentMolecule().ungroupSgroup(sgroup);
    }

    @Override
    public Object clone() {
        RgMolecule m = new RgMolecule();
        // Members are re-added under their own ids in the same order, so R-group and member
        // indexes in the copy match this one.
        m.root = root.cloneMolecule();
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                m.addRgroup(getRgroupId(i), getRgroupMember(i, j).cloneMolecule());
            }
        }
        copyRest(m);
        return m;
    }

    @Override
    public Molecule newInstance() {
        return new RgMolecule();
    }
}
