package beldetia.marvin.plugin;

import beldetia.struc.MDocument;

import java.util.Iterator;

/**
 * Hands out the documents of an iterator, at most a given number of them.
 */
public class PluginMDocSource {
    private Iterator iterator;
    private int maxCount;
    private int count = 0;

    public PluginMDocSource(Iterator it, int maxCount) {
        this.iterator = it;
        this.maxCount = maxCount;
    }

    /**
     * Returns the next document, null at the end.
     */
    public MDocument nextDoc() {
        // The cap is checked before the iterator, so nothing beyond the cap is drawn. A cap of
        // zero or less gives no documents.
        if (count >= maxCount || !iterator.hasNext()) {
            return null;
        }
        MDocument doc = (MDocument) iterator.next();
        // A null from the iterator is passed on uncounted; callers take null as the end.
        if (doc != null) {
            count++;
        }
        return doc;
    }

    /**
     * Returns the most documents this source hands out.
     */
    public int getRecordCountMax() {
        return maxCount;
    }

    /**
     * Returns the label of the record of the given number.
     */
    public String getDocLabel(int num, MDocument doc) {
        // The number is used as given and the document is not read.
        return "Structure " + num;
    }
}
