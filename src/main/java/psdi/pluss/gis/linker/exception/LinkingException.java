/*
 * Checked exception for linking failures that can carry a HandleErrorAction alongside the message
 * and cause; no constructor sets the action, so it stays null until setErrorAction is called.
 */
package psdi.pluss.gis.linker.exception;

import psdi.pluss.common.action.HandleErrorAction;

public class LinkingException extends Exception
{

    private HandleErrorAction errorAction;

    public LinkingException()
    {
    }

    public LinkingException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public LinkingException(String message)
    {
        super(message);
    }

    public LinkingException(Throwable cause)
    {
        super(cause);
    }

    public HandleErrorAction getErrorAction()
    {
        return errorAction;
    }

    public void setErrorAction(HandleErrorAction errorAction)
    {
        this.errorAction = errorAction;
    }
}
