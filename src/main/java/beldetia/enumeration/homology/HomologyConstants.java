package beldetia.enumeration.homology;

import beldetia.enumeration.ExpansionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ArrayTools;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.util.Vector;

/**
 * Names and checks of the homology groups
 * 
 */
public class HomologyConstants {

	private static final String[] homologyNames = new String[] {
			"alkyl",
			"aryl",
			"cycloalkyl",
			"alkenyl",
			"alkynyl",
			"heteroaryl",
			"heterocycle",
			"fusedhetero",
			"unknown",
			"metal",
			"alkalimetal",
			"othermetal",
			"transitionmetal",
			"lanthanide",
			"actinide",
			"any" };

	private static final String[] acylNames = new String[] { "acyl" };

	private static final String[] convertibleNames = new String[] {
			"acyl",
			"halogen",
			"x",
			"fluorchrom",
			"protecting" };

	private static String[] userDefinedNames = null;
	
	private static final String[] enumerationOnlyNames = new String[] {
			"halogen",
			"x",
			"metal",
			"alkalimetal",
			"othermetal",
			"transitionmetal",
			"lanthanide",
			"actinide" };
	
	public static final String enumDefPath = "homology/enumeration_only";
	public static final String convDefPath = "homology/user_def_groups";
	public static final String protectingName = "protecting";
	
	public static String getAliasStr(String altId, int rId) {
		// Returns the empty string for names that are not convertible, so callers get no alias for
		// them.
		if (HomologyConstants.isConvertibleHomology(altId.toLowerCase()))
			return altId + " (R" + rId + ")";
		else
			return "";
	}
	
	/**
	 * Function to get the name of the homology
	 * from the alias string
	 * (Splits by spaces and check if the first is a valid homology)
	 * @param alias - input alias string
	 * @return null if it could not be determined
	 */
	public static String aliasToHomology(String alias) {
		if (alias == null) return null;
		// The homology name must be followed by a space, so a bare name with no suffix gives null.
		int pos = alias.indexOf(' ');
		if (pos < 0) return null;
		String homolName = alias.substring(0,pos);
		if (!HomologyConstants.isConvertibleHomology(homolName) && !HomologyConstants.isHandledHomology(homolName))
			return null;
		return homolName;
	}
	
	public static boolean isHomologyRAtom(MolAtom ma) {
		if (ma.getAliasstr() == null) return false;
		return HomologyConstants.aliasToHomology(ma.getAliasstr()) != null;
	}
	
	/**
	 * Can we handle this homology during enumeration (convert first ?)
	 * @param homolName homology name to check
	 * @return check result
	 */
	public static boolean isConvertibleHomology(String homolName) {
		// Names are compared in lower case, so lookups ignore case.
		boolean isInternallyConverted=ArrayTools.foundInArray(convertibleNames, 
				homolName.toLowerCase());
		
		// check on user defined groups
		if (userDefinedNames == null)
			loadUserDefinedNames();

		boolean isUserdefinedHomology = false;
		if (userDefinedNames != null)
			isUserdefinedHomology = ArrayTools.foundInArray(userDefinedNames, homolName.toLowerCase());

		return isInternallyConverted || isUserdefinedHomology;
	}
	
	private static void loadUserDefinedNames() {
		// Set to an empty array first, so a missing directory or an empty list is not scanned
		// again on every call.
		userDefinedNames = new String[0];
		// get the homology/user_def_groups dot directory
		File userDefDir = DotfileUtil.getDotFile(convDefPath);
		if (userDefDir == null) return;
		// get homology names from file-names
		String[] files = userDefDir.list();
		if (files==null) return;
		Vector<String> baseNames = new Vector<String>();
		for (String fileLocal : files) {
			String[] tmp = fileLocal.split("\\.");
			// Only names of the form name.mrv count; names with extra dots or other extensions are
			// skipped.
			if (tmp.length !=2 || !tmp[1].equals("mrv")) 
				continue;
			baseNames.add(tmp[0]);
		}
		if (baseNames.size() > 0) {
			userDefinedNames = new String[baseNames.size()];
			for (int i = 0; i < baseNames.size(); i++)
				userDefinedNames[i] = baseNames.get(i);
		}
	}
	
	/**
	 * List of supported homology types
	 * @param homolName homology to check
	 * @return result of check
	 */
	public static boolean isHandledHomology(String homolName) {
		return ArrayTools.foundInArray(homologyNames, 
				homolName.toLowerCase());
	}
	
	/**
	 * Homology to be handled as a different type
	 * @param homolName homology to be checked
	 * @return translation result
	 */
	public static boolean isTranslatedToHomology(String homolName) {
		return ArrayTools.foundInArray(acylNames, 
				homolName.toLowerCase());
	}
	private static boolean containsHomologyInRgroups(RgMolecule rm) {
		// check root structure
		if (containsHomologyInMolecule(rm.getRoot())) return true;
		// check all rMembers
		for (int i=0; i < rm.getRgroupCount(); i++) {
			for (int j=0; j < rm.getRgroupMemberCount(i); j++) {
				if (containsHomologyInMolecule(rm.getRgroupMember(i,j)))
						return true;
			}
		}
		return false;
	}
	private static boolean containsHomologyInMolecule(Molecule m) {
		for (int i =0; i< m.getAtomCount(); i++) {
			MolAtom ma = m.getAtom(i);
			String aliasStr = ma.getAliasstr();
			if (!ma.isPseudo() || aliasStr==null)
				continue;
			
			// An atom counts only if it is a pseudo atom, its whole alias is a known name, and it
			// is marked for expansion.
			if (
					(HomologyConstants.isHandledHomology(aliasStr) ||
					 HomologyConstants.isConvertibleHomology(aliasStr) ||
					 HomologyConstants.isTranslatedToHomology(aliasStr)) && 
					 ExpansionUtil.isMarkedAtom(ma))
				return true;
		}
		return false;
	}
	public static boolean containsHomology(Molecule m) {
		if (m instanceof RgMolecule) {
			return containsHomologyInRgroups((RgMolecule) m);
		} else {
			return containsHomologyInMolecule(m);
		}
	}
}
