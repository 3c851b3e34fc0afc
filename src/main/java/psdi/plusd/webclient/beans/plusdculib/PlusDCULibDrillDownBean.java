/*
 * A data bean that adds nothing to what DataBean does.
 */
package psdi.plusd.webclient.beans.plusdculib;

import psdi.webclient.system.beans.DataBean;

public class PlusDCULibDrillDownBean extends DataBean
{

    public PlusDCULibDrillDownBean()
    {

    }
}
