/*
 * Builds an "addResults" message that holds one result label and a list of layer queries. Each
 * Query is made through createQuery, which registers it in queries, and is then filled with layer
 * details and attribute value rows. toJson writes the queries in the order they were added, and
 * each Query turns its rows into a where-clause string.
 */
package psdi.pluss.common.command;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.LinkedList;
import java.util.List;

import psdi.pluss.webclient.beans.common.JSUtil;

public class AddResultsCommand extends UICommand {

	/**
	 * Inner (non-static) class, so each instance needs an enclosing AddResultsCommand; createQuery
	 * both constructs and registers one.
	 */
	public class Query {
		private String layerUrl;
		private String serviceId;
		private String layerId;
		private String[] gisAttrs;
		private String[] outputFields;
		/**
		 * Each row is a set of values matched by index against gisAttrs, so the length of a row
		 * decides how many attributes it compares.
		 */
		private List<String[]> values = new LinkedList<String[]>();
		/**
		 * Defaults to "OBJECTID"; toJSON does not write it into the message.
		 */
		private String oidAttr = "OBJECTID";

		public String getLayerUrl() {
			return layerUrl;
		}

		public void setLayerUrl(String layerUrl) {
			this.layerUrl = layerUrl;
		}

		public String getServiceId() {
			return serviceId;
		}

		public void setServiceId(String serviceId) {
			this.serviceId = serviceId;
		}

		public String getLayerId() {
			return layerId;
		}

		public void setLayerId(String layerId) {
			this.layerId = layerId;
		}

		public String[] getGisAttrs() {
			return gisAttrs;
		}

		public void setGisAttrs(String[] gisAttrs) {
			this.gisAttrs = gisAttrs;
		}

		public String[] getOutputFields() {
			return outputFields;
		}

		public void setOutputFields(String[] outputFields) {
			this.outputFields = outputFields;
		}

		public List<String[]> getValues() {
			return values;
		}

		public void addValue(String[] value) {
			this.values.add(value);
		}

		public String getOidAttr() {
			return oidAttr;
		}

		public void setOidAttr(String oidAttr) {
			this.oidAttr = oidAttr;
		}

		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			result.put("layerUrl", layerUrl);
			result.put("serviceId", serviceId);
			result.put("layerId", layerId);
			result.put("outputFields", JSUtil.toJSONArray(outputFields));

			// builds (attr1 = 'v1' AND attr2 = 'v2') OR (...) from the value rows
			StringBuilder sbQuery = new StringBuilder();
			boolean first = true;
			for (String[] value : values) {
				if (!first)
					sbQuery.append(" OR ");
				first = false;
				sbQuery.append("(");
				boolean firstAttr = true;
				// gisAttrs must have at least as many entries as every value row, because
				// gisAttrs[i] is read for each i of the row. Example: gisAttrs {"A","B"} with rows
				// {"1","2"} and {"3"} gives "(A = '1' AND B = '2') OR (A = '3')"; with no rows the
				// query is an empty string.
				for(int i = 0; i < value.length; i++) {
					if (!firstAttr)
						sbQuery.append(" AND ");
					firstAttr = false;
					sbQuery.append(gisAttrs[i]);
					sbQuery.append(" = ");
					sbQuery.append("'");
					sbQuery.append(value[i]);
					sbQuery.append("'");
				}
				sbQuery.append(")");
			}

			result.put("query", sbQuery.toString());
			return result;
		}
	}

	protected String resultsLabel;

	protected List<Query> queries = new LinkedList<Query>();

	public AddResultsCommand() {
	}
	
	public AddResultsCommand(String resultsLabel) {
		super();
		this.resultsLabel = resultsLabel;
	}

	public Query createQuery() {
		Query result = new Query();
		queries.add(result);
		return result;
	}

	@Override
	public String[] getParamMethods() {
		return new String[] {};
	}

	@Override
	public JSONObject toJson() {
		// Queries appear in the order that createQuery or addQuery added them.
		JSONArray jqueries = new JSONArray(queries.size());
		for (Query query : queries)
			jqueries.add(query.toJSON());	
		JSONObject params = new JSONObject();
		// resultsLabel stays null if the no-arg constructor is used and the setter is never
		// called.
		params.put("resultsLabel", this.getResultsLabel());
		params.put("queries", jqueries);
		
		JSONObject result = new JSONObject();
		result.put("operation", "addResults");
		result.put("params", params);
		return result;
	}

	public void addQuery(String query) {
		Query result = new Query();
		queries.add(result);
	}

	
	/**
	 * @return the resultsLabel
	 */
	public String getResultsLabel() {
		return resultsLabel;
	}
	
	/**
	 * @param resultsLabel the resultsLabel to set
	 */
	public void setResultsLabel(String resultsLabel) {
		this.resultsLabel = resultsLabel;
	}

}
