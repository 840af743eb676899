package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.MolFilter;

import java.util.ArrayList;

/**
 * Creates the enumerator of a molecule and hands out the feature enumerators
 * that a <code>CombinationEnumerator</code> chains.
 * Feature bits: 1 R-groups, 8 atom lists, 16 bond lists, 32 link nodes,
 * 2048 repeating units, 4096 multicenter bonds.
 */
public class EnumeratorFactory {
    /**
     * Valence check filter.
     */
    public static final MolFilter FILTER_VALENCE = new ValenceFilter();

    /**
     * The features in the order the enumerators are tried.
     */
    private static final int[] FEATURE_ORDER = {32, 2048, 1, 4096, 8, 16};

    /**
     * 6201 is the sum of all six feature bits: 1 + 8 + 16 + 32 + 2048 + 4096.
     */
    private int features = 6201;
    private MolFilter filter = null;
    private boolean random = false;
    private boolean alignScaffold = false;
    private int coloring = 0;
    private boolean enumCodeNeeded = false;
    private String structureId = null;
    private boolean enumHomology = false;

    /**
     * Creates a factory of all features (6201).
     */
    public EnumeratorFactory() {
    }

    /**
     * Creates a factory of the given features.
     */
    public EnumeratorFactory(int features) {
        this.features = features;
    }

    public void setFilter(MolFilter filter) {
        this.filter = filter;
    }

    public void setRandom(boolean random) {
        this.random = random;
    }

    public void setAlignScaffold(boolean alignScaffold) {
        this.alignScaffold = alignScaffold;
    }

    public void setColoring(int coloring) {
        this.coloring = coloring;
    }

    public void setEnumCodeNeeded(boolean enumCodeNeeded) {
        this.enumCodeNeeded = enumCodeNeeded;
    }

    public void setStructureID(String structureId) {
        this.structureId = structureId;
    }

    public void setEnumerateHomology(boolean enumHomology) {
        this.enumHomology = enumHomology;
    }

    /**
     * Creates the enumerator of the whole molecule.
     */
    public MolEnumerator createEnumerator(Molecule mol) {
        return createEnumerator(mol, null);
    }

    /**
     * Marks the given graph-union atoms (all if null) and creates the enumerator:
     * a <code>RxnMolEnumerator</code> for a reaction, a <code>CombinationEnumerator</code>
     * for a Markush structure, a <code>SimpleEnumerator</code> otherwise.
     * @throws IllegalArgumentException for an atom index outside the molecule
     */
    public MolEnumerator createEnumerator(Molecule mol, int[] atoms) {
        // Marking comes first so that whichever enumerator is built below sees the marks. A bad
        // index throws before any enumerator exists.
        markAtoms(mol, atoms);
        MolEnumerator en;
        if (mol instanceof RxnMolecule) {
            en = new RxnMolEnumerator();
            en.setFeatures(features);
            en.setMol(mol);
            en.setRandom(random);
        } else if (ExpansionUtil.isMarkushMolecule(mol)) {
            CombinationEnumerator ce = new CombinationEnumerator();
            ce.setFactory(this);
            ce.setFeatures(features);
            ce.setEnumerateHomology(enumHomology);
            ce.setMol(mol);
            ce.setRandom(random);
            ce.setAlignScaffold(alignScaffold);
            ce.setColoring(coloring);
            ce.setEnumCodeNeeded(enumCodeNeeded);
            ce.setStructureID(structureId);
            en = ce;
        } else {
            en = new SimpleEnumerator(mol);
            en.setRandom(random);
        }
        // Every kind of enumerator gets the filter, including a null one.
        en.setFilter(filter);
        return en;
    }

    /**
     * Marks the given graph-union atoms of the molecule, all of them if null.
     * @throws IllegalArgumentException for an atom index outside the molecule
     */
    static void markAtoms(Molecule mol, int[] atoms) {
        if (atoms == null) {
            ExpansionUtil.unmarkUnionAtoms(mol);
        } else {
            int n = mol.getGraphUnion().getAtomCount();
            // All indices are checked before any atom is marked, so an out-of-range index leaves
            // the existing marks unchanged.
            for (int i = 0; i < atoms.length; i++) {
                if (atoms[i] < 0 || atoms[i] >= n) {
                    // The message reports the index plus one: index -1 shows as 0, and index n
                    // shows as n + 1.
                    throw new IllegalArgumentException("Atom index out of range: " + (atoms[i] + 1));
                }
            }
            ExpansionUtil.markUnionAtoms(mol, atoms);
        }
    }

    /**
     * Returns a fresh enumerator of the first of the given features, in a fixed
     * order, that has more elements for the molecule; null if none has.
     */
    public MolEnumerator getFirstEnumeratorClone(Molecule mol, ArrayList enumeratorStack,
            int features, String licenseEnvironment) {
        // The loop follows FEATURE_ORDER, not bit order: link nodes come first and bond lists
        // last.
        for (int i = 0; i < FEATURE_ORDER.length; i++) {
            if (!isEnumeratedFeature(FEATURE_ORDER[i], features)) {
                continue;
            }
            MolEnumerator en = newFeatureEnumerator(FEATURE_ORDER[i]);
            en.setRandom(random);
            en.setEnumCodeNeeded(enumCodeNeeded);
            en.setColoring(coloring);
            en.setLicenseEnvironment(licenseEnvironment);
            en.setMol(mol);
            // An enumerator with nothing to enumerate for this molecule is dropped, and the next
            // feature is tried.
            if (en.hasMoreElements()) {
                return en;
            }
        }
        return null;
    }

    private static MolEnumerator newFeatureEnumerator(int feature) {
        switch (feature) {
        case 32:
            return new LinkAtomEnumerator();
        case 2048:
            return new RepeatingUnitEnumerator();
        case 1:
            return new RgroupEnumerator();
        case 4096:
            return new MultiBondEnumerator();
        case 8:
            return new AtomListEnumerator();
        // Only 16 reaches this branch from FEATURE_ORDER. Any other unmatched value would also get
        // a bond list enumerator.
        default:
            return new BondListEnumerator();
        }
    }

    /**
     * Tells whether the feature has a bit in common with the features.
     */
    public static boolean isEnumeratedFeature(int feature, int features) {
        // A shared bit is enough: feature 8 against 6201 gives true, and feature 2 against 6201
        // gives false.
        return (feature & features) != 0;
    }
}
