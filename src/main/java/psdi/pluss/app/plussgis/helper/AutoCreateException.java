/*
 * Checked exception carrying a code from its nested enum plus the message group, key and
 * parameters for display. Its standard message is built as group#key, so a log line shows which
 * message applies.
 */
package psdi.pluss.app.plussgis.helper;

/**
 * A configuration error that stops the autocreate of features: its code, and the message (group,
 * key and parameters) to show.
 */
public class AutoCreateException extends Exception
{
	public enum AutoCreateErrorCode
	{
		UNKNOWNEXCEPTION, MISSING_CONFIGURATION
	}

	private final AutoCreateErrorCode errorCode;
	private final String errorGroup;
	private final String errorKey;
	private final String[] params;

	public AutoCreateException(AutoCreateErrorCode errorCode, String errorGroup, String errorKey, String[] params)
	{
		super(errorGroup + "#" + errorKey);
		this.errorCode = errorCode;
		this.errorGroup = errorGroup;
		this.errorKey = errorKey;
		// The parameter array is kept as given, so later changes by the caller show through
		// getParams.
		this.params = params;
	}

	public AutoCreateErrorCode getErrorCode()
	{
		return errorCode;
	}

	public String getErrorGroup()
	{
		return errorGroup;
	}

	public String getErrorKey()
	{
		return errorKey;
	}

	public String[] getParams()
	{
		return params;
	}
}
