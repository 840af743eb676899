package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;

/**
 * An enumerator implementation to enumerate RxnMolecules. The reactions are
 * recursively enumerated, which yields Cartesian product of the component
 * enumerations.
 *
 * <p>The reactants, agents and products of the reaction passed in
 * <code>setMol(Molecule)</code> are each enumerated by an enumerator created
 * by an <code>EnumeratorFactory</code> with the configured feature set.</p>
 */
public class RxnMolEnumerator extends MolEnumerator {

    private int features = 1;

    private ArrayList molecules = new ArrayList();
    private ArrayList enumerators = new ArrayList();
    private ArrayList currentMolecules = new ArrayList();

    private RxnMolecule reaction = null;

    private int reactantCount, agentCount, productCount;


    /**
     * Constructs a default instance of the enumerator. It is not operational
     * until a suitable <code>Molecule</code> object is assigned to it using
     * <code>setMol(Molecule)</code>.
     */
    public RxnMolEnumerator() {}

    /**
     * Constructs an instance of the enumerator. The specified feature set will
     * determine if expansion will be performed or not.
     *
     * @param mol A reaction with or without uninterpreted atom lists, depending
     * on configuration
     * @param features The set of expansions to consider
     */
    public RxnMolEnumerator(Molecule mol, int features) {
        setMol(mol);
        setFeatures(features);
    }


    /**
     * Constructs an instance of the enumerator with the default feature set.
     *
     * @param mol RxnMolecule with or without uninterpreted atom lists,
                           depending on configuration
     */
    public RxnMolEnumerator(Molecule mol) {
        setMol(mol);
    }


    /** @inheritDoc */
    protected boolean hasMoreElements0() {
        if (reaction == null) {
            return false;
        }

        // Component enumerators are created lazily, on the first query after setMol clears the
        // lists.
        nextAccepted();

        // A null current component means the product of components is exhausted. advance marks
        // this by nulling slot 0.
        for (int i = 0; i < currentMolecules.size(); i++) {
            if (currentMolecules.get(i) == null) {
                return false;
            }
        }

        return true;
    }


    private void nextAccepted() {
        if ((molecules == null) || (molecules.size() == 0)) {
            collectComponents();

            EnumeratorFactory factory = new EnumeratorFactory(features);
            MolEnumerator en = null;

            int molCount = molecules.size();

            for (int i = 0; i < molCount; i++) {
                en = factory.createEnumerator((Molecule) molecules.get(i));
                // Components are stored in a fixed order: reactants, then agents, then products.
                // addComponents relies on this same order.
                setAt(enumerators, i, en);
                setAt(currentMolecules, i, en.nextElement());
            }
        }
    }


    private void setAt(ArrayList list, int index, Object o) {
        // Appends when the index is exactly at the end. An index beyond size would throw.
        if (list.size() <= index) {
            list.ensureCapacity(index);
            list.add(index, o);
        } else {
            list.set(index, o);
        }
    }

    private void collectComponents() {
        if (molecules == null) {
            molecules = new ArrayList();
        }

        reactantCount = reaction.getReactantCount();

        for (int i = 0; i < reactantCount; i++) {
            Molecule mol = reaction.getReactant(i);
            molecules.add(mol);
        }

        agentCount = reaction.getAgentCount();

        for (int i = 0; i < agentCount; i++) {
            Molecule mol = reaction.getAgent(i);
            molecules.add(mol);
        }

        productCount = reaction.getProductCount();

        for (int i = 0; i < productCount; i++) {
            Molecule mol = reaction.getProduct(i);
            molecules.add(mol);
        }
    }

    /**
     * Builds a reaction from the current component molecules and advances
     * the component enumerators.
     *
     * @param isRandom Not used
     * @return the next reaction, or null if there is none
     */
    protected Molecule nextElement0(boolean isRandom) {
        if (!hasMoreElements0()) {
            return null;
        }

        RxnMolecule rr = new RxnMolecule();
        setDimension(rr);

        addComponents(rr, currentMolecules);

        advance();

        return rr;
    }

    private void setDimension(RxnMolecule r) {
        r.setDim(reaction.getDim());
    }

    private void addComponents(RxnMolecule r, ArrayList list) {
        int i = 0;

        for (; i < reactantCount; i++) {
            Molecule mol = (Molecule) list.get(i);
            r.addComponent(mol, RxnMolecule.REACTANTS);
        }

        for (; i < (reactantCount + agentCount); i++) {
            Molecule mol = (Molecule) list.get(i);
            r.addComponent(mol, RxnMolecule.AGENTS);
        }

        for (; i < ((reactantCount + agentCount) + productCount); i++) {
            Molecule mol = (Molecule) list.get(i);
            r.addComponent(mol, RxnMolecule.PRODUCTS);
        }
    }

    /**
     * An odometer over the components: the last enumerator advances first. When one is exhausted,
     * the one before it advances.
     */
    private void advance() {
        boolean reset = false;
        int i;

        // An exhausted slot is set to null. If a later step succeeds, that slot is refilled by the
        // reset loop.
        for (i = enumerators.size() - 1; i >= 0; i--) {
            MolEnumerator en = (MolEnumerator) enumerators.get(i);

            if (en != null) {
                if (en.hasMoreElements()) {
                    Molecule mol = (Molecule) en.nextElement();
                    currentMolecules.set(i, mol);

                    break;
                } else {
                    reset = true;
                    currentMolecules.set(i, null);
                }
            }
        }

        // Every enumerator was exhausted, so the whole enumeration is over.
        if (i == -1) {
            currentMolecules.set(0, null);
        } else if (reset) {
            // The used-up later enumerators start again from their components, so the reactions
            // are the Cartesian product of the component enumerations.
            EnumeratorFactory factory = new EnumeratorFactory(features);
            for (int j = i + 1; j < enumerators.size(); j++) {
                MolEnumerator en = (MolEnumerator) enumerators.get(j);

                if (en != null) {
                    en = factory.createEnumerator((Molecule) molecules.get(j));
                    setAt(enumerators, j, en);

                    if (en.hasMoreElements()) {
                        setAt(currentMolecules, j, en.nextElement());
                    } else {
                        setAt(currentMolecules, j, null);
                    }
                }
            }
        }
    }


    /**
     * Assigns a <code>Molecule</code> object to the enumerator. If it is not
     * an <code>RxnMolecule</code>, the enumerator object will not be
     * operational.
     *
     * @param mol <code>RxnMolecule</code> with or without uninterpreted atom lists, depending on configuration
     */
    public void setMol(Molecule mol) {
        // Clearing the lists forces nextAccepted to rebuild the components and enumerators for the
        // new reaction.
        this.molecules.clear();
        this.enumerators.clear();
        this.currentMolecules.clear();

        if (mol instanceof RxnMolecule) {
            this.reaction = (RxnMolecule) mol;
        } else {
            this.reaction = null;
        }
    }

    /** @inheritDoc */
    protected void setFeatures(int features) {
        this.features = features;
    }

}
