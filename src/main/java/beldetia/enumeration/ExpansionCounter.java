package beldetia.enumeration;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.IntRange;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Counts the structures that the enumeration of a Markush structure yields
 * (without a filter): the product over the marked features of an atom list's
 * length, a query bond's type count, a multicenter bond's positions and types,
 * an R atom's sum over its members, a link node's sum over r of c^r and a
 * repeating unit's sum over its subscripts s of c^s (c: the count of the
 * repeated part); for a reaction the product over its components.
 */
public class ExpansionCounter implements Licensable {

    /**
     * Thrown by <code>countExpansions()</code> when the count is past the long range.
     */
    public static class ArithmeticOverflowException extends ExpansionException {
        /**
         * Carries the full count in its message, because the long cannot hold it.
         */
        public ArithmeticOverflowException(String message) {
            super(message);
        }
    }

    private Molecule molecule = null;
    private boolean enumHomology = false;
    private boolean approximate = false;
    private String licenseEnvironment = "";

    public ExpansionCounter() {
    }

    /**
     * Counts the molecule with the marks it has.
     */
    public ExpansionCounter(Molecule mol) {
        this.molecule = mol;
    }

    /**
     * Counts a copy of the molecule with the given graph-union atoms marked (all if null).
     */
    public void setMolecule(Molecule mol, int[] atoms) {
        // Marks are set on a clone, so the caller's molecule keeps its own marks. The constructor
        // taking a molecule counts it without cloning.
        molecule = mol.cloneMolecule();
        EnumeratorFactory.markAtoms(molecule, atoms);
    }

    /**
     * Sets whether homology groups are enumerated, and so counted by their definitions.
     */
    public void setEnumHomology(boolean enumHomology) {
        this.enumHomology = enumHomology;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Markush Enumeration Plugin", licenseEnvironment);
    }

    public void setLicenseEnvironment(String environment) {
        this.licenseEnvironment = environment;
    }

    /**
     * Tells whether the last count took a marked homology group as one structure.
     */
    public boolean isApproximateCount() {
        return approximate;
    }

    /**
     * Returns the count.
     * @throws ArithmeticOverflowException if it is past <code>Long.MAX_VALUE</code>
     */
    public long countExpansions() throws ExpansionException {
        BigInteger count = countExpansionsLarge();
        // A bitLength over 63 means the count is at least 2^63, which is one past Long.MAX_VALUE.
        if (count.bitLength() > 63) {
            throw new ArithmeticOverflowException("Too many structures: " + count);
        }
        return count.longValue();
    }

    public BigInteger countExpansionsLarge() throws ExpansionException {
        // This is reset on each call; count() ORs in every reaction component.
        approximate = false;
        return count(molecule);
    }

    /**
     * Returns the number of decimal digits of the count.
     */
    public int countExpansionsMagnitude() throws ExpansionException {
        // For example, a count of 1000 gives 4. A count of 0 gives 1.
        return countExpansionsLarge().toString().length();
    }

    /**
     * Counts the expansions of the part that the link node of the given index repeats.
     */
    public BigInteger countChildrenExpansionsLarge(int linkAtomIndex) throws ExpansionException {
        MolAtom link = molecule.getAtom(linkAtomIndex);
        HashSet skip = new HashSet();
        // The link itself is skipped so that the recursive count does not treat it as its own
        // nested link node.
        skip.add(link);
        return countRegion(molecule, owner(molecule), linkPart(link), skip);
    }

    /**
     * Counts the expansions of each member of the R-group of the R atom of the given index.
     */
    public BigInteger[] countExpansionsInRgroupMemberNodesLarge(int rAtomIndex) throws ExpansionException {
        // Throws ClassCastException if the molecule is not an R-group query.
        RgMolecule rgm = (RgMolecule) molecule;
        int index = rgm.findRgroupIndex(rgm.getAtom(rAtomIndex).getRgroup());
        BigInteger[] counts = new BigInteger[rgm.getRgroupMemberCount(index)];
        for (int j = 0; j < counts.length; j++) {
            counts[j] = countMolecule(rgm, rgm.getRgroupMember(index, j));
        }
        return counts;
    }

    /**
     * Counts the expansions of one unit of the repeating unit of the given sgroup index.
     */
    public BigInteger countRepUnitChildrenExpansionsLarge(int sgroupIndex) throws ExpansionException {
        Sgroup sg = molecule.getSgroup(sgroupIndex);
        HashSet skip = new HashSet();
        // The unit's own sgroup is skipped, or the recursion would count it again as a repeating
        // unit.
        skip.add(sg);
        return countRegion(molecule, sg.getParentMolecule(), atomsOf(sg), skip);
    }

    private BigInteger count(Molecule mol) throws ExpansionException {
        if (mol instanceof RxnMolecule) {
            BigInteger ret = BigInteger.ONE;
            ArrayList components = ((RxnMolecule) mol).getComponents();
            for (int i = 0; i < components.size(); i++) {
                // A reaction with no components counts 1.
                ret = ret.multiply(count((Molecule) components.get(i)));
            }
            return ret;
        }
        if (enumHomology && HomologyConstants.containsHomology(mol)) {
            try {
                // The converted molecule replaces mol for the rest of the count. Conversion errors
                // become the checked ExpansionException.
                mol = new HomologyConversionUtil(mol, true).getConvertedMol();
            } catch (IllegalArgumentException e) {
                throw new ExpansionException(e.getMessage(), e);
            }
        }
        // Any homology group still present adds no factor in countRegion, so it counts as one
        // structure.
        approximate |= HomologyConstants.containsHomology(mol);
        return countMolecule(mol, owner(mol));
    }

    private static Molecule owner(Molecule mol) {
        // An R-group query is counted from its root; R atoms there pull in their members.
        return (mol instanceof RgMolecule) ? ((RgMolecule) mol).getRoot() : mol;
    }

    private BigInteger countMolecule(Molecule top, Molecule part) {
        ArrayList atoms = new ArrayList();
        for (int i = 0; i < part.getAtomCount(); i++) {
            atoms.add(part.getAtom(i));
        }
        return countRegion(top, part, atoms, new HashSet());
    }

    private static List atomsOf(Sgroup sg) {
        ArrayList atoms = new ArrayList();
        for (int i = 0; i < sg.getAtomCount(); i++) {
            atoms.add(sg.getAtom(i));
        }
        return atoms;
    }

    /**
     * The atoms reached from the link node without its two outer bonds.
     */
    private static List linkPart(MolAtom link) {
        MolBond out0 = link.getBond(link.getLinkNodeOuterAtom(0));
        MolBond out1 = link.getBond(link.getLinkNodeOuterAtom(1));
        ArrayList part = new ArrayList();
        part.add(link);
        // Breadth-first growth over a list that grows while it is walked. Only the two outer bonds
        // are never crossed, so anything reachable around a ring is pulled in as well.
        for (int k = 0; k < part.size(); k++) {
            MolAtom a = (MolAtom) part.get(k);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                if (b != out0 && b != out1 && !part.contains(a.getLigand(j))) {
                    part.add(a.getLigand(j));
                }
            }
        }
        return part;
    }

    /**
     * Counts the features lying in the region: link nodes and repeating units
     * first (their parts counted on their own), then the remaining atoms and bonds.
     */
    private BigInteger countRegion(Molecule top, Molecule owner, List region, Set skip) {
        BigInteger ret = BigInteger.ONE;
        Set covered = new HashSet();
        ArrayList parts = new ArrayList();
        ArrayList links = new ArrayList();
        for (int i = 0; i < region.size(); i++) {
            MolAtom a = (MolAtom) region.get(i);
            if (a.isLinkNode() && ExpansionUtil.isMarkedAtom(a) && !skip.contains(a)) {
                List part = linkPart(a);
                // This keeps a nested count from reaching outside the region being counted.
                part.retainAll(region);
                links.add(a);
                parts.add(part);
            }
        }
        for (int i = 0; i < links.size(); i++) {
            MolAtom link = (MolAtom) links.get(i);
            boolean outermost = true;
            // A link lying inside another link's part is not outermost. It is counted by the
            // recursive call for the enclosing link.
            for (int j = 0; j < links.size() && outermost; j++) {
                outermost = (i == j) || !((List) parts.get(j)).contains(link);
            }
            if (outermost) {
                Set inner = new HashSet(skip);
                inner.add(link);
                BigInteger c = countRegion(top, owner, (List) parts.get(i), inner);
                BigInteger sum = BigInteger.ZERO;
                // This sums c^r over the repetition range. With c = 2, min 1 and max 3, the sum is
                // 2 + 4 + 8 = 14. If min > max, the sum is 0 and the whole product becomes 0.
                for (int r = link.getMinRepetitions(); r <= link.getMaxRepetitions(); r++) {
                    sum = sum.add(c.pow(r));
                }
                ret = ret.multiply(sum);
                covered.addAll((List) parts.get(i));
            }
        }
        for (int i = 0; i < owner.getSgroupCount(); i++) {
            Sgroup sg = owner.getSgroup(i);
            List unit = atomsOf(sg);
            // Only units lying wholly in the region and not already inside a counted link part
            // qualify. Polymer sgroups are left out.
            if (sg instanceof RepeatingUnitSgroup && !PolymerUtil.isPolymerSgroup(sg)
                    && ExpansionUtil.isMarkedSgroup(sg) && region.containsAll(unit)
                    && !covered.containsAll(unit) && !skip.contains(sg) && outermostUnit(owner, sg, region, skip)) {
                Set inner = new HashSet(skip);
                inner.add(sg);
                BigInteger c = countRegion(top, owner, unit, inner);
                BigInteger sum = BigInteger.ZERO;
                IntRange range = new IntRange(sg.getSubscript());
                while (range.hasNext()) {
                    // With c = 3 and subscripts 1 and 2, the sum is 3 + 9 = 12.
                    sum = sum.add(c.pow(range.next()));
                }
                ret = ret.multiply(sum);
                covered.addAll(unit);
                // The unit joins parts so that samePart skips bonds inside it, which were already
                // counted in the recursion.
                parts.add(unit);
            }
        }
        Set bonds = new HashSet();
        for (int i = 0; i < region.size(); i++) {
            MolAtom a = (MolAtom) region.get(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                MolAtom other = a.getLigand(j);
                // Bonds inside a counted part, and bonds leaving the region, add nothing here.
                // bonds.add stops a bond seen from both ends being counted twice.
                if (region.contains(other) && !(covered.contains(a) && covered.contains(other) && samePart(parts, a, other))
                        && bonds.add(b)) {
                    ret = ret.multiply(BigInteger.valueOf(bondCount(top, b)));
                }
            }
            // Bonds were handled above, so bonds of covered or unmarked atoms still count. Covered
            // atoms were counted in their part.
            if (covered.contains(a) || !ExpansionUtil.isMarkedAtom(a)) {
                continue;
            }
            // An atom list with a null list adds no factor.
            if (a.getAtno() == 110 && a.getList() != null) {
                ret = ret.multiply(BigInteger.valueOf(a.getList().length));
            } else if (a.getAtno() == 115 && top instanceof RgMolecule) {
                RgMolecule rgm = (RgMolecule) top;
                int index = rgm.findRgroupIndex(a.getRgroup());
                // An R atom whose R-group is not found adds no factor. An R-group with no members
                // makes the sum, and so the whole count, 0.
                if (index != -1) {
                    BigInteger sum = BigInteger.ZERO;
                    for (int j = 0; j < rgm.getRgroupMemberCount(index); j++) {
                        // Members are counted against top, so R atoms nested in a member resolve
                        // in the same query.
                        sum = sum.add(countMolecule(top, rgm.getRgroupMember(index, j)));
                    }
                    ret = ret.multiply(sum);
                }
            }
        }
        return ret;
    }

    private static boolean outermostUnit(Molecule owner, Sgroup sg, List region, Set skip) {
        for (int i = 0; i < owner.getSgroupCount(); i++) {
            Sgroup other = owner.getSgroup(i);
            if (other != sg && other instanceof RepeatingUnitSgroup && !PolymerUtil.isPolymerSgroup(other)
                    && !skip.contains(other) && other.getAtomCount() > sg.getAtomCount() && region.containsAll(atomsOf(other))
                    && atomsOf(other).containsAll(atomsOf(sg))) {
                return false;
            }
        }
        return true;
    }

    private static boolean samePart(List parts, MolAtom a, MolAtom b) {
        for (int i = 0; i < parts.size(); i++) {
            List part = (List) parts.get(i);
            if (part.contains(a) && part.contains(b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The variants of a bond: positions and types of a multicenter bond, the types of a query bond.
     */
    private static int bondCount(Molecule top, MolBond b) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        // A bond with an unmarked end has a single variant.
        if (!ExpansionUtil.isMarkedAtom(a1) || !ExpansionUtil.isMarkedAtom(a2)) {
            return 1;
        }
        int types = ExpansionUtil.BOND_TYPES[b.getType()].length;
        if ((a1.getAtno() == 118 || a2.getAtno() == 118) && b.getType() != 9) {
            // For example, a multicenter end over 3 atoms, a plain other end and 2 bond types give
            // 3 * 1 * 2 = 6.
            return positions(top, a1) * positions(top, a2) * types;
        }
        return b.isQuery() ? types : 1;
    }

    private static int positions(Molecule top, MolAtom a) {
        if (a.getAtno() != 118) {
            return 1;
        }
        MulticenterSgroup sg = top.findContainingMulticenterSgroup(a);
        // A multicenter atom outside any multicenter sgroup has one position.
        return (sg == null) ? 1 : sg.getAtomCount();
    }
}
