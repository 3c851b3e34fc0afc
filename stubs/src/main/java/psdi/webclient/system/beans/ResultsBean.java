/* Stand-in for the host's list tab bean: the rows of the app's own set. */
package psdi.webclient.system.beans;

/**
 * An empty body that adds nothing to DataBean.
 */
public class ResultsBean extends DataBean
{
}
