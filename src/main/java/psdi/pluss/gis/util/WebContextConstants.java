/*
 * Holds enum keys for data that the linker and printing code keep in the web context.
 */
package psdi.pluss.gis.util;

/**
 * Keys for data kept in the web context.
 * 
 *
 */
public class WebContextConstants {

  /**
   * Throwing stops creation even through reflection.
   */
  private WebContextConstants() {
    throw new AssertionError("This class should not be constructed.");
  }

  /**
   * Constants used by the linker.
   * 
   *
   */
  public static enum LinkerConstants {
    LINKER_RESULTS,
    LINKABLE_WEBLAYERS_LIST;
  }

  /**
   * Constants used for printing.
   * 
   *
   */
  public static enum PrintingConstants {
    PRINTING_IMAGE;
  }

}
