/*
 * Holds a reaction as three component lists indexed by the type constants. Atom counts and lookups
 * and bond counts and lookups all go through a union graph, rebuilt on each call from the
 * components' own unions in the order reactants, agents, products.
 */
package beldetia.struc;

import java.util.ArrayList;

/**
 * A reaction: reactants, agents and products. Its graph union holds all
 * component atoms in that order.
 */
public class RxnMolecule extends Molecule {
    /** Component types. */
    public static final int REACTANTS = 0, PRODUCTS = 1, AGENTS = 2;

    /**
     * Slot 0 holds reactants, 1 products and 2 agents, matching the constants; any other type
     * index makes addComponent throw ArrayIndexOutOfBoundsException.
     */
    private ArrayList[] components = {new ArrayList(), new ArrayList(), new ArrayList()};

    public RxnMolecule() {
    }

    /**
     * Adds a component: 0 reactant, 1 product, 2 agent.
     */
    public void addComponent(Molecule mol, int type) {
        components[type].add(mol);
    }

    public int getReactantCount() {
        return components[REACTANTS].size();
    }

    public Molecule getReactant(int i) {
        return (Molecule) components[REACTANTS].get(i);
    }

    public int getAgentCount() {
        return components[AGENTS].size();
    }

    public Molecule getAgent(int i) {
        return (Molecule) components[AGENTS].get(i);
    }

    public int getProductCount() {
        return components[PRODUCTS].size();
    }

    public Molecule getProduct(int i) {
        return (Molecule) components[PRODUCTS].get(i);
    }

    /**
     * Returns the components: reactants, agents, then products.
     */
    public ArrayList getComponents() {
        // Agents come before products here although products have the lower slot, so list
        // positions differ from slot order.
        ArrayList all = new ArrayList(components[REACTANTS]);
        all.addAll(components[AGENTS]);
        all.addAll(components[PRODUCTS]);
        return all;
    }

    @Override
    public MoleculeGraph getGraphUnion() {
        SelectionMolecule union = new SelectionMolecule();
        ArrayList all = getComponents();
        for (int i = 0; i < all.size(); i++) {
            // Each component's own graph union is fused, so a component that overrides
            // getGraphUnion, such as RgMolecule, adds all of its atoms.
            union.fuse(((Molecule) all.get(i)).getGraphUnion(), false);
        }
        return union;
    }

    @Override
    public int getAtomCount() {
        // Each of these methods rebuilds the union, so a loop over indexes builds it once per
        // call.
        return getGraphUnion().getAtomCount();
    }

    @Override
    public MolAtom getAtom(int i) {
        return getGraphUnion().getAtom(i);
    }

    @Override
    public int indexOf(MolAtom atom) {
        return getGraphUnion().indexOf(atom);
    }

    @Override
    public int getBondCount() {
        return getGraphUnion().getBondCount();
    }

    @Override
    public MolBond getBond(int i) {
        return getGraphUnion().getBond(i);
    }

    @Override
    public Object clone() {
        RxnMolecule r = new RxnMolecule();
        // Copies slot by slot, so each clone keeps its component type and its order.
        for (int t = 0; t < 3; t++) {
            for (int i = 0; i < components[t].size(); i++) {
                r.addComponent(((Molecule) components[t].get(i)).cloneMolecule(), t);
            }
        }
        copyRest(r);
        return r;
    }

    @Override
    public Molecule newInstance() {
        return new RxnMolecule();
    }
}
