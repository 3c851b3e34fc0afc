package psdi.pluss.common.command;

public class LoadQueryCommand extends UICommand {
	
	/**
	 * This is an Integer so an unset id stays null and the base toJson sends "". The setter takes
	 * int, so the id cannot be reset to null.
	 */
	private Integer layerId = null;
	/**
	 * Getter for layerId.
	 *
	 * @return the layerId
	 */
	public Integer getLayerId() {
		return layerId;
	}
	/**
	 * Sets the layerId.
	 *
	 * @param layerId the layerId to set
	 */
	public void setLayerId(int layerId) {
		this.layerId = layerId;
	}
	/**
	 * Setter for query.
	 *
	 * @param query the query to set
	 */
	public void setQuery(String query) {
		this.query = query;
	}
	/**
	 * Getter for query.
	 *
	 * @return the query
	 */
	public String getQuery() {
		return query;
	}
	/**
	 * Getter for mapName.
	 *
	 * @return the mapName
	 */
	public String getMapName() {
		return mapName;
	}
	/**
	 * Setter for mapName.
	 *
	 * @param mapName the mapName to set
	 */
	public void setMapName(String mapName) {
		this.mapName = mapName;
	}
	private String query = null;
	private String mapName = null;
	/* (non-Javadoc)
	 * @see psdi.pluss.common.command.UICommand#getParamMethods()
	 */
	@Override
	public String[] getParamMethods() {
		// These names become the keys "LayerId", "Query" and "MapName" in the base toJson.
		return new String[]{"getLayerId", "getQuery", "getMapName"};
	}

}
