/*
 * Application error raised when projection fails, with a fixed message group and key, the caller's
 * parameters and the underlying cause.
 */
package psdi.pluss.app.plussgis.exception;

import psdi.util.MXApplicationException;

/**
 * The geometry service could not project coordinates from one spatial reference to another. The
 * parameters are the source and the target WKID.
 */
public class ProjectOperationException extends MXApplicationException
{
	public ProjectOperationException(String[] params, Throwable cause)
	{
		super("plussgis", "project_operation_failed", params, cause);
	}
}
