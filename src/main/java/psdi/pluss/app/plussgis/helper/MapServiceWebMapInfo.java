/*
 * Mutable holder filled through one setter per property; every property starts out null until its
 * setter runs.
 */
package psdi.pluss.app.plussgis.helper;

/**
 * A map service that a web map shows: its name and URL, the layer URL as the web map writes it,
 * its order among the web map's layers, whether it is visible and its transparency (0 to 100).
 */
public class MapServiceWebMapInfo
{
	private String serviceName;
	private String url;
	private String actualURL;
	private Integer serviceOrder;
	private Boolean visible;
	private Integer transparency;

	public String getServiceName()
	{
		return serviceName;
	}

	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public String getActualURL()
	{
		return actualURL;
	}

	public void setActualURL(String actualURL)
	{
		this.actualURL = actualURL;
	}

	public Integer getServiceOrder()
	{
		return serviceOrder;
	}

	public void setServiceOrder(Integer serviceOrder)
	{
		this.serviceOrder = serviceOrder;
	}

	/**
	 * Null until setVisible is called, so unboxing the result directly can throw.
	 */
	public Boolean isVisible()
	{
		return visible;
	}

	public void setVisible(Boolean visible)
	{
		this.visible = visible;
	}

	public Integer getTransparency()
	{
		return transparency;
	}

	/**
	 * Takes a primitive int, so transparency is never null once set, although the getter still
	 * returns null before this call.
	 */
	public void setTransparency(int transparency)
	{
		this.transparency = transparency;
	}
}
