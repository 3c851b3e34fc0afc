/* Stand-in for the host's table control: a control that shows the rows of its data source in its columns. */
package psdi.webclient.controls;

import java.util.Map;

import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;

public class Table extends ControlInstance
{
	public Table(String id, String tag, Map<String, String> properties, AppInstance app, String dataSourceId)
	{
		super(id, tag, properties, app, dataSourceId);
	}

	/** The id of the table's column at the index (its controls in screen order), null past the last. */
	public String getColumnId(int index)
	{
		return index < getChildren().size() ? getChildren().get(index).getId() : null;
	}
}
