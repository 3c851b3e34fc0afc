/*
 * Names the contexts a map can be opened in, each tied to a lowercase string value.
 */
package psdi.pluss.gis.util;

/**
 * The context in which a map is opened.
 * 
 *
 */

public enum OpenMapContext {
  MAP_TAB("maptab"), OPEN_MAP_DIALOG("lookup"), OPEN_MAP_DIALOG_QUERY_FILTER("lookupqueryfilter"), OPEN_MAP_DIALOG_FILTER_AUTO_SELECT("lookupfilterautoselect"), OPEN_MAP_DIALOG_FEATURE_CLASS("lookupfeatureclass");
  
  private String value;
  
  private OpenMapContext(final String value) {
    this.value = value;
  }
  
  /**
   * Matching ignores case, and a null or unknown value falls back to MAP_TAB instead of failing.
   */
  public static OpenMapContext fromValue(final String context) {
    
    for (final OpenMapContext mapContext: OpenMapContext.values()) {
      if (mapContext.value.equalsIgnoreCase(context))
        return mapContext;
    }
    
    return MAP_TAB;
  }

  @Override
  public String toString() {
    return this.value;
  }
}
