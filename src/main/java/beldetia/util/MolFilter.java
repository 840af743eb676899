package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Accepts or refuses molecules.
 */
public interface MolFilter {

    /**
     * Tells whether the molecule is accepted.
     */
    boolean accept(Molecule mol);
}
