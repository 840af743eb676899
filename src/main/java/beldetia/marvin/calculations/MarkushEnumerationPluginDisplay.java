package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;

/**
 * Display class encapsulating the functionality of Markush structural
 * Logic Expression (LOGLE) structure generator.
 */
public class MarkushEnumerationPluginDisplay extends MultipleMoleculeDisplay {

   /**
     * Use the default title if the first result type is the count.
     * @return true if default type is the count.
     */
    protected boolean isDefaultDisplay() {
        // Only the first requested result type decides the display style.
        return "count".equals(getPlugin().getResultTypes()[0]);
    }
    
    /**
     * Structures must be cleaned if neither scaffold alignment nor coloring is set.
     * @return true if clean is needed for the plugin
     */
    protected boolean isCleanNeeded() {
        return ((MarkushEnumerationPlugin) getPlugin()).isCleanNeeded();
    }

    /**
     * Cleans to 2D.
     * @return cleaning option for structures
     */
    protected String getCleaningOptions() {
        return "t2000";
    }
    
    @Override
    public String getTitle() {
        if (isDefaultDisplay()) {
            return super.getTitle();
        }
        try {
            MarkushEnumerationPlugin plugin = 
                      ((MarkushEnumerationPlugin) getPlugin());
            String libSizeStr = plugin.getLibrarySizeString();
            // Null means random mode, where no library size applies.
            if (libSizeStr != null) {
                long sc = plugin.getStructureCount();
                long displayedCount = getLimitedResultSource().getRecordCountMax();
                // Shows the smaller of the exact count and the display limit; an overflowed count
                // (-1) keeps the limit.
                if ((sc != -1) && sc < displayedCount) {
                    displayedCount = sc;
                }
              return super.getTitle() + ": " +
                     (plugin.isFiltered() ? "max. " : plugin.isApproximateCount() ? "~" : "") +
                          displayedCount + " out of " +
                     (plugin.isApproximateCount() ? "~" : "") +
                          libSizeStr + " structures"; 
            } else {
                return super.getTitle() + ": " + 
                       getLimitedResultSource().getRecordCountMax() + 
                       " random structures";
            }
        } catch (PluginException e) {
            // If the size cannot be computed, the plain title is used so the display still opens.
            return super.getTitle();
        }
    }
    
    protected long getMaxCount() throws PluginException {
        return ((MarkushEnumerationPlugin) getPlugin()).getLimitedStructureCount();
    }

}
