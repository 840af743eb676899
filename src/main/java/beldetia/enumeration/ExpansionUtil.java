/*
 * Rewrites molecule graphs in place to expand generic structure: it puts an R-group member
 * fragment where an atom was, chains copies of the part hanging off a link node, and repeats the
 * block of a repeating-unit sgroup. Each expansion cuts bonds, clones or fuses fragments, then
 * rebuilds bonds with cloneBond so every bond keeps its atom order. State is carried between steps
 * as query properties on atoms, under the private keys below. saveMarkupState must run on an atom
 * before its bonds are cut, and restoreMarkupState after the new bonds are in place, so that
 * stored ligand order, link-node outer bond indexes and repetition counts are recomputed against
 * the new bonds. The remaining helpers read attachment points, aromatic markers and multicenter
 * sgroups, or test whether a molecule still needs expanding.
 */
package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Iterator;

public class ExpansionUtil {

	/**
	 * Query-property keys for state kept on atoms between calls. MARKED holds 0 or -1, ORIGINDEX
	 * holds an atom's index in a stub graph, and the RGROUP_OUTERS and LINKNODE keys hold
	 * snapshots written by saveMarkupState or copyMarkupState and cleared by restoreMarkupState.
	 */
	private static final String MARKED_KEY = "MARKED";
	private static final String ORIGINDEX_KEY = "ORIGINDEX";
	private static final String RGROUP_LIGAND_ORDER_KEY = "RGROUP_LIGAND_ORDER";
	private static final String RGROUP_OUTERS_KEY = "RGROUP_OUTERS";
	private static final String LINKNODE_ALLBONDS_KEY = "LINKNODE_ALLBONDS";
	private static final String LINKNODE_OUTERBONDS_KEY = "LINKNODE_OUTERBONDS";
	private static final String LINKNODE_REPETITIONS_KEY = "LINKNODE_REPETITIONS";
	private static final String HELPER_KEY = "HELPER";

	/**
	 * Indexed by bond type 0 to 15, each entry lists the types that bond type stands for. Types 0,
	 * 5, 6 and 7 have two or three entries, and all others have only themselves, so an entry whose
	 * length is not 1 marks a type with alternatives, as isMarkushMolecule tests.
	 */
	public static final int[][] BOND_TYPES = new int[16][];

	static {
		BOND_TYPES[0] = new int[] { 1, 2, 3 };
		BOND_TYPES[5] = new int[] { 1, 2 };
		BOND_TYPES[6] = new int[] { 4, 1 };
		BOND_TYPES[7] = new int[] { 4, 2 };
		// Fills every slot not set above with a one-element array of its own type, so no entry is
		// null.
		for (int i = 0; i < 16; i++) {
			if (BOND_TYPES[i] == null) {
				BOND_TYPES[i] = new int[] { i };
			}
		}
	}

	/**
	 * Marks the atoms of the union
	 * Atoms indexes in the indexes array refer to atoms in the molecule union
	 */
	public static void markUnionAtoms(Molecule product, int[] indexes) {
		// Two passes: every atom of the union graph is set to 0 first, then only the listed
		// indexes get -1, so an atom not listed reads as unmarked in isMarkedAtom. A duplicate
		// index just writes -1 twice.
		MoleculeGraph productFull = product.getGraphUnion();
		for (int j = productFull.getAtomCount() - 1; j >= 0; j--) {
			productFull.getAtom(j).setQProp(MARKED_KEY, 0);
		}
		for (int j = 0; j < indexes.length; j++) {
			productFull.getAtom(indexes[j]).setQProp(MARKED_KEY, -1);
		}
	}

	/**
	 * Marks an atom
	 */
	public static void markAtom(MolAtom atom) {
		atom.setQProp(MARKED_KEY, -1);
	}

	/**
	 * Marks all atoms of the union, so no atom is left out by a previous markUnionAtoms()
	 */
	public static void unmarkUnionAtoms(Molecule product) {
		MoleculeGraph productFull = product.getGraphUnion();
		for (int j = productFull.getAtomCount() - 1; j >= 0; j--) {
			productFull.getAtom(j).setQProp(MARKED_KEY, -1);
		}
	}

	/**
	 * Checks if an atom is marked by markUnionAtoms()
	 */
	public static boolean isMarkedAtom(MolAtom atom) {
		// Only -1 counts as marked; the 0 written by markUnionAtoms means unmarked.
		return atom.getQPropAsInt(MARKED_KEY) == -1;
	}

	/**
	 * Checks if all atoms of an sgroup are marked by markUnionAtoms()
	 */
	public static boolean isMarkedSgroup(Sgroup sgroup) {
		// An sgroup with no atoms counts as marked, because the loop never finds an unmarked atom.
		for (int i = sgroup.getAtomCount() - 1; i >= 0; i--) {
			if (!isMarkedAtom(sgroup.getAtom(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Preserves the order of the atoms of the bond
	 */
	public static MolBond cloneBond(MolBond oldBond, MolAtom oldAtom, MolAtom newAtom1, MolAtom newAtom2) {
		// oldAtom names the end of oldBond that newAtom1 takes over. If oldAtom is atom1 the clone
		// is (newAtom1, newAtom2), otherwise (newAtom2, newAtom1), so the surviving end stays in
		// its old position. For example, splitBond passes atom2 and gets (newAtom, atom2).
		return (oldBond.getAtom1() == oldAtom) ? oldBond.cloneBond(newAtom1, newAtom2) : oldBond.cloneBond(newAtom2, newAtom1);
	}

	/**
	 * Counts attachments of all atoms
	 */
	public static int countAttachments(Molecule mol) {
		// Sums countAttachments over every atom; atoms with attach 0 add nothing.
		int counter = 0;
		for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
			counter += countAttachments(mol.getAtom(i));
		}
		return counter;
	}

	/**
	 * Counts attachment points of a given single atom
	 */
	public static int countAttachments(MolAtom atom) {
		// An atom with attach 0 has no slots. Otherwise the slots are counted after looking up the
		// nearest enclosing superatom sgroup.
		int attach = atom.getAttach();
		if (attach == 0) {
			return 0;
		}
		SuperatomSgroup sgr = findSuperatomSgroup(atom);
		return countAttachmentSlots(atom, sgr);
	}

	/**
	 * Attach value 3 gives two slots and any other non-zero value gives one. Inside a superatom
	 * sgroup, each bond to a ligand outside that sgroup uses up a slot, and the loop stops at zero
	 * so the result never goes negative. Example: attach 3 with one outside ligand gives 1.
	 * Without an sgroup, bonds are not considered.
	 */
	private static int countAttachmentSlots(MolAtom atom, Sgroup sgr) {
		int attachmentCount = (atom.getAttach() == 3) ? 2 : 1;
		if (sgr != null) {
			// every ligand outside the superatom sgroup uses up one attachment
			for (int i = atom.getBondCount() - 1; i >= 0; i--) {
				MolAtom ligand = atom.getLigand(i);
				if (!sgr.hasAtom(ligand) && --attachmentCount == 0) {
					break;
				}
			}
		}
		return attachmentCount;
	}

	private static SuperatomSgroup findSuperatomSgroup(MolAtom atom) {
		// Starts at the innermost sgroup holding the atom and walks up through parent sgroups
		// until a SuperatomSgroup is met. It returns null when the atom's parent is not a Molecule
		// or when no such ancestor exists.
		if (!(atom.getParent() instanceof Molecule)) {
			return null;
		}
		Sgroup sgr = ((Molecule) atom.getParent()).findSgroupOf(atom);
		while ((sgr != null) && !(sgr instanceof SuperatomSgroup)) {
			sgr = sgr.getParentSgroup();
		}
		return (sgr instanceof SuperatomSgroup) ? (SuperatomSgroup) sgr : null;
	}

	/**
	 * Converts the attachment information into normal atoms
	 * Returns the attachment points
	 */
	public static MolAtom[] convertAttachments(Molecule mol) {
		// Changes the molecule: only the returned atoms lose their attach flag, and
		// findAttachments may already have lowered a superatom's own flag.
		MolAtom[] outerAtoms = findAttachments(mol);
		for (MolAtom a : outerAtoms) {
			a.setAttach(0);
		}
		return outerAtoms;
	}

	/**
	 * Finds the attachment points
	 * But does not perform any conversion
	 */
	public static MolAtom[] findAttachments(Molecule mol) {
		// Picks at most two atoms, outer1 and outer2, scanning from the last atom down, and a
		// later atom never replaces an earlier pick.
		MolAtom outer1 = null;
		MolAtom outer2 = null;
		for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
			MolAtom atom = mol.getAtom(i);
			int attach = atom.getAttach();
			if (attach == 0) {
				continue;
			}
			SuperatomSgroup sgr = findSuperatomSgroup(atom);
			int attachCount = countAttachmentSlots(atom, sgr);
			// With one free slot, an atom takes the position that matches its attach value (1 goes
			// to outer1, 2 goes to outer2) if that position is free, and otherwise whichever
			// position is free. With two free slots it fills both empty positions. Atoms with no
			// free slot left match no case and are skipped.
			switch (attachCount) {
			case 1:
				if ((attach == 1) && (outer1 == null)) {
					outer1 = atom;
				} else if ((attach == 2) && (outer2 == null)) {
					outer2 = atom;
				} else if (outer1 == null) {
					outer1 = atom;
				} else if (outer2 == null) {
					outer2 = atom;
				}
				break;
			case 2:
				if (outer1 == null) {
					outer1 = atom;
				}
				if (outer2 == null) {
					outer2 = atom;
				}
				break;
			}
			// When a picked atom is inside a superatom sgroup, the superatom's own attach flag is
			// lowered so the same point is not claimed twice. A 1 or 2 is cleared. A 3 drops to 2
			// if this atom took only outer1, to 1 if it took only outer2, and to 0 if it took
			// both.
			if (((outer1 == atom) || (outer2 == atom)) && (sgr != null)) {
				MolAtom superAtom = sgr.getSuperAtom();
				switch (superAtom.getAttach()) {
				case 1:
				case 2:
					superAtom.setAttach(0);
					break;
				case 3:
					if (outer1 == atom) {
						if (outer2 == atom) {
							superAtom.setAttach(0);
						} else {
							superAtom.setAttach(2);
						}
					} else {
						superAtom.setAttach(1);
					}
					break;
				}
			}
		}
		// The result has length 0, 1 or 2, with outer1 first; if only outer2 was found, it sits at
		// index 0.
		int attachCount = 0;
		if (outer1 != null) {
			attachCount++;
		}
		if (outer2 != null) {
			attachCount++;
		}
		MolAtom[] outerAtoms = new MolAtom[attachCount];
		int i = 0;
		if (outer1 != null) {
			outerAtoms[i++] = outer1;
		}
		if (outer2 != null) {
			outerAtoms[i] = outer2;
		}
		return outerAtoms;
	}

	/**
	 * Returns the sorted array of the outer ligands of the atom
	 * Device for making sure the order of the ligands of the initial instance (fragment) matches with the instance here
	 */
	public static MolAtom[] getOuterAtoms(Molecule instance, MolAtom atom) {
		// Only the first two ligands are reordered; any others follow in bond order. The stored
		// ligand order acts as a sign: multiplying both indexes by it flips the comparison when it
		// is negative. Example: order 1, first at index 3, last at index 5: 3 < 5, so the result
		// is [last, first]. With order -1, -3 < -5 is false, so the result is [first, last]. With
		// order 0 both products are 0 and bond order is kept.
		int edgeCount = atom.getEdgeCount();
		if (edgeCount > 0) {
			MolAtom first = atom.getLigand(0);
			if (edgeCount > 1) {
				MolAtom last = atom.getLigand(1);
				MolAtom[] outerAtoms = new MolAtom[edgeCount];
				int rgroupOrder = getRgroupLigandOrder(atom);
				if (rgroupOrder * instance.indexOf(first) < rgroupOrder * instance.indexOf(last)) {
					outerAtoms[0] = last;
					outerAtoms[1] = first;
				} else {
					outerAtoms[0] = first;
					outerAtoms[1] = last;
				}
				for (int i = 2; i < edgeCount; i++) {
					outerAtoms[i] = atom.getLigand(i);
				}
				return outerAtoms;
			}
			return new MolAtom[] { first };
		}
		return new MolAtom[] {};
	}

	/**
	 * A bond becomes type 4 only when the atoms at both ends hold exactly 1 under aromaticMarker.
	 * Each such bond is reached from both ends, and the second write is the same as the first.
	 */
	public static void aromatize(Molecule mol, String aromaticMarker) {
		for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
			MolAtom atom = mol.getAtom(i);
			if (atom.getQPropAsInt(aromaticMarker) == 1) {
				for (int j = atom.getBondCount() - 1; j >= 0; j--) {
					MolBond bond = atom.getBond(j);
					MolAtom ligand = atom.getLigand(j);
					if (ligand.getQPropAsInt(aromaticMarker) == 1) {
						bond.setType(4);
					}
				}
			}
		}
	}

	/**
	 * True if any bond of the atom has type 4; an atom with no bonds gives false.
	 */
	public static boolean hasAromaticBond(MolAtom atom) {
		for (int i = atom.getBondCount() - 1; i >= 0; i--) {
			if (atom.getBond(i).getType() == 4) {
				return true;
			}
		}
		return false;
	}

	public static void insertRgroupMember(Molecule targetMol, MolAtom rgAtom, Molecule rgMember, boolean alignFragmentCoordinates, String
			aromaticMarker) throws IllegalArgumentException {
		// An R atom that belongs to a multicenter sgroup, or is its central atom, is rejected; the
		// message gives its 1-based index in the union graph.
		if (getMulticenterSgroups(targetMol, rgAtom).length > 0) {
			throw new IllegalArgumentException("R-atom in multicenter group: " + (targetMol.getGraphUnion().indexOf(rgAtom) + 1));
		}
		// This call changes rgMember: the chosen attachment atoms lose their attach flags.
		MolAtom[] addingAtoms = convertAttachments(rgMember);
		// outerAtoms come in the stored ligand order, so outerAtoms[i] pairs with addingAtoms[i].
		// Each outer bond is captured here because removing rgAtom next takes its bonds with it.
		MolAtom[] outerAtoms = getOuterAtoms(targetMol, rgAtom);
		MolBond[] outerBonds = new MolBond[outerAtoms.length];
		for (int i = 0; i < outerAtoms.length; i++) {
			outerBonds[i] = rgAtom.getEdgeTo(outerAtoms[i]);
			saveMarkupState(targetMol, outerAtoms[i]);
		}
		targetMol.removeNode(rgAtom);
		insertRgroupMember(targetMol, rgAtom, rgMember, addingAtoms, outerAtoms, outerBonds, alignFragmentCoordinates, aromaticMarker);
		// Restore runs only after the member is bonded in, so ligand order and link-node outer
		// indexes are rebuilt from the new bonds.
		for (int i = 0; i < outerAtoms.length; i++) {
			restoreMarkupState(targetMol, outerAtoms[i]);
		}
	}

	/**
	 * Creates the product with the fragment inserted into the core replacing the rgroup atoms and recalculates the outer bonds accordingly
	 */
	public static void insertRgroupMember(Molecule targetMol, MolAtom rgAtom, Molecule rgMember, MolAtom[] addingAtoms, MolAtom[]
			outerAtoms, MolBond[] outerBonds, boolean alignFragmentCoordinates, String aromaticMarker) throws IllegalArgumentException {

		// A one-atom member can take every outer bond: when the counts differ, its single atom is
		// repeated once per outer atom, so two outer atoms both bond to it.
		if ((rgMember.getAtomCount() == 1) && (addingAtoms.length != outerAtoms.length)) {
			addingAtoms = new MolAtom[outerAtoms.length];
			for (int i = 0; i < addingAtoms.length; i++) {
				addingAtoms[i] = rgMember.getAtom(0);
			}
		}
		// When there are outer atoms, having no attachment atoms or a different number of them is
		// an error. When there are none, any attachment atoms are ignored and no bonds are added.
		if (outerAtoms.length != 0) {
			if (addingAtoms.length == 0) {
				throw new IllegalArgumentException("No R-group attachment point for atom: R" + rgAtom.getRgroup());
			} else if (addingAtoms.length != outerAtoms.length) {
				throw new IllegalArgumentException("Inconsistent R-group attachment data for atom: R" + rgAtom.getRgroup());
			}
		} else {
			addingAtoms = new MolAtom[] {};
		}
		// Every member atom gets -1 under aromaticMarker. Because aromatize needs 1 at both ends,
		// it will not change any bond that touches a member atom.
		for (int i = rgMember.getAtomCount() - 1; i >= 0; i--) {
			rgMember.getAtom(i).setQProp(aromaticMarker, -1);
		}

		// Alignment runs before fuse, while rgMember's coordinates can still be moved as one unit.
		if (alignFragmentCoordinates && (addingAtoms.length != 0) && (outerAtoms.length != 0)) {
			alignFragments(targetMol, rgAtom, rgMember, addingAtoms, outerAtoms);
		}

		// fuse brings the member's atoms into targetMol, and only then can the cloned outer bonds,
		// which join atoms from both, be added. Each clone keeps the outer atom at its old end,
		// with the member atom in rgAtom's place.
		targetMol.fuse(rgMember, false);
		for (int i = 0; i < addingAtoms.length; i++) {
			targetMol.add(ExpansionUtil.cloneBond(outerBonds[i], outerAtoms[i], outerAtoms[i], addingAtoms[i]));
		}
		// When the first two attachment atoms are equal (by equals) and that atom passes
		// hasMultipleAromaticBonds, its implicit hydrogen count drops by one, never below 0.
		if ((addingAtoms.length >= 2) && addingAtoms[0].equals(addingAtoms[1]) && hasMultipleAromaticBonds(addingAtoms[0])) {
			addingAtoms[0].setImplicitHcount(Math.max(addingAtoms[0].getImplicitHcount() - 1, 0));
		}
		// Attachment atoms with atno 115 have their stored ligand order checked by orientLinkNode
		// against their new neighbours.
		for (int i = 0; i < addingAtoms.length; i++) {
			if (addingAtoms[i].getAtno() == 115) {
				orientLinkNode(targetMol, addingAtoms[i], outerAtoms[i]);
			}
		}
	}

	/**
	 * Only atno 7, atno 15, or atno 6 with charge -1 are counted; any other atom returns false
	 * without looking at bonds.
	 */
	private static boolean hasMultipleAromaticBonds(MolAtom atom) {
		int atno = atom.getAtno();
		int ahbCount = 0;
		if (atno == 7 || atno == 15 || (atno == 6 && atom.getCharge() == -1)) {
			for (int i = atom.getBondCount() - 1; i >= 0; i--) {
				if (atom.getBond(i).getType() == 4) {
					ahbCount++;
				}
			}
		}
		return ahbCount >= 2;
	}

	/**
	 * Reposition the fragment coordinates to phase with the parent molecule
	 */
	private static void alignFragments(Molecule targetMol, MolAtom rgAtom, Molecule rgMember, MolAtom[] addingAtoms, MolAtom[] outerAtoms) {
		{
			// Translates the whole member so its first attachment atom sits where rgAtom was.
			// Example: rgAtom at (2,0,0) and addingAtoms[0] at (0,1,0) give a shift of (2,-1,0).
			CTransform3D t3 = new CTransform3D();
			t3.setTranslation(rgAtom.getX() - addingAtoms[0].getX(), rgAtom.getY() - addingAtoms[0].getY(), rgAtom.getZ() - addingAtoms[0]
					.getZ());
			rgMember.transform(t3);
		}
		// An outer atom in a different fragment of targetMol from the first outer atom has its
		// fragment shifted by the offset of its matching attachment atom from rgAtom, using the
		// already moved member coordinates, so that fragment follows its new bonding point. When
		// called from the shorter insertRgroupMember, rgAtom is already removed, so sides that
		// were joined only through it count as separate fragments.
		if (outerAtoms.length > 1) {
			int[] fragIds = targetMol.getFragIds();
			int outerFragId1 = fragIds[targetMol.indexOf(outerAtoms[0])];
			for (int i = 1; i < outerAtoms.length; i++) {
				int outerFragId2 = fragIds[targetMol.indexOf(outerAtoms[i])];
				if (outerFragId2 != outerFragId1) {
					SelectionMolecule outerFragment2 = new SelectionMolecule();
					targetMol.findFragById(outerFragId2, outerFragment2);
					CTransform3D t3 = new CTransform3D();
					t3.setTranslation(addingAtoms[i].getX() - rgAtom.getX(), addingAtoms[i].getY() - rgAtom.getY(), addingAtoms[i].getZ() -
							rgAtom.getZ());
					outerFragment2.transform(t3);
				}
			}
		}
	}

	/**
	 * The value is used as a sign multiplier in getOuterAtoms.
	 */
	public static int getRgroupLigandOrder(MolAtom atom) {
		return atom.getQPropAsInt(RGROUP_LIGAND_ORDER_KEY);
	}

	public static void reverseRgroupLigandOrder(MolAtom atom) {
		// Negating flips the order, and two calls restore it; a value of 0 stays 0.
		atom.setQProp(RGROUP_LIGAND_ORDER_KEY, -atom.getQPropAsInt(RGROUP_LIGAND_ORDER_KEY));
	}

	private static void orientLinkNode(Molecule parentMol, MolAtom linkNode, MolAtom startAtom) throws IllegalArgumentException {
		// More than two neighbours is an error. With exactly two, the neighbour other than
		// startAtom is compared by index, and the order is flipped when startAtom comes first.
		// With zero or one neighbour nothing changes.
		int outerCount = linkNode.getEdgeCount();
		if (outerCount > 2) {
			throw new IllegalArgumentException("Too many attachment points for atom: R" + linkNode.getRgroup());
		}
		if (outerCount == 2) {
			MolAtom outer0 = linkNode.getLigand(0);
			if (outer0 == startAtom) {
				outer0 = linkNode.getLigand(1);
			}
			if (parentMol.indexOf(startAtom) < parentMol.indexOf(outer0)) {
				reverseRgroupLigandOrder(linkNode);
			}
		}
	}

	/**
	 * Memorizes the order of the ligands with respect to the instance molecule
	 */
	public static void storeRgroupLigandOrder(Molecule instance, MolAtom rgAtom, MolAtom outer1, MolAtom outer2) {
		// If the index of rgAtom's other neighbour lies strictly between outer1 and outer2, in
		// either direction, the order is flipped. Example: outer1 at 2, the other neighbour at 4
		// and outer2 at 7 flip it; the other neighbour at 9 leaves it unchanged.
		int rgIndex = instance.indexOf(getOtherLigand(rgAtom, outer1));
		int outer1Index = instance.indexOf(outer1);
		int outer2Index = instance.indexOf(outer2);
		if ((rgIndex > outer1Index && rgIndex < outer2Index) || (rgIndex < outer1Index && rgIndex > outer2Index)) {
			reverseRgroupLigandOrder(rgAtom);
		}
	}

	public static MolBond[] getLinkBonds(Molecule mol, MolAtom linknode) {
		// ref is whichever of the two outer bonds has the lower type, or start on a tie; it is the
		// bond cloned between consecutive copies.
		MolBond start = linknode.getBond(linknode.getLinkNodeOuterAtom(0));
		MolBond end = linknode.getBond(linknode.getLinkNodeOuterAtom(1));
		MolBond ref = start;
		if (ref.getType() > end.getType()) {
			ref = end;
		}
		return new MolBond[] { start, end, ref };
	}

	/**
	 * Inserts part
	 */
	public static void insertLinkPart(Molecule linkMol, MolAtom linkNode, int repetition) throws IllegalArgumentException {
		insertLinkPart(linkMol, linkNode, repetition, null);
	}

	/**
	 * Inserts part
	 * reuseFragment = true will garantie that atomsets into one fragment will remain in one fragment
	 */
	public static void insertLinkPart(Molecule linkMol, MolAtom linkNode, int repetition, boolean reuseFragment) throws
			IllegalArgumentException {
		insertLinkPart(linkMol, linkNode, repetition, null, reuseFragment);
	}

	/**
	 * Inserts part and the other fragment into the set
	 * Guaranties that sgroups shall remain in one fragment and will not be orphaned in the outer fragment (linknode atom will be joined to the set in every repetition)
	 */
	public static void insertLinkPart(Molecule linkMol, MolAtom linkNode, int repetition, SelectionMolecule set) throws
			IllegalArgumentException {
		insertLinkPart(linkMol, linkNode, repetition, set, false);
	}

	/**
	 * Inserts part and the other fragment into the set, if set is not null
	 * Sgroups shall remain in one fragment and will not be orphaned in the outer fragment (linknode atom will be joined to the set in every repetition)
	 */
	public static void insertLinkPart(Molecule linkMol, MolAtom linkNode, int repetition, SelectionMolecule set, boolean reuseFragment)
			throws IllegalArgumentException {

		// In an RgMolecule, an atno 115 link node must have exactly two bonds; other link nodes
		// are not checked here.
		if ((linkMol instanceof RgMolecule) && (linkNode.getAtno() == 115) && (linkNode.getBondCount() != 2)) {
			throw new IllegalArgumentException("Link-node r-group should have exactly 2 ligands for atom: R" + linkNode.getRgroup());
		}
		MolBond[] linkBonds = ExpansionUtil.getLinkBonds(linkMol, linkNode);
		MolBond start = linkBonds[0];
		MolBond end = linkBonds[1];
		MolBond ref = linkBonds[2];
		MolAtom startAtom = start.getOtherAtom(linkNode);
		MolAtom endAtom = end.getOtherAtom(linkNode);

		int linknodeIndex = linkMol.indexOf(linkNode);
		int startAtomIndex = linkMol.indexOf(startAtom);
		int endAtomIndex = linkMol.indexOf(endAtom);

		// Built only for atno 115 nodes. Index 0 is the start atom, 1 the original node, 2 to
		// repetition the nodes of the copies, and repetition+1 the end atom. The last loop uses
		// each triple to fix the ligand order of the middle entry.
		MolAtom[] outerAtoms = (linkNode.getAtno() == 115) ? new MolAtom[repetition + 2] : null;
		if (outerAtoms != null) {
			outerAtoms[0] = startAtom;
			outerAtoms[1] = linkNode;
			outerAtoms[repetition + 1] = endAtom;
		}

		Molecule fragment = null;

		// Set before cloning, so every copy made from this molecule carries 1 too.
		linkNode.setMaxRepetitions(1);
		// Markup is saved before the bonds to the node are cut, because cutting changes the bond
		// indexes that restoreMarkupState later rebuilds from the saved bond objects.
		saveMarkupState(linkMol, startAtom);
		saveMarkupState(linkMol, endAtom);
		// With start and end cut, findFrag from the node returns only the part to be repeated.
		linkMol.removeEdge(start);
		linkMol.removeEdge(end);

		MulticenterSgroup[] linknodeSgroups = getMulticenterSgroups(linkMol, linkNode);
		boolean[] outOfFragment = new boolean[linknodeSgroups.length];

		// The clone supplies the template for each copy. The code uses linknodeIndex to find the
		// node again in the clone.
		Molecule refLinkMol = linkMol.cloneMolecule();
		MolAtom refLinknode = refLinkMol.getAtom(linknodeIndex);
		MulticenterSgroup[] refLinknodeSgroups = getMulticenterSgroups(refLinkMol, refLinknode);
		// The node leaves its multicenter sgroups in both molecules while fragments are computed,
		// and is put back afterwards. The two sgroup arrays are matched by position.
		for (int i = 0; i < linknodeSgroups.length; i++) {
			linknodeSgroups[i].removeAtom(linkNode);
			refLinknodeSgroups[i].removeAtom(refLinknode);
		}

		// If the node still shares a fragment with the start or end atom, the two sides are joined
		// by another path and there is no separate part to repeat.
		int[] refLinkFragIds = linkMol.getFragIds();
		int linknodeFragId = refLinkFragIds[linknodeIndex];
		int startAtomFragid = refLinkFragIds[startAtomIndex];
		int endAtomFragid = refLinkFragIds[endAtomIndex];
		if (linknodeFragId == startAtomFragid || linknodeFragId == endAtomFragid) {
			throw new IllegalArgumentException("Link-node repetition fragment is not well defined.");
		}
		fragment = new Molecule();
		refLinkMol.findFrag(linknodeIndex, fragment);

		// Template atoms with set sequence 0 join the node's set, every bond gets 63, and
		// superatoms get the node's set, so each fused copy lands in that set.
		if (reuseFragment) {
			int linknodeSetseq = linkNode.getSetSeq();
			for (int i = fragment.getAtomCount() - 1; i >= 0; i--) {
				if (fragment.getAtom(i).getSetSeq() == 0) {
					fragment.getAtom(i).setSetSeq(linknodeSetseq);
				}
			}
			for (int i = fragment.getBondCount() - 1; i >= 0; i--) {
				fragment.getBond(i).setSetSeq(63);
			}
			for (int i = fragment.getSgroupCount() - 1; i >= 0; i--) {
				Sgroup sgr = fragment.getSgroup(i);
				if (sgr instanceof SuperatomSgroup) {
					((SuperatomSgroup) sgr).getSuperAtom().setSetSeq(linknodeSetseq);
				}
			}
		}

		// outOfFragment[i] becomes true when any atom of sgroup i lies in the template, and an
		// sgroup with atoms both inside and outside throws. outsideRemains is set when some sgroup
		// lies wholly outside; such sgroups later gain the node of each copy.
		boolean outsideRemains = false;
		for (int i = 0; i < refLinknodeSgroups.length; i++) {
			boolean outsideOfSgroup = false;
			for (int j = refLinknodeSgroups[i].getAtomCount() - 1; j >= 0; j--) {
				if (fragment.indexOf(refLinknodeSgroups[i].getAtom(j)) != -1) {
					outOfFragment[i] = true;
				} else {
					outsideOfSgroup = true;
				}
			}
			if (outsideOfSgroup && outOfFragment[i]) {
				throw new IllegalArgumentException("Illegal multicenter sgroup: contains both link fragment atom and outer atom.");
			}
			if (!outOfFragment[i]) {
				outsideRemains = true;
			}
		}

		SelectionMolecule outerFragment = null;
		// Taken from linkMol itself, still cut at start and end, so it is the original part
		// holding the node; it is needed only for set.
		if (outsideRemains || (set != null)) {
			outerFragment = new SelectionMolecule();
			linkMol.findFrag(linknodeIndex, outerFragment);
		}

		int linknodeFragmentIndex = fragment.indexOf(refLinknode);
		MolAtom startAtomFragment = linkNode;
		for (int i = 0; i < linknodeSgroups.length; i++) {
			linknodeSgroups[i].add(linkNode);
			refLinknodeSgroups[i].add(refLinknode);
		}

		if (set != null) {
			set.fuse(outerFragment, false);
		}
		// start goes back unchanged, so the original node stays on startAtom. Each pass links the
		// previous node to the next copy's node with a clone of ref, and end then joins the last
		// node. Example: repetition 3 adds two copies: start, node, copy1, copy2, end. Repetition
		// 1 adds none.
		linkMol.add(start);
		for (int i = 1; i < repetition; i++) {
			// Every pass except the last clones the template; the last pass uses the template
			// itself.
			Molecule subfragment = (i < repetition - 1) ? fragment.cloneMolecule() : fragment;
			MolAtom endAtomFragment = subfragment.getAtom(linknodeFragmentIndex);
			MolBond newBond = ref.cloneBond(endAtomFragment, startAtomFragment);
			newBond.setFlags(0, 3 << 4);
			if (outerAtoms != null) {
				outerAtoms[i + 1] = endAtomFragment;
			}
			if (set != null) {
				set.fuse(subfragment, false);
			}
			linkMol.fuse(subfragment, false);
			linkMol.add(newBond);
			for (int j = 0; j < linknodeSgroups.length; j++) {
				if (!outOfFragment[j]) {
					linknodeSgroups[j].add(endAtomFragment);
				}
			}
			startAtomFragment = endAtomFragment;
		}
		// cloneBond keeps endAtom at its old end of the bond, which now meets the last node in the
		// chain.
		linkMol.add(ExpansionUtil.cloneBond(end, endAtom, endAtom, startAtomFragment));

		if (outerAtoms != null) {
			// For each node in the chain, the indexes of its two neighbours are compared against
			// the original start-before-end relation. When the relation is reversed, the node's
			// ligand order is flipped.
			boolean ordered = startAtomIndex < endAtomIndex;
			for (int j = 1; j <= repetition; j++) {
				int fromStart = linkMol.indexOf(outerAtoms[j - 1]);
				int toEnd = linkMol.indexOf(outerAtoms[j + 1]);
				if ((ordered && (fromStart > toEnd)) || (!ordered && (fromStart < toEnd))) {
					ExpansionUtil.reverseRgroupLigandOrder(outerAtoms[j]);
				}
			}
		}
		ExpansionUtil.restoreMarkupState(linkMol, startAtom);
		ExpansionUtil.restoreMarkupState(linkMol, endAtom);
	}

	/**
	 * Returns {block, product}. Without a bond correspondence, the crossing bonds are used
	 * directly: connectivity 1 doubles each crossing bond into a pair, and otherwise both arrays
	 * hold the two crossing bonds. With a correspondence, block has four entries from the tail
	 * crossing bonds, paired according to which head bond product[1] is; if it is neither,
	 * product's first four entries are used.
	 */
	public static MolBond[][] getXBonds(RepeatingUnitSgroup rsgr) {
		MolBond[] block = null;
		MolBond[] product = rsgr.getBondCorrespondence();
		if (product == null) {
			final MolBond[] fragCrossingBonds = rsgr.findCrossingBonds();
			if (rsgr.getConnectivity() == 1) {
				block = new MolBond[] { fragCrossingBonds[1], fragCrossingBonds[1] };
				product = new MolBond[] { fragCrossingBonds[0], fragCrossingBonds[0] };
			} else {
				block = new MolBond[] { fragCrossingBonds[0], fragCrossingBonds[1] };
				product = new MolBond[] { fragCrossingBonds[0], fragCrossingBonds[1] };
			}
		} else {
			final MolBond[] headCrossing = rsgr.getHeadCrossingBonds();
			final MolBond[] tailCrossing = rsgr.getTailCrossingBonds();
			if (product[1] == headCrossing[0]) {
				block = new MolBond[] { tailCrossing[0], tailCrossing[0], tailCrossing[1], tailCrossing[1] };
			} else if (product[1] == headCrossing[1]) {
				block = new MolBond[] { tailCrossing[0], tailCrossing[1], tailCrossing[1], tailCrossing[0] };
			} else {
				block = new MolBond[] { product[0], product[1], product[2], product[3] };
			}
		}
		return new MolBond[][] { block, product };
	}

	/**
	 * Simple expansion of a sru.
	 */
	public static void insertRepeatingPart(Molecule targetMol, RepeatingUnitSgroup repeater, int repetition) throws
			IllegalArgumentException {
		insertRepeatingPart(targetMol, repeater, repetition, null);
	}

	/**
	 * Simple expansion of a sru and, if set is not null, the fragment is injected into the set.
	 */
	public static void insertRepeatingPart(Molecule targetMol, RepeatingUnitSgroup rsgr, int repetition, SelectionMolecule set) throws
			IllegalArgumentException {

		// Crossing bonds, crossing atoms and the sgroup graph are read before ungroupSgroup
		// removes the sgroup they come from.
		MolBond[][] xBondGroups = getXBonds(rsgr);
		MolBond[] block = xBondGroups[0];
		MolBond[] product = xBondGroups[1];

		SelectionMolecule sgraph = rsgr.getSgroupGraph();
		MolAtom[] blockLinkAtoms = rsgr.getCrossingAtoms(block);
		MolAtom[] prodLinkAtoms = rsgr.getCrossingAtoms(product);

		targetMol.ungroupSgroup(rsgr, 0);

		insertRepeatingPart(targetMol, sgraph, repetition, set, block, blockLinkAtoms, product, prodLinkAtoms);
	}

	/**
	 * Simple expansion of oligomer fragment.
	 */
	public static void insertRepeatingPart(Molecule targetMol, MoleculeGraph stub, int repetition, SelectionMolecule set, MolBond[] block,
			MolAtom[] blockLinkAtoms, MolBond[] product, MolAtom[] prodLinkAtoms) throws IllegalArgumentException {

		// Each stub atom records its stub index, so copies cloned from targetMol map back:
		// oldindexes[stub index] gives the copy's local index.
		for (int i = stub.getAtomCount() - 1; i >= 0; i--) {
			stub.getAtom(i).setQProp(ORIGINDEX_KEY, i);
		}
		int[] blockIndexes = null;
		int[] prodIndexes = null;
		int[] blockAtomIndexes = new int[stub.getAtomCount()];

		// A four-entry block means two bond pairs link neighbouring units, with entries 2 and 3 as
		// the second pair; otherwise only entries 0 and 1 are used.
		int dualBondCount = (block.length == 4) ? 1 : 0;

		// Collects every atom whose markup is saved or copied, so that each one is restored after
		// the loop.
		ArrayList prevmodifieds = new ArrayList();
		saveMarkupState(targetMol, prodLinkAtoms[0]);
		saveMarkupState(targetMol, blockLinkAtoms[1]);
		prevmodifieds.add(prodLinkAtoms[0]);
		prevmodifieds.add(blockLinkAtoms[1]);
		if (dualBondCount != 0) {
			saveMarkupState(targetMol, prodLinkAtoms[2]);
			saveMarkupState(targetMol, blockLinkAtoms[3]);
			prevmodifieds.add(prodLinkAtoms[2]);
			prevmodifieds.add(blockLinkAtoms[3]);
		}
		// The block bond at index 1 is cut. Its far end, blockStartPair, is where the last pass (i
		// == 0) reattaches the chain.
		MolBond pairBond = block[1];
		MolAtom blockStartPair = pairBond.getOtherAtom(blockLinkAtoms[1]);
		saveMarkupState(targetMol, blockStartPair);
		targetMol.removeEdge(pairBond);
		MolAtom blockEndPair = null;
		if (dualBondCount != 0) {
			pairBond = block[3];
			blockEndPair = pairBond.getOtherAtom(blockLinkAtoms[3]);
			saveMarkupState(targetMol, blockEndPair);
			targetMol.removeEdge(pairBond);
		}

		if (set != null) {
			set.fuse(stub, false);
		}

		Molecule fragment = null;
		boolean isTail = true;
		MolAtom productStartAtom = blockLinkAtoms[1];
		MolAtom productEndAtom = (dualBondCount != 0) ? blockLinkAtoms[3] : null;
		MolBond unitBond2 = null;
		int[] oldindexes = null;
		// Runs repetition passes. Each pass with i > 0 clones the current stub atoms from
		// targetMol, bonds the copy to the previous unit's open end and fuses it; the final pass
		// closes the chain onto blockStartPair and blockEndPair. isTail alternates, so consecutive
		// joins switch between block and product bonds and link atoms. Example: repetition 3 adds
		// two copies.
		for (int i = repetition - 1; i >= 0; i--) {

			MolAtom targetStartAtom;
			if (i > 0) {
				// Indexes are looked up again on each pass, as targetMol grows; an RgMolecule is
				// copied from its root.
				getAtomIndexes(blockAtomIndexes, stub, targetMol);
				fragment = new Molecule();
				Molecule ntarget = (targetMol instanceof RgMolecule) ? ((RgMolecule) targetMol).getRoot() : targetMol;
				ntarget.clonecopy(blockAtomIndexes, fragment);
				// The maps are built on the first copy and reused for later ones, which come from
				// the same stub atoms.
				if (blockIndexes == null) {
					oldindexes = new int[fragment.getAtomCount()];
					for (int j = fragment.getAtomCount() - 1; j >= 0; j--) {
						MolAtom atom2 = fragment.getAtom(j);
						oldindexes[atom2.getQPropAsInt(ORIGINDEX_KEY)] = j;
					}
					blockIndexes = remapIndexes(blockLinkAtoms, fragment, oldindexes);
					prodIndexes = remapIndexes(prodLinkAtoms, fragment, oldindexes);
				}
				targetStartAtom = isTail ? fragment.getAtom(blockIndexes[0]) : fragment.getAtom(prodIndexes[0]);
			} else {
				targetStartAtom = blockStartPair;
			}

			// Clones either the cut block bond or the matching product bond, depending on isTail,
			// joining the previous open end to this unit's entry atom.
			MolBond unitBond1 = (isTail ? block[1] : product[1]).cloneBond(productStartAtom, targetStartAtom);
			unitBond1.setFlags(0, 3 << 4);
			if (dualBondCount != 0) {
				MolAtom targetEndAtom;
				if (i > 0) {
					targetEndAtom = isTail ? fragment.getAtom(blockIndexes[2]) : fragment.getAtom(prodIndexes[2]);
				} else {
					targetEndAtom = blockEndPair;
				}
				unitBond2 = (isTail ? block[3] : product[3]).cloneBond(productEndAtom, targetEndAtom);
				unitBond2.setFlags(0, 3 << 4);
			}

			if (i > 0) {
				// This copy's exit atoms become the open ends for the next pass.
				productStartAtom = isTail ? fragment.getAtom(prodIndexes[1]) : fragment.getAtom(blockIndexes[1]);
				productEndAtom = (dualBondCount != 0) ? (isTail ? fragment.getAtom(prodIndexes[3]) : fragment.getAtom(blockIndexes[3])) : null;
				// Copies the markup saved on the stub's link atoms onto their counterparts in the
				// copy, remapping atoms and bonds, and queues those counterparts for restore.
				ExpansionUtil.copyMarkupState(prodLinkAtoms[0], stub, fragment.getAtom(prodIndexes[0]), fragment, oldindexes, prevmodifieds);
				ExpansionUtil.copyMarkupState(blockLinkAtoms[1], stub, fragment.getAtom(blockIndexes[1]), fragment, oldindexes, prevmodifieds);
				if (dualBondCount != 0) {
					ExpansionUtil.copyMarkupState(prodLinkAtoms[2], stub, fragment.getAtom(prodIndexes[2]), fragment, oldindexes,
							prevmodifieds);
					ExpansionUtil.copyMarkupState(blockLinkAtoms[3], stub, fragment.getAtom(blockIndexes[3]), fragment, oldindexes,
							prevmodifieds);
				}
				targetMol.fuse(fragment, false);
				if (set != null) {
					set.fuse(fragment, false);
				}
			}

			targetMol.add(unitBond1);
			if (dualBondCount != 0) {
				targetMol.add(unitBond2);
			}
			isTail = !isTail;
		}

		for (Iterator i = prevmodifieds.iterator(); i.hasNext();) {
			ExpansionUtil.restoreMarkupState(targetMol, (MolAtom) i.next());
		}

		ExpansionUtil.restoreMarkupState(targetMol, blockStartPair);
		if (blockEndPair != null) {
			ExpansionUtil.restoreMarkupState(targetMol, blockEndPair);
		}
	}

	/**
	 * Uses each link atom's ORIGINDEX to find the matching atom's index in the copy.
	 */
	private static int[] remapIndexes(MolAtom[] linkingatoms, MoleculeGraph stub, int[] oldindexes) {
		int[] newindexes = new int[linkingatoms.length];
		for (int i = 0; i < linkingatoms.length; i++) {
			newindexes[i] = oldindexes[linkingatoms[i].getQPropAsInt(ORIGINDEX_KEY)];
		}
		return newindexes;
	}

	public static void getAtomIndexes(int[] atomIndexes, MoleculeGraph bSgraph, Molecule targetMol) {
		// atomIndexes must be at least as long as bSgraph has atoms; each slot gets that atom's
		// index in targetMol.
		for (int i = bSgraph.getAtomCount() - 1; i >= 0; i--) {
			atomIndexes[i] = targetMol.indexOf(bSgraph.getAtom(i));
		}
	}

	private static MolAtom getOtherLigand(MolAtom rgatom, MolAtom outer1) {
		// Only the first two ligands are considered: if ligand 0 is outer1, ligand 1 is returned.
		MolAtom ligand = rgatom.getLigand(0);
		if (ligand != outer1) {
			return ligand;
		}
		return rgatom.getLigand(1);
	}

	public static MolAtom createHelperAtom(int setSeq) {
		MolAtom atom = createHelperAtom();
		atom.setSetSeq(setSeq);
		return atom;
	}

	public static MolAtom createHelperAtom() {
		MolAtom atom = new MolAtom(112);
		atom.setQProp(HELPER_KEY, "true");
		return atom;
	}

	public static boolean isHelperAtom(MolAtom atom) {
		// Only the presence of the HELPER property is tested, not its value.
		return atom.getQProp(HELPER_KEY) != null;
	}

	public static void splitBond(Molecule mol, MolBond bond, MolAtom newAtom) {
		// The bond is replaced by two bonds through newAtom. atom1 stays first in split1 and atom2
		// stays second in split2, and set sequences 1 and 2 tell the halves apart.
		MolBond split1 = ExpansionUtil.cloneBond(bond, bond.getAtom1(), bond.getAtom1(), newAtom);
		split1.setSetSeq(1);
		MolBond split2 = ExpansionUtil.cloneBond(bond, bond.getAtom2(), bond.getAtom2(), newAtom);
		split2.setSetSeq(2);
		mol.removeEdge(bond);
		mol.add(split1);
		mol.add(split2);
	}



	private static void saveMarkupState(Molecule molecule, MolAtom modAtom) {
		// An atno 115 atom with two or more neighbours stores its ordered outer atoms. A link node
		// stores all its bonds, its two outer bonds and its min and max repetitions. Bonds are
		// stored as objects, so they can be found again after bond indexes shift.
		if ((modAtom.getAtno() == 115) && (modAtom.getEdgeCount() > 1)) {
			modAtom.setQProp(RGROUP_OUTERS_KEY, ExpansionUtil.getOuterAtoms(molecule, modAtom));
		}
		if (modAtom.isLinkNode()) {
			modAtom.setQProp(LINKNODE_ALLBONDS_KEY, getAllBonds(modAtom));
			modAtom.setQProp(LINKNODE_OUTERBONDS_KEY, new MolBond[] { modAtom.getBond(modAtom.getLinkNodeOuterAtom(0)), modAtom.getBond(
					modAtom.getLinkNodeOuterAtom(1)) });
			modAtom.setQProp(LINKNODE_REPETITIONS_KEY, new int[] { modAtom.getMinRepetitions(), modAtom.getMaxRepetitions() });
		}
	}

	private static void copyMarkupState(MolAtom oldAtom, MoleculeGraph oldMol, MolAtom newModAtom, MoleculeGraph newMol, int[] indexes,
			ArrayList modifieds) {
		// Outer atoms are mapped through ORIGINDEX into the copy, and an outer atom with ORIGINDEX
		// -1 becomes null; bonds are mapped by remapBonds. The repetitions array object is passed
		// on, not copied.
		MolAtom[] oldOuters = (MolAtom[]) oldAtom.getQProp(RGROUP_OUTERS_KEY);
		if (oldOuters != null) {
			MolAtom[] newOuters = new MolAtom[oldOuters.length];
			for (int j = 0; j < oldOuters.length; j++) {
				int oldIndex = oldOuters[j].getQPropAsInt(ORIGINDEX_KEY);
				newOuters[j] = (oldIndex != -1) ? newMol.getAtom(indexes[oldIndex]) : null;
			}
			newModAtom.setQProp(RGROUP_OUTERS_KEY, newOuters);
		}
		MolBond[] oldOutBonds = (MolBond[]) oldAtom.getQProp(LINKNODE_OUTERBONDS_KEY);
		if (oldOutBonds != null) {
			MolBond[] oldAllBonds = (MolBond[]) oldAtom.getQProp(LINKNODE_ALLBONDS_KEY);
			MolBond[] newOutBonds = remapBonds(oldOutBonds, oldMol, newMol, indexes);
			MolBond[] newAllBonds = remapBonds(oldAllBonds, oldMol, newMol, indexes);
			newModAtom.setQProp(LINKNODE_OUTERBONDS_KEY, newOutBonds);
			newModAtom.setQProp(LINKNODE_ALLBONDS_KEY, newAllBonds);
		}
		newModAtom.setQProp(LINKNODE_REPETITIONS_KEY, oldAtom.getQProp(LINKNODE_REPETITIONS_KEY));
		modifieds.add(newModAtom);
	}

	private static MolBond[] remapBonds(MolBond[] oldOutBonds, MoleculeGraph oldMol, MoleculeGraph targetMol, int[] indexes) {
		// Each entry becomes the copy's bond between the mapped ends, and stays null when either
		// end is not in oldMol.
		MolBond[] newOutBonds = new MolBond[oldOutBonds.length];
		for (int i = 0; i < newOutBonds.length; i++) {
			int id1 = oldMol.indexOf(oldOutBonds[i].getAtom1());
			if (id1 != -1) {
				int id2 = oldMol.indexOf(oldOutBonds[i].getAtom2());
				if (id2 != -1) {
					newOutBonds[i] = targetMol.getAtom(indexes[id1]).getEdgeTo(targetMol.getAtom(indexes[id2]));
				}
			}
		}
		return newOutBonds;
	}

	/**
	 * Restores the state stored by saveMarkupState()
	 */
	private static void restoreMarkupState(Molecule targetMol, MolAtom linkNode) {
		// If either of the first two saved outer atoms now sits in the other position, the ligand
		// order is flipped.
		MolAtom[] oldOuters = (MolAtom[]) linkNode.getQProp(RGROUP_OUTERS_KEY);
		if (oldOuters != null) {
			MolAtom[] newOuters = ExpansionUtil.getOuterAtoms(targetMol, linkNode);
			if ((oldOuters[0] == newOuters[1]) || (oldOuters[1] == newOuters[0])) {
				ExpansionUtil.reverseRgroupLigandOrder(linkNode);
			}
			linkNode.setQProp(RGROUP_OUTERS_KEY, null);
		}
		MolBond[] oldOuterBonds = (MolBond[]) linkNode.getQProp(LINKNODE_OUTERBONDS_KEY);
		// Outer slots are rebuilt by matching saved bond objects. A bond missing from the saved
		// list is new and fills whichever slot is still -1. Example: the old outer bond 0 was cut
		// and a new bond added, so slot 0 stays -1 after the scan and takes the new bond's index.
		if (oldOuterBonds != null) {
			MolBond[] oldAllBonds = (MolBond[]) linkNode.getQProp(LINKNODE_ALLBONDS_KEY);
			int rgIndex = -1;
			linkNode.setLinkNodeOuterAtom(0, -1);
			linkNode.setLinkNodeOuterAtom(1, -1);
			for (int i = linkNode.getBondCount() - 1; i >= 0; i--) {
				MolBond bond = linkNode.getBond(i);
				if (bond == oldOuterBonds[0]) {
					linkNode.setLinkNodeOuterAtom(0, i);
				} else if (bond == oldOuterBonds[1]) {
					linkNode.setLinkNodeOuterAtom(1, i);
				} else if (!containsBond(oldAllBonds, bond)) {
					rgIndex = i;
				}
			}
			if (rgIndex != -1) {
				if (linkNode.getLinkNodeOuterAtom(0) == -1) {
					linkNode.setLinkNodeOuterAtom(0, rgIndex);
				} else if (linkNode.getLinkNodeOuterAtom(1) == -1) {
					linkNode.setLinkNodeOuterAtom(1, rgIndex);
				}
			}
			int[] oldRepetitions = (int[]) linkNode.getQProp(LINKNODE_REPETITIONS_KEY);
			linkNode.setMinRepetitions(oldRepetitions[0]);
			linkNode.setMaxRepetitions(oldRepetitions[1]);
			linkNode.setQProp(LINKNODE_OUTERBONDS_KEY, null);
			linkNode.setQProp(LINKNODE_ALLBONDS_KEY, null);
			linkNode.setQProp(LINKNODE_REPETITIONS_KEY, null);
		}
	}

	private static boolean containsBond(MolBond[] oldAllBonds, MolBond rgbond) {
		// Compares bonds by identity.
		for (int i = 0; i < oldAllBonds.length; i++) {
			if (rgbond == oldAllBonds[i]) {
				return true;
			}
		}
		return false;
	}

	private static MolBond[] getAllBonds(MolAtom linkNode) {
		// A snapshot of the bond list, used to tell bonds added later from old ones.
		int bondCount = linkNode.getBondCount();
		MolBond[] bonds = new MolBond[bondCount];
		for (int j = 0; j < bondCount; j++) {
			bonds[j] = linkNode.getBond(j);
		}
		return bonds;
	}

	public static Molecule fixRgroupDefs(RgMolecule rgMol) {
		// Without R-group definitions the root is returned directly. Otherwise only definitions
		// reached from the root's atno 115 atoms, directly or through their members, are kept in a
		// new RgMolecule, whose simplified form is returned.
		if (rgMol.getRgroupCount() == 0) {
			return rgMol.getRoot();
		}
		IntVector all = new IntVector();
		for (int i = rgMol.getAtomCount() - 1; i >= 0; i--) {
			MolAtom atom = rgMol.getAtom(i);
			if (atom.getAtno() == 115) {
				int index = rgMol.findRgroupIndex(atom.getRgroup());
				if ((index != -1) && !all.contains(index)) {
					all.addElement(index);
				}
			}
		}
		// n is fixed before the loop; indexes that addRgroupDependencies adds have already been
		// expanded by its own recursion.
		for (int i = 0, n = all.size(); i < n; i++) {
			ExpansionUtil.addRgroupDependencies(all.elementAt(i), all, rgMol);
		}
		RgMolecule simp = (RgMolecule) rgMol.newInstance();
		for (int i = 0, n = all.size(); i < n; i++) {
			int rgIndex = all.elementAt(i);
			int rnum = rgMol.getRgroupId(rgIndex);
			int memberCount = rgMol.getRgroupMemberCount(rgIndex);
			for (int j = 0; j < memberCount; j++) {
				simp.addRgroup(rnum, rgMol.getRgroupMember(rgIndex, j));
			}
		}
		simp.fuse(rgMol.getRoot(), false);
		return simp.getSimplifiedMolecule();
	}

	private static void addRgroupDependencies(int rgIndex, IntVector all, RgMolecule rgMol) {
		// Depth-first; the contains check stops endless recursion when R-groups reference each
		// other.
		for (int j = rgMol.getRgroupMemberCount(rgIndex) - 1; j >= 0; j--) {
			Molecule member = rgMol.getRgroupMember(rgIndex, j);
			for (int i = member.getAtomCount() - 1; i >= 0; i--) {
				MolAtom atom = member.getAtom(i);
				if (atom.getAtno() == 115) {
					int index = rgMol.findRgroupIndex(atom.getRgroup());
					if ((index != -1) && !all.contains(index)) {
						all.addElement(index);
						ExpansionUtil.addRgroupDependencies(index, all, rgMol);
					}
				}
			}
		}
	}

	public static MulticenterSgroup[] getMulticenterSgroups(Molecule mol) {
		return getMulticenterSgroups(mol, null);
	}

	public static MulticenterSgroup[] getMulticenterSgroups(Molecule mol, MolAtom linknode) {
		ArrayList sgrlist = new ArrayList(mol.getSgroupCount());
		// Sgroups of type 14 are cast to MulticenterSgroup. With a non-null linknode, only those
		// containing it or having it as central atom are kept. The result is in reverse sgroup
		// order.
		for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
			Sgroup sgr = mol.getSgroup(i);
			if ((sgr.getType() == 14) && ((linknode == null) || sgr.hasAtom(linknode) || (((MulticenterSgroup) sgr).getCentralAtom() ==
					linknode))) {
				sgrlist.add(sgr);
			}
		}
		MulticenterSgroup[] mcSgroups = new MulticenterSgroup[sgrlist.size()];
		sgrlist.toArray(mcSgroups);
		return mcSgroups;
	}

	public static boolean isMarkushMolecule(Molecule product) {
		// True as soon as any of these is found: R-group definitions, an atno 110 atom or a link
		// node, a bond type with alternatives, a bond not of type 9 that touches an atno 118 atom,
		// homology, or a repeating unit (findRepeatingUnit returns -1 when there is none).
		if ((product instanceof RgMolecule) && (((RgMolecule) product).getRgroupCount() > 0)) {
			return true;
		}
		int acount = product.getAtomCount();
		for (int i = 0; i < acount; i++) {
			MolAtom atom = product.getAtom(i);
			if ((atom.getAtno() == 110) || atom.isLinkNode()) {
				return true;
			}
		}
		int bcount = product.getBondCount();
		for (int i = 0; i < bcount; i++) {
			MolBond bond = product.getBond(i);
			int type = bond.getType();
			if (BOND_TYPES[type].length != 1) {
				return true;
			}
			if ((type != 9) && ((bond.getAtom1().getAtno() == 118) || (bond.getAtom2().getAtno() == 118))) {
				return true;
			}
		}
		if (HomologyConstants.containsHomology(product)){
			return true;
		}
		if (RepeatingUnitEnumerator.findRepeatingUnit(product) != -1){
			return true;
		}
		return false;
	}

}
