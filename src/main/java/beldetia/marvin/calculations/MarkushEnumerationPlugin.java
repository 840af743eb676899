package beldetia.marvin.calculations;

import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.MolEnumerator;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.MolFilter;
import beldetia.util.StringUtil;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Enumerates all structures of a Markush structural logle.
 * Structures are returned as <code>Molecule[]</code> or through a result source.
 * Parameters can be set by <code>setParameters</code> method after defining the input molecule
 * with <code>setMolecule</code>. After calling <code>run</code>, the result can be got by
 * <code>getResult(type, offset)</code> or iterator methods.
 */
public class MarkushEnumerationPlugin extends CalculatorPlugin {
    // Used definitions
    private static final String OVERFLOW_MESSAGE =
            "The number of enumerated structures >=  2^63\n" +
            "(arithmetical overflow, only 100 000 will be generated)";

    private static final int MODE_EXACT = 0;
    private static final int MODE_LARGE = 1;
    private static final int MODE_MAGNITUDE = 2;

    private static final int CALCTYPE_COUNTONLY = 0;
    private static final int CALCTYPE_ENUMERATE = 1;
    private static final int CALCTYPE_RANDOM = 2;

    /**
     * Default molecule filter: valence check
     */
    public static final MolFilter FILTER_VALENCE = EnumeratorFactory.FILTER_VALENCE;

    public static final int COLORING_NONE = 0;
    public static final int COLORING_SCAFFOLD = 1;
    public static final int COLORING_RGROUPS = 2;
    public static final int COLORING_ALL = 3;

    // Used variables
    private EnumeratorFactory enumeratorFactory = new EnumeratorFactory();
    private ExpansionCounter expansionCounter = new ExpansionCounter();
    private MolEnumerator enumerator = null;
    private MolFilter filter = FILTER_VALENCE;

    private int[] atomIndices = null;
    private long maxStructureCount = -1;
    private long structureCount = 0;
    private int limitedStructureCount = 0;

    private int countMode = MODE_EXACT;
    private int calcType = CALCTYPE_ENUMERATE;
    private boolean enumerateHomology = true;

    private Molecule[] structures = null;  // resulting structures
    private boolean selectionOnly = false;

    private boolean enumCodeNeeded = false;
    private String structureId = null;
    
    private boolean alignScaffold = false;
    private int coloring = COLORING_NONE;

    private static String[] validTypes = {
        "structures",
        "count",
        "allcount"
    };

    private Object[] resultTypes = {"structures"};


    /**
     * Tells whether the counter and the current enumerator (if any) are licensed.
     * @return true if the calculation is licensed
     */
    public boolean isLicensed() {
        return expansionCounter.isLicensed() && (enumerator == null || enumerator.isLicensed());
    }

    @Override
    public void setLicenseEnvironment(String environment) {
        super.setLicenseEnvironment(environment);
        expansionCounter.setLicenseEnvironment(environment);
        if (enumerator != null) {
            enumerator.setLicenseEnvironment(environment);
        }
    }
    
    public String getProductName() {
        return "Markush Enumeration Plugin";
    }
        
    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    /*--------------------------------
         P L U G I N   M E T H O D S
      --------------------------------*/

    /**
     * Sets the parameters of the calculation. Possible keys are:
     * <dl>
     *  <dt>type:</dt>
     *      <dd>One of the resulting type strings. If not set, structures are returned.
     *      Can be a comma separated list of types.</dd>
     *  <dt>calctype:</dt>
     *      <dd><code>"countonly"</code>: only the number of structures is returned.
     *          <code>"random"</code>: random structures are generated.</dd>
     *  <dt>max:</dt>
     *      <dd>Sets the maximal number of returned structures (longword overflow warns).</dd>
     *  <dt>code:</dt>
     *      <dd>Value must be <code>"true"</code>/<code>"false"</code>.
     *          If set <code>"true"</code>, each structure gets an enumeration code as a property
     *          of the molecule. Enumeration codes uniquely identify the structures inside one
     *          document, moreover they can be used for considering Markush structures during
     *          substructure searches.</dd>
     *  <dt>structureid:</dt>
     *      <dd>Sets the ID of the structures.</dd>
     *  <dt>enumhomology:</dt>
     * 		<dd>Enumerates Markush homology groups if set <code>"true"</code>.</dd>
     *  <dt>valencecheck:</dt>
     *      <dd>Excludes the structures with invalid atom valences from the enumeration
     *      if set <code>"true"</code> (by default) or <code>"false"</code>.</dd>
     *  <dt>atoms:</dt>
     *      <dd>Sets the atoms on which the enumeration will be done.</dd>
     *  <dt>alignscaffold:</dt>
     * 		<dd>The enumerated structures are aligned to the orientation of the supplied
     * 		Markush structure if set <code>true</code> (<code>false</code> by default).</dd>
     *  <dt>scaffold:</dt>
     *      <dd>Colors the scaffold of the structures if set <code>true</code> 
     *      (<code>false</code> by default).</dd>
     *  <dt>rgroups:</dt>
     *      <dd>Colors the enumerated R-group fragments if set <code>true</code> 
     *      (<code>false</code> by default).</dd>
     *  <dt>coloring:</dt>
     *      <dd>The Markush structure fragments are colored if set <code>scaffold</code>,
     *      <code>rgroups</code> or <code>all</code>. 
     *      This parameter overwrites <code>scaffold</code> and <code>rgroups</code> settings.</dd>
     * </dl>
     * @param properties set of keys and values
     * @throws PluginException if a key or value is incorrect
     */
    public void setParameters(Properties properties) throws PluginException {
        // Every call starts again from a single "structures" type, so result types from an earlier
        // call never carry over.
        resultTypes = new Object[] { "structures" };

        // Count-only mode skips every structure setting below, so max, code, coloring and
        // alignment keep whatever values they had before.
        if ("countonly".equals(properties.getProperty("calctype"))) {
            calcType = CALCTYPE_COUNTONLY;
            resultTypes[0] = "count";

            String mode = properties.getProperty("mode");
            // Any mode value other than "large" or "magnitude", including a missing one, falls
            // back to an exact long count.
            countMode = MODE_EXACT;
            if ("large".equalsIgnoreCase(mode)) {
                countMode = MODE_LARGE;
            } else if ("magnitude".equalsIgnoreCase(mode)) {
                countMode = MODE_MAGNITUDE;
            }
        } else {
            String type = properties.getProperty("type");
            if (type != null) {
                StringTokenizer stok = new StringTokenizer(type, ",");
                // The array is sized from the token count before any token is checked, so an
                // invalid token throws partway and leaves resultTypes partly filled with nulls.
                resultTypes = new Object[stok.countTokens()];
                int i = 0;
                while (stok.hasMoreTokens()) {
                    type = stok.nextToken();
                    checkType(type, validTypes);
                    resultTypes[i++] = type;
                }
            }

            // Either calctype=random or random=true selects random generation; otherwise all
            // structures are enumerated up to the max limit.
            calcType = ("random".equals(properties.getProperty("calctype")) ||
                 "true".equalsIgnoreCase(properties.getProperty("random"))) ? CALCTYPE_RANDOM : CALCTYPE_ENUMERATE;
            long max = -1;
            switch (calcType) {
                case CALCTYPE_ENUMERATE:
                    // A non-numeric max or num value throws NumberFormatException here, not a
                    // PluginException.
                    max = Long.parseLong(properties.getProperty("max", "-1"));
                    break;
                case CALCTYPE_RANDOM:
                    // In random mode "num" takes priority over "max"; for example with neither key
                    // set, one random structure is requested.
                    max = Long.parseLong(properties.getProperty("num", "-1"));
                    if (max == -1) {
                        max = Long.parseLong(properties.getProperty("max", "1"));
                    }
                    break;
            }
            this.setMaxStructureCount(max);

            this.setEnumCodeNeeded("true".equalsIgnoreCase(
                                            properties.getProperty("code")));
            // Both spellings of the key are accepted, and the lowercase one wins when both are
            // present.
            String sID = properties.getProperty("structureid");
            if (sID == null) {
            	sID = properties.getProperty("structureID");
            }
            // A non-null id also switches on enumeration codes, overriding a "code" value of
            // false.
            this.setStructureID(sID);

            int coloring = COLORING_NONE;
            String scaffoldColoring = properties.getProperty("scaffold");
            if ("true".equalsIgnoreCase(scaffoldColoring)) {
                coloring |= COLORING_SCAFFOLD; 
            }
        	String rgroupColoring = properties.getProperty("rgroups");
        	if ("true".equalsIgnoreCase(rgroupColoring)) {
        		coloring |= COLORING_RGROUPS;
        	}
        	String coloringProperty = properties.getProperty("coloring");
        	// A "coloring" value replaces the scaffold and rgroups flags only for "none" or "all";
        	// other values add to them by substring match, so "scaffold,rgroups" sets both bits.
        	if (coloringProperty != null) {
        	    String lcColoring = coloringProperty.toLowerCase();
        	    if ("none".equals(lcColoring)) {
        	        coloring = COLORING_NONE;
        	    } else if ("all".equals(lcColoring)) {
        	        coloring = COLORING_ALL;
        	    } else {
        	        if (lcColoring.indexOf("scaffold") >= 0) {
        	            coloring |= COLORING_SCAFFOLD;
        	        }
        	        if (lcColoring.indexOf("rgroups") >= 0) {
        	            coloring |= COLORING_RGROUPS;
        	        }
        	    }
        	}
        	this.setColoring(coloring);
        	
        	String isScaffoldAligned = properties.getProperty("alignscaffold");
        	this.setAlignScaffold("true".equalsIgnoreCase(isScaffoldAligned));
        }
        String enumHomology = properties.getProperty("enumhomology");
		this.setEnumerateHomology("true".equalsIgnoreCase(enumHomology));
        // Valence filtering stays on unless the value is exactly "false" in any case; null turns
        // the filter off.
        this.setFilter("false".equalsIgnoreCase(properties.getProperty("valencecheck")) ? null : FILTER_VALENCE);

        // This runs in both modes, so an invalid atoms list throws even for count-only requests.
        parseAtoms(properties.getProperty("atoms"));
    }

    /**
     * Switches to the "random" enumeration mode.
     */
    public void setRandomEnumeration() {
        calcType = CALCTYPE_RANDOM;
    }

    /**
     * Tells whether the "random" enumeration mode is switched on.
     * @return true if the next enumerated structure will be a random one
     */
    public boolean isRandomEnumeration() {
        return calcType == CALCTYPE_RANDOM;
    }

    /**
     * Specifies whether the Markush homology groups will be enumerated.
     * @param enumerate if true Markush homology groups are enumerated too
     */
    public void setEnumerateHomology(boolean enumerate) {
         this.enumerateHomology = enumerate;
    }

    /**
     * Returns wether the Markush homology groups will be enumerated.
     * @return true if Markush homology groups are enumerated too
     */
    public boolean isHomologyEnumerated() {
        return enumerateHomology;
    }


    /**
     * Calculator parameter. Tells wether the enumeration codes will be attached to the
     * resulting structures. Enumeration codes contain information about the choice made
     * on the different sites of the Markush structure during the enumeration process.
     * Note that the enumeration codes enable the substructure search engine to pick out
     * the enumerated subset of the enumerable structures. By default the codes are not
     * generated.
     * @param needed a true value enables the generation of enumeration codes
     */
    public void setEnumCodeNeeded(boolean needed) {
        this.enumCodeNeeded = needed;
    }

    /**
     * Returns the <code>enumCodeNeeded</code> parameter of the enumeration. See <code>setEnumCodeNeeded</code>.
     * @return true if enumeration codes are generated
     */
    public boolean getEnumCodeNeeded() {
        return enumCodeNeeded;
    }

    /**
     * Sets the id of the result structures to <code>structureId</code>. It automatically
     * enables the generation of enumeration codes.
     * @param structureId the id of the resulting structures
     */
    public void setStructureID(String structureId) {
        this.structureId = structureId;
        if (structureId != null) {
            this.setEnumCodeNeeded(true);
        }
    }

    /**
     * Returns the id of the result structures.
     * @return the id of the result set
     */
    public String getStructureID() {
        return structureId;
    }

    /**
     * The generated structures must fulfil the conditions defined by the
     * <code>filter</code>. If the <code>filter</code> for the enumeration is non-null, an
     * enumerated structure will be discarded, if it doesn't fulfil the requirements of
     * the <code>MolFilter</code> object. By default the <code>FILTER_VALENCE</code>
     * filter is used to filter molecules with invalid valences.
     * @param filter filters the enumerated structures
     */
    public void setFilter(MolFilter filter) {
        this.filter = filter;
    }

    protected boolean isFiltered() {
        return filter != null;
    }
    
    /**
     * Returns true if the number of enumerations is approximate only.
     * @return true if the number is approximate only
     */
    public boolean isApproximateCount() {
        return expansionCounter.isApproximateCount();
    }
    
    private void parseAtoms(String sAtoms) throws PluginException {
        if (sAtoms == null) {
            atomIndices = null;
            return;
        }
        try {
            atomIndices = StringUtil.parseInts(sAtoms);
            for (int i=0; i<atomIndices.length; i++) {
                // User input is 1-based and is converted to 0-based in place; for example "1,3"
                // becomes {0, 2}, and a value of 0 or less is rejected.
                if (--atomIndices[i] < 0) {
                    throw new PluginException("Atoms are not set properly.");
                }
            }
        } catch (NumberFormatException nfe) {
            throw new PluginException("Atoms are not set properly.");
        }
    }

    /**
     * Sets the maximal number of structures to be generated. By default
     * no limit is applied. A <code>-1</code> value is allowed for unlimited structure count.
     * @param max the maximal number of structures
     */
    public void setMaxStructureCount(long max) {
        this.maxStructureCount = max;
    }
    
    /**
     * Sets the <code>alignScaffold</code> parameter. If set true, the enumerated structures
     * are aligned to the orientation of the supplied Markush structure.
     * 
     * Note: calling the alignScaffold method overrides the alignscaffold plugin parameter.
     *  
     * @param alignScaffold the alignment mode for the enumerated structures
     */
	public void setAlignScaffold(boolean alignScaffold) {
	    this.alignScaffold = alignScaffold;
    }

	/**
	 * Returns <code>true</code> if the enumerated structures are aligned to the orientation
	 * of the supplied Markush structure and <code>false</code> otherwise.
	 * @return the current setting of the alignment
	 */
	public boolean getAlignScaffold() {
        return alignScaffold;
    }

	/**
	 * Sets the coloring of the enumerated structures.
	 * Coloring options can be the following, the following fields can be connected 
	 * by the binary "or" operation:
	 * 
	 * COLORING_NONE
	 * The enumerated structures are not colored
	 * 
	 * COLORING_SCAFFOLD
	 * The scaffold of the enumerated structures is colored
	 * 
	 * COLORING_RGROUPS
	 * The enumerated R-groups are colored
	 * 
	 * COLORING_ALL
	 * The scaffold and the enumerated R-groups are colored
	 *  
	 * Note: calling this method overrides the scaffold and rgroups plugin parameters.
	 *  
	 * @param coloring the coloring options
	 */
    public void setColoring(int coloring) {
        this.coloring = coloring;
    }

    /**
     * Returns the coloring options for the enumerated structures.
     * Coloring options can be the following, connected by the 
     * binary "or" operation:
     * 
     * COLORING_NONE
     * 
     * COLORING_SCAFFOLD
     * 
     * COLORING_RGROUPS
     * 
     * COLORING_ALL
     * 
     * @return the coloring options
     */
	public int getColoring() {
        return coloring;
    }
    
    protected boolean isCleanNeeded() {
        // Generated structures get a fresh 2D clean only when neither scaffold alignment nor
        // coloring would be lost by moving atoms.
        return !alignScaffold && (coloring == COLORING_NONE);
    }

    /*----------------------------
    	C A L C U L A T I O N S
      ----------------------------*/
    /*
     * No input molecule validation is performed.
     */
    public void checkMolecule(Molecule mol) throws PluginException {}

    protected void setInputMolecule(Molecule mol) throws PluginException {
        selectionOnly = false;
        // An explicit atoms parameter takes priority over the atom selection in the molecule; null
        // means the whole structure is enumerated.
        int[] atoms = (atomIndices == null) ? collectSelectedAtoms(mol) : atomIndices;

        // In count-only mode no enumerator is built, so the iteration and structure methods must
        // not be called afterwards.
        if (calcType != CALCTYPE_COUNTONLY) {
            enumeratorFactory.setFilter(filter);
            enumeratorFactory.setRandom(calcType == CALCTYPE_RANDOM);
            enumeratorFactory.setAlignScaffold(alignScaffold);
            enumeratorFactory.setColoring(coloring);
            enumeratorFactory.setEnumCodeNeeded(enumCodeNeeded);
            enumeratorFactory.setStructureID(structureId);
            enumeratorFactory.setEnumerateHomology(enumerateHomology);
            try {
                enumerator = enumeratorFactory.createEnumerator(mol, atoms);
            } catch (IllegalArgumentException e) {
                throw new PluginException(e);
            }
            // The enumerator is recreated for each molecule, so it has to get the current license
            // environment again.
            enumerator.setLicenseEnvironment(licenseEnvironment);
        }
        // The counter is always configured, because run() counts in every mode.
        expansionCounter.setEnumHomology(enumerateHomology);
        expansionCounter.setMolecule(mol, atoms);
    }
    
    private int[] collectSelectedAtoms(Molecule mol) {
        int count = 0;
        // Indices refer to the graph union, so atoms in every fragment are counted.
        MoleculeGraph mg = mol.getGraphUnion();
        int n = mg.getAtomCount();

        for (int i = 0; i < n; i++) {
            if (mg.getAtom(i).isSelected()) {
                count++;
            }
        }
        // An empty selection returns null, which means enumeration over the whole structure and
        // leaves selectionOnly false.
        if (count == 0) {
            return null;
        } else {
            selectionOnly = true;
        }

        int[] atoms = new int[count];
        int k = 0;
        for (int i = 0; i < n; i++) {
            if (mg.getAtom(i).isSelected()) {
                // The selection is cleared only when structures will be generated, most likely so
                // the marks are not copied into the output; in count-only mode it stays as it was.
                if (calcType != CALCTYPE_COUNTONLY) {
                    mg.getAtom(i).setSelected(false);
                }
                atoms[k++] = i;
            }
        }
        return atoms;
    }

    /**
     * Performs the calculation.
     * In random mode the structure count is set to the maximal structure count
     * (1 if not set).
     * @return Returns true if successful
     * @throws PluginException if there is invalid molecule, or build error
     */
    public boolean run() throws PluginException {
        structures = null;
        try {
            // The exact count is computed even in random mode, so an overflow there also ends with
            // structureCount set to -1.
            structureCount = expansionCounter.countExpansions();
            if (calcType == CALCTYPE_RANDOM) {
                if (maxStructureCount == -1) {
                    // This default is written back into maxStructureCount, so later calls see 1
                    // rather than unlimited.
                    maxStructureCount = 1;
                }
                structureCount = maxStructureCount;
            }
        } catch (ExpansionCounter.ArithmeticOverflowException ardex) {
            // -1 marks a count beyond the long range; the limited count then falls back to the max
            // setting.
            structureCount = -1;
        } catch (IllegalArgumentException iae) {
            throw new PluginException(iae);
        } catch (ExpansionException ex) {
            throw new PluginException(ex);
        }
        updateLimitedStructureCount();
        return true;
    }

    /**
     * Counts any number of enumerated structures.
     * @return structure count as a <code>BigInteger</code>
     * @throws PluginException
     */
    public BigInteger countEnumerations() throws PluginException {
        try {
            return expansionCounter.countExpansionsLarge();
        } catch (ExpansionException ex) {
            throw new PluginException(ex);
        }
    }


    /**
     * Counts the approximate magnitude of the number of structures.
     *
     * @return the magnitude (i.e. the number of decimal digits) of the number of the generated structures.
     * @throws PluginException
     */
    public int countEnumerationsMagnitude() throws PluginException {
        try {
            return expansionCounter.countExpansionsMagnitude();
        } catch (ExpansionException ex) {
            throw new PluginException(ex);
        }
    }

    /**
     * Returns the number of structures.
     * @return The number of structures,
     *         or -1 if longword overflow occurred
     */
    public long getStructureCount() {
        return structureCount;
    }

    /**
     * Returns the limited number of structures (<= <code>maxStructureCount</code>).
     * @return the number of generated structures if that is under the <code>max</code> value
     *  or the value of the <code>max</code> setting
     */
    public int getLimitedStructureCount() {
        return limitedStructureCount;
    }

    private void updateLimitedStructureCount() {
        // For example with count 500 and max 100 the result is 100; on overflow with no max the
        // result is -1, which the remark treats as the overflow case.
        long result = (structureCount == -1 || (maxStructureCount != -1 && structureCount > maxStructureCount)) ?
                    maxStructureCount : structureCount;
        // The count is clamped to the int range because the arrays and result sources are indexed
        // by int.
        limitedStructureCount = (result < Integer.MAX_VALUE) ? (int)result : Integer.MAX_VALUE;
    }


    /*------------------------------------
        S T R U C T U R E   I T E R A T I O N   M E T H O D S
    --------------------------------------*/
    /**
     * Returns true if there are more structures to generate.
     * @return true if there are more structures
     */
    public boolean hasMoreStructures() {
        return enumerator.hasMoreElements();
    }

    /**
     * Generates the next structure.
     * @return the next generated structure
     */
    public Molecule getNextStructure() {
        // Returns null once the enumerator is used up, so callers that chain onto the result must
        // check for it.
        return hasMoreStructures() ? (Molecule)enumerator.nextElement() : null;
    }

    public Molecule getNextAromatizedStructure() {
        Molecule mol = getNextStructure();
        // Throws NullPointerException once the enumeration is used up, because getNextStructure
        // then returns null.
        mol.aromatize();
        return mol;
    }
    
    /**
     * Generates a single random structure.
     * @return a random structure
     */
    public Molecule getRandomStructure() {
        // The earlier random flag is restored even when generation throws, so ordered iteration
        // can go on afterwards.
        boolean oldRandom = enumerator.isRandom();
        enumerator.setRandom(true);
        try {
            return (Molecule)enumerator.nextElement();
        } finally {
            enumerator.setRandom(oldRandom);
        }
    }

    /**
     * Generates the specified number of random structures.
     * @param n the wanted number of random structures
     * @return an array of random structures
     */
    public Molecule[] getRandomStructures(int n) {
        boolean oldRandom = enumerator.isRandom();
        enumerator.setRandom(true);

        try {
            Molecule[] mol = new Molecule[n];
            for (int i=0; i<n; i++) {
                mol[i] = (Molecule)enumerator.nextElement();
            }
            return mol;
        } finally {
            enumerator.setRandom(oldRandom);
        }
    }

    /**
     * Returns an array of the resulting structures.
     *
     * @return the <code>Molecule</code> array of the resulting structures
     * @throws PluginException if the number of structures is not definable
     */
    public Molecule[] getStructures() throws PluginException {
        int n;
        if (calcType == CALCTYPE_RANDOM) {
            // A max above the int range wraps around when cast.
            n = (int)((maxStructureCount == -1) ? 1 : maxStructureCount);
            return getRandomStructures(n);
        }

        // Without a max, an overflowed or int-exceeding count cannot size an array, so the caller
        // has to set a limit.
        if ((maxStructureCount == -1) &&
                ((structureCount == -1) || (structureCount > Integer.MAX_VALUE))) {
            throw new PluginException("Too many structures: " +
                    "call setMaxStructureCount(long) to set the number of strucutres to be returned");
        }

        // Collect the structures
        n = (maxStructureCount == -1) ? (int)structureCount : limitedStructureCount;
        // The array is built once per run(), so repeated calls return the same instances instead
        // of advancing the enumerator again.
        if (structures == null) {
            structures = new Molecule[n];
            int filled = 0;
            for (int i = 0; i < structures.length; i++) {
                structures[i] = getNextStructure();
                filled += (structures[i] != null) ? 1 : 0;
            }
            // The filter may drop structures, so the enumerator can run out early; the empty
            // slots at the end are cut off.
            structures = Arrays.copyOf(structures, filled);
        }
        return structures;
    }

    public Molecule[] getAromatizedStructures() throws PluginException {
        Molecule[] strs = getStructures();
        Molecule[] amols = new Molecule[strs.length];
        
        for (int i = 0; i < strs.length; i++) {
            // Copies are aromatized so the cached structures keep their original form.
            amols[i] = strs[i].cloneMolecule();
            amols[i].aromatize();
        }
        return amols;
    }

    /*----------------------------
         R E S U L T S
      ----------------------------*/
    /**
     * Does nothing.
     * @param mol the resulting structure
     */
    public void standardize(Molecule mol) {}


    /**
     * Returns the result of the calculation.
     * This property returns a <code>PluginMDocSource</code> which implements
     * <code>MDocSource</code>, thus can be used for creating a <code>MDocument</code> object.
     */
    public PluginMDocSource getResultSource() throws PluginException {
        // The source shares the plugin's enumerator, so reading it uses up the same sequence as
        // getNextStructure.
        return new ResultSource(new ResultIterator(enumerator),
                                limitedStructureCount, enumCodeNeeded);
    }


    /** Specialized result source returning documents of enumerated structures */
    private class ResultSource extends PluginMDocSource {
        private boolean appendCode = false;
        /**
         * @param it the iterator of the result
         * @param maxCount the result count stored in the result source
         * @param appendCode indicates wether the enumeration code is appended to the title
         */
        public ResultSource(Iterator it, int maxCount, boolean appendCode) {
            super(it, maxCount);
            this.appendCode = appendCode;
        }

        @Override
        public String getDocLabel(int num, MDocument doc) {
            String label = super.getDocLabel(num, doc);
            if (appendCode) {
                // The code is read from the "Markush code" property of the main molecule, so the
                // label shows "null" when codes were not generated.
                label += "    " +
                    ((Molecule)doc.getMainMoleculeGraph()).getProperty("Markush code");
            }
            return label;
        }
    } // class ResultSource


    /** Specialized result iterator returning documents of enumerated structures */
    private class ResultIterator implements Iterator {
        private MolEnumerator enumerator = null;

        /** @param en the enumerator of structures */
        public ResultIterator(MolEnumerator en) {
            this.enumerator = en;
        }

        public boolean hasNext() {
            return enumerator.hasMoreElements();
        }

        public Object next() {
    		return hasNext() ? getDocument((Molecule)enumerator.nextElement()) : null;
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }
    } // class ResultIterator


    /**
     * Tells which type of result is available.
     * @return Structures, count or all count can be the result type.
     */
    @Override
    public Object[] getResultTypes() {
        return resultTypes;
    }

    /**
     * Returns the result domain, always 4.
     * @param type either "structure" or "count"
     * @return 4
     */
    public int getResultDomain(Object type) {
        return 4;
    }

    /**
     * Returns the number of valid results.
     * @param type either "structure" or "count"
     * @return 1 or limited structure count
     */
    public int getResultCount(Object type) {
        // Every type other than "structures" counts as a single result.
        return type.toString().equalsIgnoreCase("structures")
                ? getLimitedStructureCount() : 1;
    }

    /**
     * Returns a "human readable" string representing the result type.
     * @param type the result type
     * @return "Markush library size" for the count type, otherwise the given result type string
     */
    public String getTypeString(Object type) {
        return type.toString().toLowerCase().equals("count")
            ? "Markush library size" : type.toString();
    }

    /**
     * Returns result of the calculation.
     * The acceptable values of <code>type</code> are "structures", "count" and "allcount".
     * <code>offset</code> is ignored.
     * @param type the type of the result
     * @param offset an offset to the current result
     * @return result in a specified format
     */
    public Object getResult(Object type, int offset) throws PluginException {
        String stype = type.toString();

        if (stype.equalsIgnoreCase("structures")) {
            return getStructures();
        } else if (stype.equalsIgnoreCase("count") || stype.equalsIgnoreCase("allcount")) {
            switch (countMode) {
                case MODE_LARGE:
                    return countEnumerations();
                case MODE_MAGNITUDE:
                    // In magnitude mode the count is the number of decimal digits, not the size
                    // itself.
                    return new Integer(countEnumerationsMagnitude());
                case MODE_EXACT: default:
                    return new Long(getStructureCount());
            }
        } else {
            throw new PluginException("Unknown type: " + type);
        }
    }

    /**
     * Gets the result for the input Markush structure, enumerated
     * on the atoms given by the <code>substitution</code> string.
     * @param type the type of the result
     * @param substitution the atoms on which the enumeration will be done
     * @return result in a specified format
     */
    public Object getResult(Object type, String substitution) throws PluginException {
        parseAtoms(substitution);
        setMolecule(getCalcMolecule());
        run();
        return getResult(type, 0);
    }

    /**
     * Returns a text string containing the specified result
     *
     * @param type the type of the result
     * @param offset an offset to the current result
     * @param result an object containing the result
     * @return result as text in a specified format
     */
    public String getResultAsString(Object type, int offset, Object result) throws PluginException {
        if (result instanceof Molecule) {
            return ((Molecule)result).toFormat("smarts");
        } else if (result instanceof Molecule[]) {
            Molecule[] mol = (Molecule[])result;
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < mol.length; i++)
                buf.append(mol[i].toFormat("smarts"));
            return new String(buf);
        } else if (result instanceof Number) {
            return result.toString();
        } else {
            throw new PluginException("Result should be a molecule or integer object\n" +
                                        "instead of: " + result);
        }
    }


    /**
     * Returns the warning message of the calculation if any.
     * @return remark string or <code>null</code> if no remark or warning is attached
     */
    public String getRemark() {
        if (calcType == CALCTYPE_COUNTONLY) {
            return null;
        }
        // Both checks are needed: the count is -1 after overflow, and the limited count is also -1
        // only when no max was set.
        return (getStructureCount() != -1 || getLimitedStructureCount() != -1) ? null : OVERFLOW_MESSAGE;
    }


    /**
     * Creates a human readable string representing the library size.
     * Returns null for random enumeration.
     * 
     * @return the string with library size or null in case of random
     * markush enumeration
     * @throws PluginException if thrown by enumeration module
     */
     protected String getLibrarySizeString() throws PluginException {
        if (calcType == CALCTYPE_RANDOM) {
            return null;
        }
        long sc = getStructureCount();
        // The magnitude is computed on every call, even when the exact count is shown.
        int digits = countEnumerationsMagnitude();
        String sizeString = "~ 10^" + digits;
        // On overflow only the magnitude is shown; for example 1234567 gives "1234567 (~ 10^7)",
        // and small counts such as 42 print the number alone.
        return (sc == -1) ? 
               sizeString :
               sc + (digits > 5 ? " (" + sizeString + ")" : "");
    }


    /**
     * Returns the result in a molecule form.
     * The molecule has an extra property, "Markush library size".
     * @return the result molecule
     * @throws PluginException if the library size cannot be calculated
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        // A null library size from random mode prints as the text "null".
        String size = (isApproximateCount() ? "~ " : "") + getLibrarySizeString();
        if (selectionOnly) {
            mol.setProperty("Markush library size for selected generic features", size);
        } else {
            mol.setProperty("Markush library size", size);
        }
        return mol;
    }
}
