package beldetia.enumeration.homology;

import beldetia.enumeration.ExpansionUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.ArrayTools;
import beldetia.util.DotfileUtil;
import beldetia.util.IntVector;

import java.io.IOException;
import java.io.InputStream;

public class HomologyConversionUtil {

	private Molecule molecule = null;
	private RgMolecule rgroupMol = null;
	private boolean converted = false; // was doing anything required ?
	private int[] atomMap = null; // map to original
	private final String protectingSearchAlias = "protectingDefinitionSearch"; 
	// helping with the checking if converted to avoid confusion with non converted NPs
	private boolean markAtoms= false;

	public HomologyConversionUtil() {
	}
	public HomologyConversionUtil(Molecule m) {
		setMol(m);
	}
	public HomologyConversionUtil(Molecule m, boolean markAtoms) {
		setMol(m, markAtoms);
	}
	
	/**
	 *  convert the homologies of the root and of all rgroup members, then build the atom map
	 */
	private void convertAllHomologies() {
		convertHomologiesIn(rgroupMol.getRoot());
		// The count is read on every pass, so R-groups added while converting are scanned too and
		// nested homologies get converted.
		for (int i=0; i<rgroupMol.getRgroupCount(); i++) {
			for (int j=0; j < rgroupMol.getRgroupMemberCount(i); j++) {
				convertHomologiesIn(rgroupMol.getRgroupMember(i, j));
			}
		}
		// The map is built only after all members are added, since conversion appends new R-groups
		// to the graph union.
		buildAtomMap();
	}
	private void buildAtomMap() {
		int numofAtoms = 0;
		if (this.molecule instanceof RgMolecule) {
			numofAtoms = ((RgMolecule)this.molecule).getGraphUnion().getAtomCount();
		}
		else {
			numofAtoms = this.molecule.getAtomCount();
		}
		
		MoleculeGraph graphU = rgroupMol.getGraphUnion();
		int[] result = new int[graphU.getAtomCount()];
		
		for (int i =0; i< graphU.getAtomCount(); i++) {
			// Atoms that already existed before conversion keep their own index; only appended
			// atoms are traced back.
			if (i<numofAtoms) {
				result[i] = i;
				continue;
			}
			// get atom rgroup id
			int rId = rgroupMol.rgroupIdOf(graphU.getAtom(i));
			int match = -1;
			// Follow the R-group chain upward until an atom of the original molecule holds it; the
			// result is -1 if none does.
			while((match == -1 || match >= numofAtoms) && rId != -1) {
				match = -1;
				for (int j=0; j < graphU.getAtomCount() && match == -1;j++) {
					if (graphU.getAtom(j).getRgroup() == rId) {
						// candidate
						match = j;
						// go deeper with the original rid of the deeper structure
						rId = rgroupMol.rgroupIdOf(graphU.getAtom(j));
					}
				}
			}
			result[i] = match;
		}
		atomMap = result;
	}

	private void convertHomologiesIn(Molecule m) {
		for (int i=0; i< m.getAtomCount();i++) {
			MolAtom ma = m.getAtom(i);
			// 117 is the pseudo atom number used for homology placeholders; any other atom is
			// skipped.
			if (ma.getAtno()!= 117) continue; // pseudo atom
			String homName = ma.getAliasstr();
			// Handled, non-convertible names are expanded only in marked-atom mode.
			if (!(HomologyConstants.isConvertibleHomology(homName) || 
					(markAtoms && HomologyConstants.isHandledHomology(homName)) )) continue;
			
			if (markAtoms) {
				if (!ExpansionUtil.isMarkedAtom(ma)) continue;
			}
			convertHomologyAtom(ma);
		}
	}

	/**
	 * try to convert atoms that have matching input files or throw an exception is it requires internal handling
	 * e.g. protecting group (the one if exists which is matching the environment)
	 *
	 * @param ma - atom to convert
	 */
	private void convertHomologyAtom(MolAtom ma) {
		String homolName = ma.getAliasstr();
		if (homolName.equalsIgnoreCase("unknown"))
			return; // nothing to do with unknown
		// find next rgroupId
		int rgroupIdNext = 1;
		// The new id is one above the largest existing one; with ids 1 and 4, new groups start at
		// 5.
		for (int j=0; j < rgroupMol.getRgroupCount();j++) {
			if (rgroupIdNext <= rgroupMol.getRgroupId(j))
				rgroupIdNext = rgroupMol.getRgroupId(j)+1;
		}
		// load everything to the appropriate places
		Molecule[][] rmembers = loadHomologyMolecules(ma,rgroupIdNext);
		if (rmembers == null) return ;
		converted = true;
		for (int i=0; i < rmembers.length;i++) {
			for (int j=0; j < rmembers[i].length; j++) {
				if (markAtoms) {
					for (int k =0; k <rmembers[i][j].getAtomCount(); k++) {
						ExpansionUtil.markAtom(rmembers[i][j].getAtom(k));
					}
				}
				// Loaded groups take consecutive ids from rgroupIdNext; index 0, the root's group,
				// gets rgroupIdNext itself.
				rgroupMol.addRgroup(rgroupIdNext+i, rmembers[i][j]);
			}
		}
		// set the atom characteristics
		ma.setAtno(115);
		ma.setRgroup(rgroupIdNext);
		ma.setAliasstr(HomologyConstants.getAliasStr(homolName,rgroupIdNext));
	}

	/**
	 * opening file make all operations + stream closing to support resources
	 */
	private Molecule[][] loadHomologyMolecules(MolAtom ma, int rId) {
		String homolName = ma.getAliasstr();
		Molecule[][] result = null;
		boolean onlyExpanded = false;
		
		
		InputStream istream = null;
		try {
			if (homolName.equalsIgnoreCase(HomologyConstants.protectingName)) {
				return loadProtectingMolecules(ma, rId);
			} 
			
			if (markAtoms) {
				// is it homology defined only for the enumeration ?
				if (HomologyConstants.isHandledHomology(homolName)) {
					onlyExpanded = true;
				}
			}
			
			istream = openHomologyStream(homolName, onlyExpanded);
			
			// Both a missing file and an I/O error are reported as an unhandled homology.
			if (istream == null )
				throw new IllegalArgumentException("Unhandled homology used:" + homolName);
			try {
				
				MolImporter mi = new MolImporter(istream);
				try {
					Molecule mol = mi.read();
					
					// post read rMolecule check
					if (mol instanceof RgMolecule) {
						result = collectRgroupMolecules((RgMolecule) mol,rId);
						
						if (onlyExpanded) {
							int anum = ma.getAttach();
							// Attach value 0 adds nothing, 3 adds 2 and any other adds 1, so with
							// two bonds and value 1 the total is 3.
							int offset = anum == 0 ? 0 : anum == 3 ? 2 : 1;
							adjustAttachPoints(result, ma.getBondCount()+offset);
						}
					}
				} finally {
					mi.close();
				}
			} finally {
				istream.close();
			}
			return result;
			
		} catch (IOException ex) {
			throw new IllegalArgumentException("Unhandled homology used:" + homolName);
		}

	}
	
	private void adjustAttachPoints(Molecule[][] result, int anum) {
		// A total of 2 leaves attachment points as loaded; 0 clears them and other totals keep
		// only bit 1.
		if (anum == 2) return;									//all can attach
		
		for (int j=0; j<result[0].length;j++) {					//members of the first rgroup only
			Molecule mem = result[0][j];
			for (int k=0; k<mem.getAtomCount();k++) {			//all atoms
				MolAtom ma = mem.getAtom(k);
				int attach = ma.getAttach();
				
				if (anum == 0 && attach != 0) {					//all attachments are removed
					ma.setAttach(0);
					continue;
				} 
				
				if (attach != 0 && attach != 1) { //other attachments are reduced to the first one
					// For example, 2 becomes 0 and 3 becomes 1.
					ma.setAttach(attach&1);
				}
			}
		}
	}
	private Molecule[][] loadProtectingMolecules(MolAtom alHolder, int rId) throws IOException {
		InputStream iStream = openHomologyStream(HomologyConstants.protectingName, false);
		try {
			MolImporter mi = new MolImporter(iStream);
			try {
				Molecule mol = null;
				// Records are tried in file order, and the first R-group molecule whose root
				// matches the environment wins.
				while ( (mol = mi.read()) != null) {
					
					if (!(mol instanceof RgMolecule)) {
						continue;
					}
					RgMolecule curRm = (RgMolecule) mol; 
					if (matchesProtectingGroup(curRm.getRoot(), alHolder)) {
						return collectRgroupMolecules(curRm, rId);
					}
				}
			} finally {
				mi.close();
			}
		} finally {
			iStream.close();
		}
		// Returns null when no record matches, which leaves the atom unconverted.
		return null;
	}
	/**
	 * collect the molecules , normalize rgroupIds
	 * Currently putting down the attach point distributions in the rgroupMembers
	 * @param rMol  - rgroup molecule
	 * @param rgroupIdOffset - offset
	 * @return rgroup members, the rgroup of the root's r-atom first; null if there is none
	 */
	private Molecule[][] collectRgroupMolecules(RgMolecule rMol, int rgroupIdOffset) {
		if (rMol.getRgroupCount() <= 0) return null;
		Molecule[][] result = null;
		// Index 0 is kept for the group of the root's first R atom; the others fill positions 1, 2
		// and so on in file order.
		int rgroupIdToMemberPos=1; // start at 2nd
		// id of the r-atom in the molecule
		Molecule firstMol = rMol.getRoot();
		int rgroupId_1 = -1;
		for (int i=0; i< firstMol.getAtomCount() && rgroupId_1==-1;i++) {
			MolAtom matom = firstMol.getAtom(i);
			if (matom.getAtno() == 115) { // r atom
				rgroupId_1 = matom.getRgroup();
			}
		}
		// A definition whose root has no R atom gives null, so the placeholder stays as it is.
		if (rgroupId_1 == -1) return null;

		// first part contains rgroupIds
		int[] rgroupIdsNew = new int[rMol.getRgroupCount()];
		result = new Molecule[rMol.getRgroupCount()][];
		for (int i=0; i < rMol.getRgroupCount();i++) {
			int old_rgroupId = rMol.getRgroupId(i);
			// find rgroup id of fst r group
			int posToModify = rgroupId_1 == old_rgroupId ? 0 : rgroupIdToMemberPos++;
			result[posToModify] = new Molecule[rMol.getRgroupMemberCount(i)];
			for (int m=0; m < rMol.getRgroupMemberCount(i); m++) {
				result[posToModify][m] = rMol.getRgroupMember(i, m);
			}
			rgroupIdsNew[i] = rgroupIdOffset + posToModify;
		}
		
		// With one group there is no R atom inside a member to renumber.
		if (rMol.getRgroupCount() > 1) {
			// modify numbers in molecules (rgroupIds)
			for (int i=0; i< result.length; i++)
				for (int j=0; j< result[i].length; j++)
					for (int k=0; k< result[i][j].getAtomCount(); k++) {
						MolAtom ma = result[i][j].getAtom(k);
						if (ma.getAtno() == 115) { // r-atom
							// Ids in members are mapped through their old index to the new offset
							// ids.
							ma.setRgroup(rgroupIdsNew[rMol.findRgroupIndex(ma.getRgroup())]);
						}
					}
		}

		return result;
	}

	/**
	 * matching protecting group with defined structure and the environment atom
	 * 
	 * @param protectingRoot  - root of the protecting rgroup
	 * @param alHolder        - atom that holds the r group
	 * @return  if the molecule matches the given protecting group
	 */
	private boolean matchesProtectingGroup(Molecule protectingRoot, MolAtom alHolder) {

		// The clone is changed so the stored definition keeps its R atom.
		Molecule mol = protectingRoot.cloneMolecule();
		
		int alPoi = 0;
		// find the first r atom
		for (alPoi=0; alPoi < mol.getAtomCount() && mol.getAtom(alPoi).getAtno()!=115; alPoi++) {
		}
		// When the root has no R atom, alPoi equals the atom count here.
		MolAtom apo = mol.getAtom(alPoi);
		if (apo == null) return false;
		apo.setAtno(117);
		apo.setAliasstr(this.protectingSearchAlias);
		
		// clear the protecting r-atom from the rgroup (aliasing)
		Molecule alHR = getRgroupRootMolecule(alHolder);
		int atpos = 0;
		for (atpos=0; atpos <alHR.getAtomCount();atpos++) {
			MolAtom ma=alHR.getAtom(atpos);
			// This is a reference comparison, which matches the exact string set by
			// getRgroupRootMolecule.
			if (ma.getAliasstr()==this.protectingSearchAlias)
				break;
		}
		
		Substructure3DSearch srch = new Substructure3DSearch();
		srch.setMolecules(mol, alHR);
		
		// froze the pseudo position mapping
		int[] frozenMap = ArrayTools.initArrayAndFill(null, mol.getAtomCount(), -1);
		frozenMap[alPoi]=atpos;
		srch.setFrozenMatch(frozenMap);
		
		return srch.findFirst();
	}
	/**
	 * passed alHolder shall be part of the default alias string in the definition of the protecting groups
	 * @param alHolder - Atom holder of protecting group
	 * @return image of the r-group that is supposed to be replaced
	 */
	private Molecule getRgroupRootMolecule(MolAtom alHolder) {

		// The alias is changed just before cloning so the holder can be found in the clone, then
		// it is set back on the original.
		alHolder.setAliasstr(this.protectingSearchAlias);
			
		long rmemId = rgroupMol.getRgroupMemberID(alHolder);
		int rgroupID = rgroupMol.rgroupIdOf(alHolder);
		RgMolecule rm =(RgMolecule) rgroupMol.cloneMolecule();
		alHolder.setAliasstr(HomologyConstants.protectingName);  // set back for cloned object
		
		if (rmemId == -1)
			return rm.getRoot();
		Molecule rmem = rm.getRgroupMember(rm.getRgroupIndex(rmemId), rm.getRgroupMemberIndex(rmemId));

		// A member made of one atom stands for the holder itself, so the search moves to the atom
		// that holds its group.
		if (rmem.getAtomCount()==1) { 
			// look for the corresponding rgroup holder atom in graph U
			MoleculeGraph graphU = rm.getGraphUnion();
			
			for (int i=0; i<graphU.getAtomCount(); i++) {
				MolAtom mTst = graphU.getAtom(i);
				if (mTst.getAtno()==115) {
					if (mTst.getRgroup()==rgroupID) {
						mTst.setAtno(117); // is resolved
						mTst.setAliasstr(this.protectingSearchAlias);
						rmemId = rm.getRgroupMemberID(mTst);
						if (rmemId == -1)
							return rm.getRoot();
						rmem = rm.getRgroupMember(rm.getRgroupIndex(rmemId), rm.getRgroupMemberIndex(rmemId));
						break;
					}
				}
			}
			
		}
		if (rmem instanceof RgMolecule) // only one level supported
			rmem = ((RgMolecule)rmem).getRoot();
		return rmem;
	}
	
	/**
	 * Names are lower-cased to match file names; when the dot file cannot be opened, the built-in
	 * resource of the same name is used.
	 */
	private InputStream openHomologyStream(String homolName, boolean searchOnly) {
		homolName = homolName.toLowerCase();
		InputStream istream = null;
		try {
			if (searchOnly) {
				// enumeration only
				istream= DotfileUtil.open(HomologyConstants.enumDefPath + "/"+ homolName+".mrv");
			} else {
				// convertible homology
				istream= DotfileUtil.open(HomologyConstants.convDefPath + "/"+ homolName+".mrv");
			}
		} catch (IOException ioe) {
			if (searchOnly)
				istream = HomologyConversionUtil.class.getResourceAsStream("/beldetia/enumeration/homology/enumeration_only/"+ homolName+".mrv");
			else
				istream = HomologyConversionUtil.class.getResourceAsStream("/beldetia/enumeration/homology/user_def_groups/"+ homolName+".mrv");
		}
		return istream;
	}
	
	/**
	 * prepare the Markush structure for calculation
	 * @param m molecule
	 */
	public void setMol(Molecule m, boolean markedAtomsOnly) {
		this.molecule = m;
		this.converted =false;
		this.markAtoms = markedAtomsOnly;
		
		if (m instanceof RgMolecule)
			this.rgroupMol =(RgMolecule) m;
		else {
			this.rgroupMol = new RgMolecule();
			this.rgroupMol.setRoot(m);
		}
		// Work is done on a clone, so the caller's molecule is never changed by conversion.
		this.rgroupMol = (RgMolecule) this.rgroupMol.cloneMolecule();
		this.convertAllHomologies();
	}	
	
	public void setMol(Molecule m) {
		this.setMol(m, false);
	}
	/**
	 * If the molecule is already converted
	 * @param m converted mol
	 */
	public void setConvertedMol(Molecule m) {
		RgMolecule rg = null;
		if (m instanceof RgMolecule)
			rg =(RgMolecule) m;
		else {
			rg = new RgMolecule();
			rg.setRoot(m);
		}
		this.rgroupMol = rg;
		// This map ties each atom of a homology group to the R atom that stands for it, unlike the
		// map built by setMol.
		this.atomMap = calculateMapFromConverted(rg);
	}
	
	/**
	 * Enumeration prepared version of the molecule
 	 * @return converted molecule for calculation
	 */
	public Molecule getConvertedMol() {
		return rgroupMol;
	}
	/**
	 * Mapping between the enumeration prepared version and the input molecule
	 * @return Atom mapping where each index of the converted molecule refers to the
	 * corresponding atom of the input molecule, -1 if there is none
	 */
	public int[] getMap() {
		return this.atomMap;
	}
	
	public static int[] calculateMapFromConverted(RgMolecule predMol) {
		MoleculeGraph graph = predMol.getGraphUnion();
		int[] result = ArrayTools.initArrayAndFill(null, graph.getAtomCount(), -1);
		for (int i=0; i < graph.getAtomCount(); i++) {
			// Indices already claimed by an earlier homology group are skipped, so each atom keeps
			// the first holder found.
			if (result[i] != -1) continue;
			result[i] = i;
			MolAtom matom = graph.getAtom(i);
			if (matom.getAtno() != 115) continue; // only R atoms
			String homologName = HomologyConstants.aliasToHomology(matom.getAliasstr());

			if (homologName == null) continue;

			int[] homologHolders = collectRgroupAtomIndices(matom, predMol);
			for (int j=0; j < homologHolders.length; j++)
				result[homologHolders[j]] = i;
		}
		return result;
	}
	private static int[] collectRgroupAtomIndices(MolAtom rAtom, RgMolecule predMol) {
		int rpos = predMol.findRgroupIndex(rAtom.getRgroup());
		// recursively collect atoms
		IntVector homolHolders = new IntVector();
		for (int i=0; i < predMol.getRgroupMemberCount(rpos); i++) {
			Molecule rgroupMember = predMol.getRgroupMember(rpos, i);
			for (int j=0; j < rgroupMember.getAtomCount(); j++) {
				MolAtom ma = rgroupMember.getAtom(j);
				homolHolders.add(predMol.indexOf(ma));
				// Nested R atoms are followed into their own groups; a cycle of groups would
				// recurse without end.
				if (ma.getAtno() == 115) { // recursive call needed if rgroup
					int[] subResults = collectRgroupAtomIndices(ma, predMol);
					
					for (int k=0; k < subResults.length; k++)
						homolHolders.add(subResults[k]);
				}
			}
		}
		return homolHolders.toArray();
	}

	/**
	 * Translates the homology atom found (of type 115) into atoms with alias strings defining the atom type
	 * @param mol - molecule possibly containing homology sgroups
	 * @param removeGroups - whether the atoms of the belonging rgroup members are removed
	 */
	public static void deconvertHomologies(Molecule mol, boolean removeGroups) {
		IntVector toRemove = new IntVector();
		// Indexing by graph-union size assumes getAtom covers R-group member atoms too.
		for (int i=0; i < mol.getGraphUnion().getAtomCount(); i++) {
			MolAtom ma = mol.getAtom(i);
			if (ma.getAtno() == 115) {
				// is homology atom
				if (HomologyConstants.isHomologyRAtom(ma)) {
					int rgroupId = ma.getRgroup();
					deconvertAtom(ma);
					// remove elements of the rgroup
					if (removeGroups && mol instanceof RgMolecule) {
						RgMolecule rgMol = (RgMolecule) mol;
						int rgIndex = rgMol.findRgroupIndex(rgroupId);
						// remove all atoms
						for (int j= rgMol.getRgroupMemberCount(rgIndex)-1; j >= 0; j--) {
							Molecule rgM = rgMol.getRgroupMember(rgIndex, j);
							for (int k=rgM.getAtomCount()-1; k >= 0; k--)
								if (k != 0)
									rgM.removeNode(rgM.getAtom(k));
								else {
									rgMol.removeNode(rgM.getAtom(k));
								}
						}
					}
				}
			}
		}
	}
	public static void deconvertAtom(MolAtom homPlaceHolder) {
		String alStr = homPlaceHolder.getAliasstr();
		if (alStr==null)
			return;
		String defAlStr = HomologyConstants.aliasToHomology(alStr);
		
		if (defAlStr==null) return;
		// Turns the R atom back into a pseudo atom named only by the homology, dropping the "
		// (Rn)" suffix.
		homPlaceHolder.setAtno(117);
		homPlaceHolder.setAliasstr(defAlStr);
		
	}
}
