package beldetia.marvin.plugin;

import beldetia.license.Licensable;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * Base class of the calculator plug-ins that a host program loads: it is given a
 * molecule and parameters, runs, and hands out its results.
 */
public abstract class CalculatorPlugin implements Licensable {
    /**
     * Empty until a host sets an environment.
     */
    protected String licenseEnvironment = "";
    private Molecule inputMolecule = null;
    private Molecule calcMolecule = null;

    public void setLicenseEnvironment(String environment) {
        this.licenseEnvironment = environment;
    }

    /**
     * Sets the input molecule: a copy of it is checked, standardized and set as
     * the calculation molecule.
     */
    public void setMolecule(Molecule mol) throws PluginException {
        // The input is stored before the check runs. If the check throws, both molecules are
        // already replaced and setInputMolecule is not called.
        inputMolecule = mol;
        // Check and standardization work on this copy, so the caller's molecule stays unchanged
        // for getDisplayMolecule.
        calcMolecule = mol.cloneMolecule();
        checkMolecule(calcMolecule);
        standardize(calcMolecule);
        setInputMolecule(calcMolecule);
    }

    public Molecule getCalcMolecule() {
        return calcMolecule;
    }

    /**
     * Returns a copy of the input molecule to show results on.
     */
    public Molecule getDisplayMolecule() {
        // A fresh copy on each call lets result display change it without touching the input.
        return inputMolecule.cloneMolecule();
    }

    /**
     * Returns the document of a result molecule.
     */
    public MDocument getDocument(Molecule mol) {
        // Creating a document links it to the molecule, so later calls for the same molecule
        // return that document.
        return (mol.getDocument() != null) ? mol.getDocument() : new MDocument(mol);
    }

    /**
     * Checks that the type is one of the valid ones.
     * @throws PluginException if it is not
     */
    public void checkType(String type, String[] validTypes) throws PluginException {
        for (int i = 0; i < validTypes.length; i++) {
            // Comparison ignores case. A null type never matches and is reported as unknown.
            if (validTypes[i].equalsIgnoreCase(type)) {
                return;
            }
        }
        throw new PluginException("Unknown result type: " + type);
    }

    /**
     * Checks the input molecule.
     */
    public abstract void checkMolecule(Molecule mol) throws PluginException;

    /**
     * Standardizes the calculation molecule.
     */
    public abstract void standardize(Molecule mol);

    /**
     * Takes the checked and standardized calculation molecule.
     */
    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    public abstract Object[] getResultTypes();

    public abstract String getProductName();

    public abstract PluginMDocSource getResultSource() throws PluginException;
}
