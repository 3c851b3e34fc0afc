package psdi.pluss.gis.linker.exception;

/**
 * Adds no state of its own. The error action inherited from LinkingException is also null until
 * set.
 */
public class GISLinkingException extends LinkingException {

    /**
     * Constructs an instance of
     * <code>GISLinkingException</code> with no detail message.
     */
    public GISLinkingException() {
    }

    /**
     * Constructs an instance of
     * <code>GISLinkingException</code> with the specified detail message.
     *
     * @param msg the detail message.
     * @param cause
     */
    public GISLinkingException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public GISLinkingException(String msg) {
        super(msg);
    }

    public GISLinkingException(Throwable thrwbl) {
        super(thrwbl);
    }
    
}
