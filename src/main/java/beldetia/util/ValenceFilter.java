/*
 * Filters molecules by running a valence check and accepting those without valence errors.
 */
package beldetia.util;

import beldetia.struc.Molecule;

public class ValenceFilter implements MolFilter {
	
	public ValenceFilter() {
		
	}
	
	@Override
	public boolean accept(Molecule mol) {
		mol.valenceCheck();
		return !mol.hasValenceError();
	}

}
