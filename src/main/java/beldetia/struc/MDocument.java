package beldetia.struc;

import java.awt.Color;
import java.util.HashMap;

/**
 * A document holding a molecule and the colours of its atom sets.
 */
public class MDocument {
    private Molecule main;
    private HashMap setColors = new HashMap();

    /**
     * Creates the document of the molecule, which becomes its document.
     */
    public MDocument(Molecule mol) {
        this.main = mol;
        // The molecule points back to this document. A second document for the same molecule
        // replaces the link.
        mol.document = this;
    }

    public MoleculeGraph getMainMoleculeGraph() {
        return main;
    }

    /**
     * Copies the atom-set colours of the other document.
     */
    public void cloneSets(MDocument other) {
        if (other != null) {
            // A shallow copy: Color values are shared. A null argument leaves the colours
            // unchanged.
            setColors = (HashMap) other.setColors.clone();
        }
    }

    public void setAtomSetColor(int set, Color color) {
        setColors.put(Integer.valueOf(set), color);
    }

    /**
     * Returns the colour of an atom set, null if none was given.
     */
    public Color getAtomSetColor(int set) {
        return (Color) setColors.get(Integer.valueOf(set));
    }
}
