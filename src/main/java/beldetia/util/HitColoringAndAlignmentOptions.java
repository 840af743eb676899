package beldetia.util;

import java.awt.Color;

/**
 * Options of hit colouring and scaffold alignment.
 */
public class HitColoringAndAlignmentOptions {
    /**
     * Mutable public fields; by default hits are red, the rest black, colouring off.
     */
    public Color hitColor = Color.RED;
    public Color nonHitColor = Color.BLACK;
    public int alignmentMode = 0;
    public boolean coloring = false;
}
