/* Stand-in for the host's app bean that keeps the state of its record between events. */
package psdi.webclient.beans.common;

import psdi.webclient.system.beans.AppBean;

public class StatefulAppBean extends AppBean
{
}
