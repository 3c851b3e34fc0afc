/*
 * Holds one graphic for KML export: its geometry type, its coordinates as one comma-separated
 * string, and its JSON symbol. The coordinates are overwritten in place once reformatted or
 * projected, so this instance carries the final text into its placemark.
 */
package psdi.pluss.gis.util;

import com.ibm.json.java.JSONObject;

public class GraphicHandler {
	private String geometryType;
	private String coordinates;
	private JSONObject symbol;
	
	public GraphicHandler(String geometryType, String coordinates,JSONObject symbol) {
		this.geometryType = geometryType;
		this.coordinates = coordinates;
		this.symbol = symbol;
	}

	/**
	 * Needs a symbol with a string "type"; a null symbol throws NullPointerException.
	 */
	public boolean isText(){
		return ((String)symbol.get("type")).equals("textsymbol");
	}
	
	public String getCoordinates() {
		return coordinates;
	}
	public String getGeometryType() {
		return geometryType;
	}
	public JSONObject getSymbol() {
		return symbol;
	}

	public void setCoordinates(String coordinates) {
		this.coordinates = coordinates;
	}

	
	public void setGeometryType(String geometryType) {
		this.geometryType = geometryType;
	}

	public void setSymbol(JSONObject symbol) {
		this.symbol = symbol;
	}

	@Override
	public String toString() {
		return geometryType + " /n " + symbol +  " /n " + coordinates;
	}
	
	

}
