/*
 * Holds a feature class and a query. The inherited reflection-based toJson writes them as params
 * FeatureClass and Query under the operation "SetExtentByFeatureCmd". equals and hashCode compare
 * commands by these two fields.
 */
package psdi.pluss.common.command;

public class SetExtentByFeatureCmd extends UICommand {

	private String featureClass;
	private String query;

	public String getFeatureClass() {
		return featureClass;
	}

	public void setFeatureClass(String featureClass) {
		this.featureClass = featureClass;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	@Override
	public String[] getParamMethods() {
		return new String[] { "getFeatureClass", "getQuery" };
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Combines the two fields as 31 * (31 * 1 + h(featureClass)) + h(query), where a null
		// field hashes to 0; when both are null the result is 961.
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((featureClass == null) ? 0 : featureClass.hashCode());
		result = (prime * result) + ((query == null) ? 0 : query.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact classes means a subclass instance never equals a SetExtentByFeatureCmd,
		// which keeps equals symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		SetExtentByFeatureCmd other = (SetExtentByFeatureCmd) obj;
		// Two null featureClass values count as equal, and the same holds for query below.
		if (featureClass == null) {
			if (other.featureClass != null) {
				return false;
			}
		}
		else if (!featureClass.equals(other.featureClass)) {
			return false;
		}
		if (query == null) {
			if (other.query != null) {
				return false;
			}
		}
		else if (!query.equals(other.query)) {
			return false;
		}
		return true;
	}

}
