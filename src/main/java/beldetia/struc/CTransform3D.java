package beldetia.struc;

/**
 * A 3D transformation; only translation is used.
 */
public class CTransform3D {
    /**
     * Only a translation is held; there is no rotation or scaling part.
     */
    private double dx = 0, dy = 0, dz = 0;

    /**
     * Sets the translation part of the transformation.
     */
    public void setTranslation(double dx, double dy, double dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    /**
     * Moves the atom by this transformation.
     */
    public void transform(MolAtom atom) {
        // Moves the atom in place, so each call shifts it again.
        atom.setXYZ(atom.getX() + dx, atom.getY() + dy, atom.getZ() + dz);
    }
}
