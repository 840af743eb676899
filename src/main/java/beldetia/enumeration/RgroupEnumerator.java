package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.RandomUtil;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * <p>A class that can be used to enumerate the structures represented by an <code>RgMolecule</code> object.</p>
 *
 * <p>If the root <code>Molecule</code> contains R-group attachment points (also called R atoms)
 * marked with an R-group index, <code>RgroupEnumerator#nextElement()</code> combines the root molecule with one of
 * the matching R-group members to form a product molecule.</p>
 */
public class RgroupEnumerator extends MolEnumerator {
    
    private static final String AROM_PATH_KEY = "AROM_PATH";

    private RgMolecule mol = null;
    private int rgroupAtomIndex = -1;
    private int rgroupIndex = -1;
    private int memberIndex = -1;
    private int memberCount = -1;

    private ArrayList unusedList = new ArrayList();

    private RgroupPathMarker pathMarker = new RgroupPathMarker();

    /**
     * Caches the HOMOLOGY R atom existence.
     */

    private boolean homologyAtom = false;


    /**
     * Finds the atom index of the marked R-atom whose R-group index has a
     * definition in the enclosing <code>Molecule</code>, from which the
     * enumeration will proceed.
     *
     * @param mol <code>Molecule</code> to be enumerated
     * @return the atom index of the R-atom or -1 if there is none
     */
    private static int findRgroupAtomIndex(Molecule mol) {
        if (!(mol instanceof RgMolecule)) {
            return -1;
        }
        RgMolecule rgm = (RgMolecule)mol;
        int ac = rgm.getAtomCount();

        for (int i=0; i<ac; ++i) {
            MolAtom a = rgm.getAtom(i);
            // Only marked atoms count as R atoms here. An R-group number of 0 means no R group.
            if (!isMarkedAtom(a)) {
                continue;
            }
            int rgroup = a.getRgroup();
            if (rgroup == 0) {
                continue;
            }
            int rgroupIdx = rgm.findRgroupIndex(rgroup);
            // An R atom whose R-group number has no definition is skipped, and the search
            // continues with the next atom.
            if (rgroupIdx != -1) {
                // ROOT R group atom found
                return i;
            }
        }
        return -1;
    }


    /**
     * Constructs a default instance of the enumerator. It is not operational
     * until a suitable <code>Molecule</code> object is assigned to it using
     * <code>setMol(Molecule)</code>.
     */
    public RgroupEnumerator() {}


    /**
     * Constructs an instance of <code>RgroupEnumerator</code> that will enumerate the structures
     * represented the enclosing <code>Molecule</code> object.
     *
     * @param mol The root <code>Molecule</code> that will act as an R-group matrix
     */
    public RgroupEnumerator(Molecule mol) {
        setMol(mol);
    }


    /**
     * Assigns a <code>Molecule</code> object to the enumerator. If it is not an
     * <code>RgMolecule</code> or contains no defined R-group atom, the
     * enumerator object will not be operational.
     *
     * @param mol R-group matrix <code>Molecule</code>
     */
    public void setMol(Molecule mol) {
        if (mol instanceof RgMolecule) {
            this.mol = (RgMolecule) mol;
            nextAccepted();
        } else {
            this.mol = null;
            // With rgroupAtomIndex at -1, hasMoreElements0 always reports false.
            rgroupAtomIndex = -1;
        }
    }

    /**
     * Returns to be cloned object of <code>RgroupEnumerator</code>.
     *
     * @return a copy of <code>RgroupEnumerator</code> object
     *
     */
    public Object clone() {
        RgroupEnumerator clone = (RgroupEnumerator)super.clone();
        // The molecule is shared with the clone, not copied. Only the position fields are copied,
        // so the clone goes on from the same member.
        clone.mol = mol;
        clone.rgroupAtomIndex = rgroupAtomIndex;
        clone.rgroupIndex = rgroupIndex;
        clone.memberIndex = memberIndex;
        clone.memberCount = memberCount;
        return clone;
    }

    /**
     * Determine the R group atom to be expanded in the current sequence.
     */
    private void nextAccepted() {
        // Always picks the first qualifying R atom in atom order. If there is none,
        // rgroupAtomIndex is -1 and the other fields keep their earlier values.
        rgroupAtomIndex = findRgroupAtomIndex(mol);

        if (rgroupAtomIndex != -1) {
            homologyAtom = HomologyConstants.isHomologyRAtom(
                                mol.getAtom(rgroupAtomIndex));
            rgroupIndex = mol.findRgroupIndex(mol.getAtom(rgroupAtomIndex)
                                                 .getRgroup());
            memberCount = mol.getRgroupMemberCount(rgroupIndex);
            // Starts sequential enumeration over the members of the chosen R group.
            memberIndex = 0;
        }
    }


    /** @inheritDoc */
    protected boolean hasMoreElements0() {
        return (rgroupAtomIndex != -1) && (memberIndex < memberCount);
    }


    /** @inheritDoc */
    protected Molecule nextElement0(boolean random) {
        // Random mode ignores whether members are exhausted and can go on producing results; with
        // no R atom it produces nothing.
        if ((!random || rgroupAtomIndex == -1) && !hasMoreElements0()) {
            return null;
        }

        return buildMolecule(random);
    }


    /**
     * Build the next molecule instance.
     *
     * @param isRandom Generate the next molecule randomly
     * @return The next expanded molecule
     * @throws IllegalArgumentException
     */
    private Molecule buildMolecule(boolean isRandom)
              throws IllegalArgumentException {
        RgMolecule molecule = (RgMolecule) mol.clone();
        if (isRgroupColoring()) {
            (new MDocument(molecule)).cloneSets(mol.getDocument());
        }

        MolAtom a = molecule.getAtom(rgroupAtomIndex);

        // This is read from the attachment atom of the clone, before the member is inserted. It
        // decides whether the member's attachment path is marked with AROM_PATH_KEY and
        // aromatized.
        boolean aromatizePath = ExpansionUtil.hasAromaticBond(a);

        // Stays 0 only when the random branch runs without setting it; in sequential mode it
        // becomes the current member index, then memberIndex moves on by one.
        int index = 0;
        if (isRandom) {
            // The per-member weights are computed once, on the first random call, and reused after
            // that. Each weight is that member's number of further expansions, so members that
            // hold more structures are drawn more often.
            if (randomPossibilities == null) { // Calculate the
                                               // possibilities of Rgroup
                                               // members
                ExpansionCounter counter = new ExpansionCounter(mol);
                randomPossibilities = new double[memberCount];
                try {
                    BigInteger[] counts =
                                    counter.countExpansionsInRgroupMemberNodesLarge(rgroupAtomIndex);

                    for (int i = 0; i < memberCount; i++) {
                        randomPossibilities[i] = counts[i].doubleValue();
                    }
                } catch (ExpansionException e) {
                    for (int i = 0; i < memberCount; i++) {
                        randomPossibilities[i] = 1;
                    }
                }
            }
            index = RandomUtil.random(randomPossibilities);
        } else {
            // Post-increment: the first call builds member 0, and once memberIndex reaches
            // memberCount, hasMoreElements0 reports false.
            index = memberIndex++;
        }

        /* Regenerating molecule for avoiding the side effect of Rgroup
           enumeration of non RMoleculeobject. */
        final Molecule memb = mol.getRgroupMember(rgroupIndex, index);
        // The member is worked on as a copy, so path marking, aromatizing and recoloring leave the
        // stored R-group definition unchanged between calls.
        Molecule rGroup = memb.cloneMolecule();

        if (aromatizePath) {
            // Aromatizing only happens when an attachment path could be marked, meaning the member
            // has at least one attachment atom.
            if (pathMarker.markShortestPath(rGroup, AROM_PATH_KEY)) {
                ExpansionUtil.aromatize(rGroup, AROM_PATH_KEY);
            }
        }

        /* Coloring */
        if (isRgroupColoring()) {
            // Every atom, bond and superatom of the inserted member gets the set sequence of the R
            // atom it replaces, so the member shows in the same color.
            int seq = a.getSetSeq();

            for (int i = rGroup.getAtomCount() - 1; i >= 0; i--) {
                rGroup.getAtom(i).setSetSeq(seq);
            }

            for (int i = rGroup.getBondCount() - 1; i >= 0; i--) {
                rGroup.getBond(i).setSetSeq(seq);
            }

            for (int i = rGroup.getSgroupCount() - 1; i >= 0; i--) {
                Sgroup leaf = rGroup.getSgroup(i);

                if (leaf instanceof SuperatomSgroup) {
                    ((SuperatomSgroup) leaf).getSuperAtom().setSetSeq(seq);
                }
            }
        }

        /* Insert rGroup to the rgroupAtomIndex */
        ExpansionUtil.insertRgroupMember(molecule, a, rGroup, true,
                                         AROM_PATH_KEY);

        if (getEnumCodeNeeded()) {
            // Example: an R atom with R-group number 2 and EnumIndex 0, replaced by a member whose
            // first atom has EnumIndex 4, gives "R2(1):5". Both indices are 0-based and are shown
            // 1-based.
            String code = "R" + mol.getAtom(rgroupAtomIndex).getRgroup() + "(" +
                          (mol.getAtom(rgroupAtomIndex)
                                   .getQPropAsInt("EnumIndex") +
                          1) + ")" + ":" +
                          (memb.getAtom(0).getQPropAsInt("EnumIndex") +
                          1);

            // this enumeration codes are unnecessary, but it should not be in error
            int nidx = findRgroupAtomIndex(molecule);

            // Other R atoms remain to be expanded, so the group definitions are kept and only the
            // code is appended.
            if (nidx != -1) {
                appendMarkushCode(molecule, code);
            } else {

                /* Fixes the R group definitions which will not decribes in the
                   output molecule */
                String oldcode = molecule.getProperty("Markush code");
                Molecule mout = ExpansionUtil.fixRgroupDefs(molecule);

                if (oldcode == null) {
                    appendMarkushCode(mout, code);
                } else { // old code is readded too

                    appendMarkushCode(mout, oldcode + ", " + code);
                }

                return mout;
            }
        } else {
            int nidx = findRgroupAtomIndex(molecule);

            // Definitions are still needed by the R atoms that remain, so they are returned
            // untouched.
            if (nidx != -1) { // other rgroup defs still exist

                return molecule;
            }

            /* Fixes the R group definitions which will not decribes in the
               output molecule */
            return ExpansionUtil.fixRgroupDefs(molecule);
        }

        return molecule;
    }


    /** @inheritDoc */
    protected int getEnumeratorLabel() {
        return rgroupIndex;
    }

}
