/*
 * Stand-in for the host's map control: the map page sends it events by name, each with the map's
 * JSON as its value; it answers by writing JSON to the response. The screen names its class.
 */
package com.ibm.tivoli.maximo.map.dispatcher;

import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PageInstance;

public class MapDispatcherControl extends ControlInstance
{
	protected MapWebUtil mapWebUtil = new MapWebUtil();

	/** The page the map is on. */
	public PageInstance getPage()
	{
		return getWebClientSession().getCurrentApp().getCurrentPage();
	}
}
