package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ShortestPath;

/**
 * A path marker tool for Rgroup compounds in enumeration mechanism.
 */
public class RgroupPathMarker {
    private ShortestPath shortestPath = new ShortestPath();

    /**
     * Marks the shortest path between attached atoms in all Rgroup functionality of
     * the molecule.
     *
     * @param mol the <tt>RgMolecule</tt>
     * @param key the marker key
     */
    public void markShortestPaths(Molecule mol, String key) {
        if (!(mol instanceof RgMolecule)) {
            return;
        }

        RgMolecule rgMol = (RgMolecule) mol;
        int rgCount = rgMol.getRgroupCount();

        if (rgCount == 0) {
            return;
        }

        // Groups and members are both walked from the last index down to the first.
        for (int rgIdx = rgCount - 1; rgIdx >= 0; --rgIdx) {
            int memCount = rgMol.getRgroupMemberCount(rgIdx);

            for (int memIdx = memCount - 1; memIdx >= 0; --memIdx) {
                Molecule mem = rgMol.getRgroupMember(rgIdx, memIdx);

                // Stops marking the rest of this group's members as soon as one member has no
                // destination attachment.
                if (!markShortestPath(mem, key)) {
                    break;
                }
            }
        }
    }

    /**
     * Marks the shortest path between the R-group attachment atoms.
     *
     * @param mem the molecule in enumeration
     * @param key marker key
     * @return true if the path is valid
     */
    public boolean markShortestPath(Molecule mem, String key) {
        int src = -1;
        int dest = -1;

        // The search runs backwards, so when several atoms carry the same attach value, the lowest
        // index wins. Value 3 means one atom serves as both ends.
        for (int i = mem.getAtomCount() - 1; i >= 0; --i) {
            switch (mem.getAtom(i).getAttach()) {
                case 1:
                    src = i;

                    break;

                case 2:
                    dest = i;

                    break;

                case 3:
                    src = dest = i;

                    break;
            }

            if ((src != -1) && (dest != -1)) {
                break;
            }
        }

        // A member with only one of the two attachments, or no attachment at all, is not marked.
        if ((src == -1) || (dest == -1)) {

            return false;
        }

        // With a single attachment atom, only that atom gets the marker key.
        if (src == dest) {
            mem.getAtom(src).setQProp(key, 1);

            return true;
        }

        shortestPath.calculate(mem);

        // minDist counts bonds, so a path of that length holds one more atom. Example: a distance
        // of 3 means 4 atoms.
        int[] path = new int[shortestPath.minDist(src, dest) + 1];
        int pathLen = shortestPath.getPath(src, dest, path);

        for (int i = 0; i < pathLen; ++i) {
            mem.getAtom(path[i]).setQProp(key, 1);
        }

        return true;
    }
}
