/* Stand-in for the host's data source control: an element of a screen that has a bean of its own. */
package psdi.webclient.system.controller;

import java.util.Map;

public class DatasrcInstance extends ControlInstance
{
	DatasrcInstance(String id, String tag, Map<String, String> properties, AppInstance app, String dataSourceId)
	{
		super(id, tag, properties, app, dataSourceId);
	}
}
