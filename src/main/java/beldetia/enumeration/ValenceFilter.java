/*
 * Accepts a molecule only when no valence error is reported after running its valence check.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

public class ValenceFilter implements MolFilter {

    @Override
    public boolean accept(Molecule mol) {
        mol.valenceCheck();
        return !mol.hasValenceError();
    }
}
