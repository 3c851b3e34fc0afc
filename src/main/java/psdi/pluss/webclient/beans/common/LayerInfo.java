package psdi.pluss.webclient.beans.common;

/**
 * Info object carrying map service and layer details.
 *
 */
public class LayerInfo {

	/**field to track layer id of the map service
	 */
	private int mapServiceLayerID;
	
	/** 
	 * field to track mapService name
	 */
	private String mapServiceName ;
	
	/** 
	 * field to track mapService URL
	 */
	private String mapServiceUrl;
	
	/**
	 * field to track plussLayerID
	 */
	private int plussLayerId ;

	/**
	 * param less Constructor.
	 */
	public LayerInfo() {

	}

	/**
	 * Info Object carrying map layer information
	 * @param mapServiceLayerID
	 * @param mapServiceName
	 * @param mapServiceUrl
	 * @param plussLayerId
	 */
	public LayerInfo(int mapServiceLayerID, String mapServiceName, String mapServiceUrl, int plussLayerId) {
		this.mapServiceLayerID = mapServiceLayerID;
		this.mapServiceName = mapServiceName;
		this.mapServiceUrl = mapServiceUrl;
		this.plussLayerId = plussLayerId;
	}
	
	/**
	 * @return integer layer id of map service.
	 */
	public int getMapServiceLayerID() {
		return mapServiceLayerID;
	}
	
	/**
	 * Setter method to set map service layer id.
	 * @param mapServiceLayerID
	 */
	public void setMapServiceLayerID(int mapServiceLayerID) {
		this.mapServiceLayerID = mapServiceLayerID;
	}
	
	/**
	 * @return name of the map service.
	 */
	public String getMapServiceName() {
		return mapServiceName;
	}
	
	/**
	 * setter for MapService name.
	 * @param mapServiceName
	 */
	public void setMapServiceName(String mapServiceName) {
		this.mapServiceName = mapServiceName;
	}
	
	/**
	 * @return url of the map service.
	 */
	public String getMapServiceUrl() {
		return mapServiceUrl;
	}
	/**
	 * Setter for mapservice Url
	 * @param mapServiceUrl
	 */
	public void setMapServiceUrl(String mapServiceUrl) {
		this.mapServiceUrl = mapServiceUrl;
	}
	
	/**
	 * Setter for PlusS layer id
	 * @param plussLayerId
	 */
	public void setPlussLayerId(int plussLayerId) {
		this.plussLayerId = plussLayerId;
	}
	
	/**
	 * @return int PlusS layer id of the Layer
	 */
	public int getPlussLayerId() {
		return plussLayerId;
	}

	/**
	 * Method to get layerUrl from mapservice Url and mapserviceLayerId
	 * @return the map service url followed by "/" and the layer id
	 */
	public String getLayerUrl(){
		// Joins the URL and layer id with "/". "svc/MapServer" and 3 give "svc/MapServer/3". A URL
		// ending in "/" produces "//", and a null URL gives "null/0".
		return (getMapServiceUrl()+"/"+getMapServiceLayerID());
	}

} //LayerInfo
