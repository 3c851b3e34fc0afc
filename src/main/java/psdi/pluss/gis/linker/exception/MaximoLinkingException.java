/*
 * Linking exception that also carries an MXGISActionResult besides the inherited error action; no
 * constructor sets the result, so it stays null until setResult is called.
 */
package psdi.pluss.gis.linker.exception;

import psdi.pluss.common.action.MXGISActionResult;

public class MaximoLinkingException extends LinkingException {
    
    private MXGISActionResult result;

    public MXGISActionResult getResult()
    {
        return result;
    }

    public void setResult(MXGISActionResult result)
    {
        this.result = result;
    }

    public MaximoLinkingException()
    {
    }

    public MaximoLinkingException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MaximoLinkingException(String message)
    {
        super(message);
    }

    public MaximoLinkingException(Throwable cause)
    {
        super(cause);
    }
}
