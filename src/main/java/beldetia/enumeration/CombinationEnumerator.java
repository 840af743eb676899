package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.license.LicenseHandler;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;
import beldetia.util.MolFilter;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Combination objective produces enumerated structures from the input combinatorial query.
 * In case of markush enumeration each input query feature is interpreted.
 */
public class CombinationEnumerator extends MolEnumerator {
    private EnumeratorFactory factory = null;
    /**
     * Default feature mask; it includes 6201, which triggers the license check in nextElement0.
     */
    private int features = 6201;
    private String structureId = null;
    private ArrayList molStack = new ArrayList();
    private ArrayList enumeratorStack = new ArrayList();
    private Molecule rootMol = null;
    private Molecule originalMol = null;
    
    protected CombinationEnumerator() {
        super();
    }

    protected CombinationEnumerator(Molecule mol) {
        this();
        setMol(mol);
    }

    @Override
    protected void setFeatures(int features) {
        this.features = features;
    }

    @Override
    public Object clone() {
        CombinationEnumerator clone =
                (CombinationEnumerator) super.clone();
        clone.factory = this.factory;
        clone.rootMol = this.rootMol;
        // The clone gets its own copy of the molecule stack but an empty enumerator stack, so it
        // restarts sub-enumeration from its current molecules.
        clone.molStack = (ArrayList) this.molStack.clone();
        clone.enumeratorStack = new ArrayList();
        return clone;
    }

    @Override
    protected boolean hasMoreElements0() {
        return molStack.size() != 0;
    }

    private void advance(boolean atRandom) {
        // try to get the first enumerator
        Molecule mol = (Molecule) molStack.get(molStack.size()-1);
        MolEnumerator simpleEnum = factory.getFirstEnumeratorClone(mol,
                enumeratorStack, features, licenseEnvironment);
        // No enumerator means the top molecule has no further features, so it is a finished
        // result.
        if (simpleEnum == null) {
            return;
        }
        // label of the enumerated possibility, -1 if none
        int label = simpleEnum.getEnumeratorLabel();
        // got an enumerator
        if (simpleEnum.hasMoreElements()) {
            if (atRandom) {
                if (label != -1 &&
                    rp[label] != null){
                    // Reuses probabilities already computed for this label so every random draw of
                    // the same feature is weighted the same.
                    simpleEnum.randomPossibilities = rp[label];
                }
                // remove in order to advance from other dimensions
                molStack.remove(molStack.size()-1);
            // will need for subsequent enums
            } else {
                // In sequential mode the enumerator is kept so later calls can resume it and
                // produce siblings.
                enumeratorStack.add(simpleEnum);
            }
            // step forward
            molStack.add((Molecule) simpleEnum.nextElement());
            // Filling the table with current enumerator possibilities
            if (atRandom && label != -1 &&
                rp[label] == null) {
                rp[label] = simpleEnum.randomPossibilities;
            }
            // get enumerator for the next dimension 
            advance(atRandom);
        // the enumerator is exhausted
        } else {
            // roolback
            if (hasMoreElements0()) {
                // Drops the molecule whose enumerator yielded nothing before stepping the previous
                // enumerator.
                molStack.remove(molStack.size()-1);
            }
            // next step will be forward
            filteredSteps();
            // get the next enumerator
            if (hasMoreElements0()) {
                advance(atRandom);
            }
        }
    }

    @Override
    protected Molecule nextElement0(boolean atRandom) {
        // no more enums
        if (! hasMoreElements0()) {
            return null;
        }
        // Recursion depth grows with the number of nested features in the query.
        advance(atRandom);
        if (! hasMoreElements0()) {
            return null;
        }
        Molecule result = (Molecule) molStack.get(molStack.size()-1);
        if (origNeeded) {
            result.setPropertyObject("nonEnumeratedMol", 
                rootMol.cloneMolecule());
        }
        // in random mode only the original mol is in stack
        if (atRandom) {
            // Random mode resets to the root after each result so the next draw starts
            // independently.
            molStack.clear();
            if (result == this.rootMol) {
                // The root must not be returned as-is, because later coloring and property changes
                // would alter it for every draw.
                result = result.cloneMolecule();
            }
            molStack.add(rootMol);
        // in this mode we have to handle the stack
        } else {
            // build stack for future next dimension enumerations
            molStack.remove(molStack.size()-1);
            // next step will be forward
            filteredSteps();
        }

        // unmarking fragments which were not broken off from this combination
        unmarkUnionAtoms(result);
        if (EnumeratorFactory.isEnumeratedFeature(6201, features)) {
            enforceLicense();
        }
        // adjust coloring and alignment flag
        HitColoringAndAlignmentOptions options = null;
        if (getAlignScaffold()) {
            options = new HitColoringAndAlignmentOptions();
            options.hitColor = Color.BLACK;
            options.alignmentMode = 1;
        }
        if (isScaffoldColoring() || isRgroupColoring()) {
            if (options == null) {
                options = new HitColoringAndAlignmentOptions();
            }
            options.coloring = true;
            // If only R-group coloring is selected then
            // all output atoms will be colored. And this
            // is done by coloring automatically all atoms red.
            if (isScaffoldColoring()) {
                options.hitColor = Color.RED;
                if (isRgroupColoring()) {
                    options.nonHitColor = Color.RED;
                }
            }
        }
        // align and coloring
        if (options != null) {
            // Coordinates are cleaned before alignment and coloring, which both depend on the
            // layout.
            result.clean(2, "t2000");
            if (getAlignScaffold()) {
                result = HitDisplayUtil.getScaffoldOrientatedHit(scaffoldSkeleton, result);
            }
            if (options.coloring) {
                HitDisplayUtil.color(scaffoldSkeleton, result, options);
            }
        }
        // build final structure ID
        if (getEnumCodeNeeded()) {
            String sid = getStructureIdValue(rootMol);
            String enumCode = result.getProperty("Markush code");
            String code;
            if (sid != null) {
                if (enumCode != null) {
                    // With ID "X" and code "A1:2" the result is "X(A1:2)"; without a code it is
                    // "X()".
                    code = sid+"("+enumCode+")";
                } else {
                    code = sid+"()";
                }
            } else {
                code = (enumCode != null) ? enumCode : "";
            }
            result.setProperty("Markush code", code);
        }
        return result;
    }

    protected void filteredSteps() {
        // next step will be forward
        nextAccepted();
        MolFilter filter = getFilter();
        // this processing takes place only if some filter exists
        if (filter != null) {
            // Rejected molecules are dropped and the next sibling is tried until one passes or the
            // stack empties.
            while (hasMoreElements0()) {
                Molecule result = (Molecule) molStack.get(molStack.size()-1);
                if (result == null) break;
                if (filter.accept(result)) break; //this structure is acceptable
                // roolback -- the next step will be also backward
                molStack.remove(molStack.size()-1);
                // next step will be forward
                nextAccepted();
            }
        }
    }

    private void nextAccepted() {
        int dim = enumeratorStack.size();
        MolEnumerator simpleEnum = (dim == 0) ? null :
                (MolEnumerator) enumeratorStack.get(dim-1);
        // Exhausted enumerators are popped together with their molecule, so both stacks shrink in
        // step.
        while (dim != 0 && ! simpleEnum.hasMoreElements0()) {
            // removes from the stack the already exhausted enumerator
            molStack.remove(molStack.size()-1);
            enumeratorStack.remove(dim-1);
            // then gets the previous one
            simpleEnum = (--dim == 0) ? null :
                    (MolEnumerator) enumeratorStack.get(dim-1);
        }
        if (dim != 0) {
            // Pushes the next sibling from the innermost live enumerator; an empty stack ends the
            // enumeration.
            molStack.add(simpleEnum.nextElement0(false));
        }
    }

    @Override
    public void setMol(Molecule mol) {
        molStack.clear();
        enumeratorStack.clear();
        originalMol = mol;
        // Potential convertion of homology groups to R atoms
        if (enumHomology && HomologyConstants.containsHomology(mol)) {
        	// Conversion produces a new molecule; originalMol keeps the unconverted input so
        	// setMol can be rerun when settings change.
        	mol = new HomologyConversionUtil(mol,true).getConvertedMol();
        }
        molStack.add(mol);
        rootMol = mol;
        int possibilityCount = 0;
        if (rootMol instanceof RgMolecule) {
            possibilityCount = ((RgMolecule) rootMol).getRgroupCount();
            if (isRgroupColoring()) {
               numberRgroupAtoms();
            }
        }
        // Random labels start after the R-group labels, so R-groups take 0 to n-1 and link nodes
        // take n and above.
        nextLinkNode = possibilityCount;
        if (isRandom()) {
            possibilityCount = assignRandomLabels(possibilityCount);
        }
        // Each possibility receive unique label
        if (possibilityCount > 0) {
           // When there are no possibilities rp keeps its previous value.
           rp = new double[possibilityCount][];
        }
        if (getAlignScaffold() || isScaffoldColoring()) {
            buildScaffoldSkeleton(rootMol);
        }
        if (getEnumCodeNeeded()) {
            setEnumIndexes();
        }
    }
  
    //Numbers the R-atoms (except homology ones) for the partition list
    private void numberRgroupAtoms() {
        if (rootMol == null) {
            return;
        }
        new MDocument(rootMol);
        // Partition 1 marks scaffold atoms in buildScaffoldSkeleton, so R-atoms are numbered from
        // 2.
        int partition = 2; //The first Rgroup has number 2 in partition list
        for (int i=0; i < rootMol.getAtomCount(); ++i) {
            if (rootMol.getAtom(i).getAtno() == 115 &&
            	!HomologyConstants.isHomologyRAtom(rootMol.getAtom(i))) {
                rootMol.getAtom(i).setSetSeq(partition++);
            }
        }
    }

    
    @Override
    public void setRandom(boolean yes) {
        if (isRandom() != yes) {
            super.setRandom(yes);
            factory.setRandom(yes);
            // Labels and rp depend on random mode, so the molecule is set up again from the
            // unconverted input.
            setMol(originalMol);
        }
    }

    // labels the link nodes in reverse order, starting from the given label
    private int assignRandomLabels(int label) {
        // Iterates down from the last union atom, so higher-index link nodes get lower labels.
        for (int j = rootMol.getGraphUnion().getAtomCount()-1; j >= 0; --j) {
            if (rootMol.getAtom(j).isLinkNode()) {
                rootMol.getAtom(j).setQProp("randomlabel", label++);
            }
        }
        return label;
    }

    protected void setFactory(EnumeratorFactory factory) {
        this.factory = factory;
    }
    
    @Override
    public void setAlignScaffold(boolean value) {
        super.setAlignScaffold(value);
        if (value) buildScaffoldSkeleton(rootMol);
    }
    
    @Override
    protected void setColoring(int coloringMode) {
        super.setColoring(coloringMode);
        if ((coloringMode & 1) != 0) buildScaffoldSkeleton(rootMol);
        if ((coloringMode & 2) != 0) numberRgroupAtoms();
    }
    
    @Override
    public void  setEnumCodeNeeded(boolean value){
        super.setEnumCodeNeeded(value);
        if (value) {
            setEnumIndexes();
        }
    }
    
    /**
     * Sets the ID of the original structure.
     * One can give either a direct identifier or a name of a property
     * which contains the real ID.
     * @param id source structure ID
     */
    public void setStructureID(String id) {
        structureId = id;
    }
    
    private String getStructureIdValue(Molecule mol) {
        if (!getEnumCodeNeeded()) {
            return null;
        }
        if (structureId == null) {
            return null;
        }
        // use structure property name or direct id?
        String value = mol.getProperty(structureId);
        if (value == null) {
            // direct id
            value = structureId;
        }
        return value;
    }
    
    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Markush Enumeration Plugin", licenseEnvironment);
    }

    private void enforceLicense() {
        if ("SingleModeLicenseEnvironment".equals(licenseEnvironment)) {
            return;
        }
        LicenseHandler.getInstance().checkLicense("Markush Enumeration Plugin", licenseEnvironment);
    }    
    
    private void buildScaffoldSkeleton(Molecule mol) {
        if (mol == null) {
            return;
        }
        int nhit = 0;
        if (mol instanceof RgMolecule) {
            scaffoldSkeleton = ((RgMolecule)mol).getRoot().cloneMolecule();
        } else {
            scaffoldSkeleton = mol.cloneMolecule();
        }
        nhit = scaffoldSkeleton.getAtomCount();
        int [] map = new int[nhit];
        int nunion = nhit;
        // drop special nodes (atomic number above 109) except 110 and 238
        for (int j = nhit-1; j >= 0; --j) {
            MolAtom atom = scaffoldSkeleton.getAtom(j);
            int atno=atom.getAtno();
            // Removing from high to low index keeps the lower indexes in map valid.
            if ((atno > 109) && (atno != 110) && (atno != 238)) {
                scaffoldSkeleton.removeNode(j);
                nunion--;
                map[j] = -1;
            } else {
                if (atom.isLinkNode() && isScaffoldColoring()) {
                    //mark link nodes and their outer bonds
                    MolAtom maratom = mol.getAtom(j);
                    maratom.setSetSeq(1);
                    // Set 63 marks bonds for scaffold coloring, while atoms use set 1.
                    maratom.getBond(maratom.getLinkNodeOuterAtom(0)).setSetSeq(63);
                    maratom.getBond(maratom.getLinkNodeOuterAtom(1)).setSetSeq(63);
                }
                map[j] = j;
            }
        }
        
        if (isScaffoldColoring()) {
            //mark atoms, inner bonds and crossing bonds of repeating units
            for (int i=mol.getSgroupCount()-1; i >= 0; --i) {
                Sgroup sgroup = mol.getSgroup(i);
                if (sgroup instanceof RepeatingUnitSgroup) {
                    RepeatingUnitSgroup repeatingUnit = (RepeatingUnitSgroup)sgroup;
                    for (int j=repeatingUnit.getAtomCount()-1; j>=0; --j) {
                        repeatingUnit.getAtom(j).setSetSeq(1);
                    }
                    SelectionMolecule sgpart =
                        sgroup.getSgroupGraph();
                    for (int j=sgpart.getBondCount()-1; j>=0; --j) {
                        sgpart.getBond(j).setSetSeq(63);
                    }
                    MolBond[] xBonds = repeatingUnit.findCrossingBonds();
                    for (MolBond bond : xBonds) {
                        bond.setSetSeq(63);
                    }
                }
            }
        }
        
        //assign alignment hit indexes to the remaining atoms
        if (nunion > 0) {
            int i = 0;
            // Gives kept atoms consecutive hit indexes 0, 1, 2 in original order; with map
            // [0,-1,2], atom 0 gets 0 and atom 2 gets 1.
            for (int j = 0; (j < nunion) && (i < nhit); j++ ) {
                while (map[i++] == -1); //step to valid atom
                mol.getAtom(i-1).setQProp("alignHit", j);
            }
        }
    }
    
    private void setEnumIndexes() {
        if (rootMol == null) {
            return;
        }
        MoleculeGraph mgu = null;
        if (rootMol instanceof RgMolecule) {
            mgu = rootMol.getGraphUnion();
        } else {
            mgu = rootMol;
        }
        for (int i = 0; i < mgu.getAtomCount(); ++i) {
            MolAtom atom = mgu.getAtom(i);
            // EnumIndex is the atom's index in rootMol; the enumerators add 1 to it in Markush
            // codes.
            atom.setQProp("EnumIndex",rootMol.indexOf(atom));
        }
    }
	
    @Override
    public void setEnumerateHomology(boolean enumHomology) {
    	boolean changed = (super.enumHomology != enumHomology);
    	super.setEnumerateHomology(enumHomology);
    	// setMol is rerun only on an actual change, because it resets both stacks.
    	if (changed && originalMol != null) {
    		setMol(originalMol);
    	}
    }
}
