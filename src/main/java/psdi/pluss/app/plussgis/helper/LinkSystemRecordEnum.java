/*
 * Enum of link systems of record with a single constant, ARCGIS, whose getName returns the same
 * text as its identifier.
 */
package psdi.pluss.app.plussgis.helper;

/**
 * The system of record of a layer's links (PLUSSMAPSERVICELAYER.PLUSSSYSTEMOFRECORD): with the GIS
 * (ARCGIS) the record keeps the feature's values, otherwise the feature keeps the record's.
 */
public enum LinkSystemRecordEnum
{
	ARCGIS("ARCGIS");

	private final String name;

	private LinkSystemRecordEnum(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
