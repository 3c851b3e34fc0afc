/* Stand-in for the host's tab control: clicking it shows the tab. */
package psdi.webclient.controls;

import java.util.Map;

import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;

public class Tab extends ControlInstance
{
	public Tab(String id, String tag, Map<String, String> properties, AppInstance app, String dataSourceId)
	{
		super(id, tag, properties, app, dataSourceId);
	}

	public int click()
	{
		getWebClientSession().getCurrentApp().setCurrentTab(getId());
		return 1;
	}
}
