/*
 * Names the map tools that the server side can be asked to run, each tied to the name the
 * JavaScript side uses, and looks tools up by that name.
 */
package psdi.pluss.gis.util;

/**
  * Used to map which tool is being invoked on the serverside
 * 
 *
 */

public enum MapTool {
  NAVIGATION("NavigationTools"), IDENTIFY("IdentifyTools"), MAP_CONTENT("TOCTools"), 
  DRAW_AND_MEASURE("DrawingTools"), OVERVIEW("OverviewTools"), SELECTION("SelectionTools"), 
  QUERY_BY_ATTRIBUTE("QueryByAttributes"), RESULT_TREE_VIEW("ResultTreeView"), 
  EXPORT("ExportTools"), UPDATE_GIS_LIST("UpdateGISList"), UPDATE_MX_LIST("UpdateMXList"),
   LINK("LinkerTools"), PRINT("PrintingTools"), FIND_ADDRESS("GeocodingTools"), 
   EDIT_TOOL("EditingTools"), MERGE_LIST("MergeMXGISLists"), HELP("Help");
  
  private String javascriptToolName;
  
  private MapTool(final String javascriptToolName) {
    this.javascriptToolName = javascriptToolName;
  }

  public String getJavascriptToolName() {
    return javascriptToolName;
  }
  
  /**
   * Matches the JavaScript name ignoring case, so "helptools" does not match but "HELP" matches
   * HELP; an unknown or null name throws IllegalArgumentException carrying it.
   */
  public static MapTool fromValue(final String toolName) {	  
	  for (final MapTool tool: MapTool.values()) {
		  if (tool.javascriptToolName.equalsIgnoreCase(toolName))    		
			  return tool;    	
	  }
	  throw new IllegalArgumentException(toolName);
  }
}
