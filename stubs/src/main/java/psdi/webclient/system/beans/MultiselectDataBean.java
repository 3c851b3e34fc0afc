/* Stand-in for the host's bean of a table whose rows a user selects. */
package psdi.webclient.system.beans;

public class MultiselectDataBean extends DataBean
{
}
