package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Display of a plug-in whose result is several molecules. No window: the
 * renderer that would show the documents is not part of this code base.
 */
public class MultipleMoleculeDisplay {
    private CalculatorPlugin plugin = null;

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    /**
     * Returns the title: the plug-in's product name.
     */
    public String getTitle() {
        return plugin.getProductName();
    }

    /**
     * Returns the plug-in's result source capped at <code>getMaxCount()</code>, each
     * document's molecule cleaned when <code>isCleanNeeded()</code>.
     */
    public PluginMDocSource getLimitedResultSource() throws PluginException {
        // The source is read lazily: documents are drawn from it only as the capped source asks,
        // so none past the cap are fetched or cleaned.
        final PluginMDocSource source = plugin.getResultSource();
        final boolean clean = isCleanNeeded();
        final String options = getCleaningOptions();
        Iterator it = new Iterator() {
            private MDocument next = null;

            // Caches one document so that repeated hasNext calls do not consume documents from the
            // source.
            public boolean hasNext() {
                if (next == null) {
                    next = source.nextDoc();
                }
                return next != null;
            }

            public Object next() {
                // Fills the cache first, so next works without a prior hasNext call and returns
                // null at the end instead of throwing.
                hasNext();
                MDocument doc = next;
                next = null;
                // Cleaning changes the document's molecule in place as it is handed out.
                if (doc != null && clean) {
                    ((Molecule) doc.getMainMoleculeGraph()).clean(2, options);
                }
                return doc;
            }
        };
        // Labels come from the plug-in's own source, so records keep the plug-in's names.
        return new PluginMDocSource(it, (int) getMaxCount()) {
            @Override
            public String getDocLabel(int num, MDocument doc) {
                return source.getDocLabel(num, doc);
            }
        };
    }

    protected boolean isCleanNeeded() {
        return false;
    }

    protected String getCleaningOptions() {
        return null;
    }

    /**
     * Asks the plug-in for its result source again and uses that source's maximum as the cap.
     */
    protected long getMaxCount() throws PluginException {
        return plugin.getResultSource().getRecordCountMax();
    }
}
