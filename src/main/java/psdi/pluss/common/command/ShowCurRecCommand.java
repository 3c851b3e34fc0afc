/*
 * Describes one record to show on the map: the layers to search, the attribute name/value pairs to
 * match, and, when autolocate is on, the autolocate entity details with a label configuration. Its
 * own toJson builds a "showCurrent" message directly. So the getter list in getParamMethods is
 * used only by getParams and getParamClasses, not to build the JSON.
 */
package psdi.pluss.common.command;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;

import psdi.pluss.app.plussmngr.autolocate.SpatialAutoLocateLabel;

public class ShowCurRecCommand extends UICommand {

	private String featureClass;
	private List<String> layers;
	@Deprecated
	private Long mxId;
	private String label;
	private SpatialAutoLocateLabel labelConfig;
	@Deprecated
	private String mxIdName;
		
	private String autolocateEntity;
	private String autolocateEntityNum;
	 
	private String autolocateEntityColumn;
	private String autolocateFeatureNum;
	
	/**
	 * Primitive boolean, set by unboxing Boolean.FALSE; calling setAutolocate(null) throws
	 * NullPointerException during unboxing.
	 */
	private boolean isAutolocate = Boolean.FALSE; 
	
	public String getAutolocateEntity() {
		return autolocateEntity;
	}

	public void setAutolocateEntity(String autolocateEntity) {
		this.autolocateEntity = autolocateEntity;
	}

	public Boolean isAutolocate() {
		return isAutolocate;
	}

	public void setAutolocate(Boolean isAutolocate) {
		this.isAutolocate = isAutolocate;
	}

	public String getMxIdName() {
		return mxIdName;
	}

	public void setMxIdName(String mxIdName) {
		this.mxIdName = mxIdName;
	}
	
	public String getFeatureClass() {
		return featureClass;
	}

	public void setFeatureClass(String featureClass) {
		this.featureClass = featureClass;
	}

	public Long getMxId() {
		return mxId;
	}
	
	/**
	 * Converts through the decimal string, so Integer 42 becomes "42" and then 42L; a null
	 * argument throws NullPointerException.
	 */
	public void setMxId(Integer mxId) {
		this.mxId = Long.parseLong(mxId.toString());
	}

	public void setMxId(Long mxId) {
		this.mxId = mxId;
	}

	/**
	 * Throws NumberFormatException when the text is not a whole decimal number, such as "12a".
	 */
	public void setMxId(String textContent) {
		this.mxId = Long.parseLong(textContent);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String[] getParamMethods() {
		return new String[] { "getFeatureClass", "getMxId", "getMxIdName", "getLabel", "isAutolocate",
				"getSymbolFilePath" };
	}

	public SpatialAutoLocateLabel getLabelConfig() {
		return labelConfig;
	}

	public void setLabelConfig(SpatialAutoLocateLabel labelConfig) {
		this.labelConfig = labelConfig;
	}
	
	
	public List<String> getLayers() {
		return layers;
	}

	public void setLayers(List<String> layers) {
		this.layers = layers;
	}
	
	/**
	 * columnNames and columnValues are parallel arrays read by index in toJson, so columnValues
	 * must be at least as long as columnNames.
	 */
	private String[] columnNames = new String[] {};
	
	public String[] getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}

	public String[] getColumnValues() {
		return columnValues;
	}

	public void setColumnValues(String[] columnValues) {
		this.columnValues = columnValues;
	}

	private String[] columnValues = new String[] {};
	
	
	
	
	public String getAutolocateEntityNum() {
		return autolocateEntityNum;
	}

	public void setAutolocateEntityNum(String autolocateEntityNum) {
		this.autolocateEntityNum = autolocateEntityNum;
	}



	public String getAutolocateFeatureNum() {
		return autolocateFeatureNum;
	}

	public void setAutolocateFeatureNum(String autolocateFeatureNum) {
		this.autolocateFeatureNum = autolocateFeatureNum;
	}

	public String getAutolocateEntityColumn() {
		return autolocateEntityColumn;
	}

	public void setAutolocateEntityColumn(String autolocateEntityColumn) {
		this.autolocateEntityColumn = autolocateEntityColumn;
	}



	@Override
	public JSONObject toJson() {
		JSONArray jsonArr = new JSONArray();
		// A null layer list gives an empty "layers" array rather than a missing key.
		if(getLayers() != null){
			for (String layer : getLayers()){
				jsonArr.add(layer);
			}
		}
		JSONObject objColumns = new JSONObject();
		// Example: names {"ASSETNUM","SITEID"} and values {"1001","S1"} give
		// {"ASSETNUM":"1001","SITEID":"S1"}; if a name repeats, the later value is kept.
		for (int i = 0; i < getColumnNames().length; i++){
			objColumns.put(getColumnNames()[i], getColumnValues()[i]);
		}
		
		JSONObject params = new JSONObject();
		params.put("layers", jsonArr);
		params.put("matchAttributes", objColumns);
		params.put("isAutolocate", isAutolocate());
		
		// The autolocate keys are added only when the flag is true. labelConfig must then be
		// non-null, because its toJson is called.
		if (isAutolocate()){
			params.put("autolocatedEntity", getAutolocateEntity());
			params.put("autolocateEntityNum", getAutolocateEntityNum());
			params.put("autolocateEntityColumn", getAutolocateEntityColumn());
			params.put("autolocateFeatureNum", getAutolocateFeatureNum());
			
			params.put("autolocateLabelConfig", this.labelConfig.toJson());
		}
		
		JSONObject result = new JSONObject();
		// params is stored as a mutable JSONObject under "params", so a subclass can fetch and
		// extend it after calling super.toJson.
		result.put("operation", "showCurrent");
		result.put("params", params);
		
		return result;
	}
	
	
}
