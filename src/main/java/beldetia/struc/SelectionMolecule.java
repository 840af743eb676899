package beldetia.struc;

/**
 * A view of some atoms and bonds of a molecule; adding to it does not move them.
 */
public class SelectionMolecule extends MoleculeGraph {
}
