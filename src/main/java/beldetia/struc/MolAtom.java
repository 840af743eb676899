package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An atom of a molecule graph. Special atom numbers: 110 atom list, 112 helper atom,
 * 115 R atom, 117 pseudo atom, 118 multicenter atom.
 */
public class MolAtom {
    /**
     * Index i holds the symbol of atom number i + 1, so numbers 1 to 103 have symbols. The special
     * numbers above that have none.
     */
    private static final String[] SYMBOLS = ("H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca "
            + "Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn "
            + "Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg "
            + "Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr").split(" ");

    private int atno;
    private int[] list = null;
    private int charge = 0;
    /**
     * -1 means not set; the count is then derived from the valences.
     */
    private int implicitH = -1;
    private int attach = 0;
    private int rgroup = 0;
    private String aliasstr = null;
    private double x = 0, y = 0, z = 0;
    private boolean selected = false;
    private int setSeq = 0;
    private int minRepetitions = 1;
    private int maxRepetitions = 1;
    /**
     * Bond-list positions; -1 means unset.
     */
    private int[] linkNodeOuter = {-1, -1};
    private boolean valenceError = false;
    private HashMap qprops = new HashMap();
    /**
     * Kept in step with the molecule's bond list by Molecule.add and removeEdge. Molecule.add sets
     * parent.
     */
    ArrayList bonds = new ArrayList();
    CGraph parent = null;

    /**
     * Creates an atom of the given atom number.
     */
    public MolAtom(int atno) {
        this.atno = atno;
    }

    /**
     * Returns the atom number of an element symbol, 0 if unknown.
     */
    public static int numOf(String symbol) {
        for (int i = 0; i < SYMBOLS.length; i++) {
            // Matching is case-sensitive, so "cl" gives 0.
            if (SYMBOLS[i].equals(symbol)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Returns the element symbol of an atom number, null if it is no element.
     */
    public static String symbolOf(int atno) {
        return (atno >= 1 && atno <= SYMBOLS.length) ? SYMBOLS[atno - 1] : null;
    }

    /**
     * Returns the element symbol, or null for special atoms.
     */
    public String getSymbol() {
        return symbolOf(atno);
    }

    /**
     * Copies the atom's own data (not its bonds).
     */
    public MolAtom cloneAtom() {
        MolAtom a = new MolAtom(atno);
        // The list array is shared with the copy, while linkNodeOuter and the query properties are
        // copied. Bonds, parent and the valence error flag are not copied.
        a.list = list;
        a.charge = charge;
        a.implicitH = implicitH;
        a.attach = attach;
        a.rgroup = rgroup;
        a.aliasstr = aliasstr;
        a.x = x;
        a.y = y;
        a.z = z;
        a.selected = selected;
        a.setSeq = setSeq;
        a.minRepetitions = minRepetitions;
        a.maxRepetitions = maxRepetitions;
        a.linkNodeOuter = linkNodeOuter.clone();
        a.qprops = (HashMap) qprops.clone();
        return a;
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
    }

    /**
     * Returns the atom numbers of an atom list atom.
     */
    public int[] getList() {
        return list;
    }

    public void setList(int[] list) {
        this.list = list;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    /**
     * Returns the implicit hydrogen count: the one set, or else the one the
     * smallest usual valence that holds the bonds leaves.
     */
    public int getImplicitHcount() {
        if (implicitH >= 0) {
            return implicitH;
        }
        int[] valences = Valences.of(atno, charge);
        if (valences == null) {
            return 0;
        }
        // The 0.01 absorbs rounding: a sum of 3.0000001 counts as 3, while 4.5 rounds up to 5.
        // With valences {2, 4, 6} and a sum of 3, the smallest fitting valence is 4, giving 1
        // hydrogen.
        int used = (int) Math.ceil(Valences.bondOrderSum(this) - 0.01);
        for (int v : valences) {
            if (v >= used) {
                return v - used;
            }
        }
        // Bonds beyond the last valence give 0, never a negative count.
        return 0;
    }

    public void setImplicitHcount(int count) {
        this.implicitH = count;
    }

    public int getAttach() {
        return attach;
    }

    public void setAttach(int attach) {
        this.attach = attach;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int rgroup) {
        this.rgroup = rgroup;
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String aliasstr) {
        this.aliasstr = aliasstr;
    }

    /**
     * Tells whether this is a pseudo atom (atom number 117).
     */
    public boolean isPseudo() {
        return atno == 117;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int setSeq) {
        this.setSeq = setSeq;
    }

    public Object getQProp(String key) {
        return qprops.get(key);
    }

    /**
     * Sets a query property; null removes it.
     */
    public void setQProp(String key, Object value) {
        if (value == null) {
            qprops.remove(key);
        } else {
            qprops.put(key, value);
        }
    }

    /**
     * Returns an integer query property, -1 if the atom has none of that key.
     */
    public int getQPropAsInt(String key) {
        Object o = qprops.get(key);
        // Values that are not numbers also give -1.
        return (o instanceof Number) ? ((Number) o).intValue() : -1;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public int getEdgeCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return (MolBond) bonds.get(i);
    }

    /**
     * Returns the atom at the other end of the i-th bond.
     */
    public MolAtom getLigand(int i) {
        return getBond(i).getOtherAtom(this);
    }

    /**
     * Returns the bond to the given atom, or null.
     */
    public MolBond getEdgeTo(MolAtom other) {
        for (int i = 0; i < bonds.size(); i++) {
            // The first bond to the atom is returned.
            if (getLigand(i) == other) {
                return getBond(i);
            }
        }
        return null;
    }

    /**
     * Returns the graph that holds the atom.
     */
    public CGraph getParent() {
        return parent;
    }

    /**
     * Tells whether the atom is a link node, that is more than one repetition is allowed.
     */
    public boolean isLinkNode() {
        return maxRepetitions > 1;
    }

    public int getMinRepetitions() {
        return minRepetitions;
    }

    public void setMinRepetitions(int n) {
        this.minRepetitions = n;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int n) {
        this.maxRepetitions = n;
    }

    /**
     * Returns the position in this atom's bond list of the k-th (0 or 1) outer bond of the link node.
     */
    public int getLinkNodeOuterAtom(int k) {
        // Only k of 0 or 1 is valid.
        return linkNodeOuter[k];
    }

    public void setLinkNodeOuterAtom(int k, int i) {
        linkNodeOuter[k] = i;
    }

    public boolean hasValenceError() {
        return valenceError;
    }

    /**
     * Set only by the valence check.
     */
    void setValenceError(boolean error) {
        this.valenceError = error;
    }
}
