/* Stand-in for the host's description of one field of a map server layer. */
package com.ibm.tivoli.maximo.fdmbo.arcgis.util;

public class LayerPropertyInfo
{
	private final String name;
	private final String title;
	private final String type;
	private final String domainName;

	public LayerPropertyInfo(String name, String title, String type, String domainName)
	{
		this.name = name;
		this.title = title;
		this.type = type;
		this.domainName = domainName;
	}

	public String getName()
	{
		return name;
	}

	/** The field's alias. */
	public String getTitle()
	{
		return title;
	}

	/** The field type of the map server, e.g. esriFieldTypeOID. */
	public String getType()
	{
		return type;
	}

	/** The name of the field's domain, null when it has none. */
	public String getDomainName()
	{
		return domainName;
	}
}
