/* Stand-in for the host's screen control. */
package psdi.webclient.system.controller;

import java.util.Map;

public class ControlInstance extends ComponentInstance
{
	ControlInstance(String id, String tag, Map<String, String> properties, AppInstance app, String dataSourceId)
	{
		super(id, tag, properties, app, dataSourceId);
	}
}
