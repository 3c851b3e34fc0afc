/* Stand-in for the host's logger: writes through java.util.logging. */
package psdi.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MXLogger
{
	private final Logger logger;

	MXLogger(String name)
	{
		logger = Logger.getLogger(name);
	}

	public boolean isDebugEnabled()
	{
		return logger.isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled()
	{
		return logger.isLoggable(Level.INFO);
	}

	public boolean isWarnEnabled()
	{
		return logger.isLoggable(Level.WARNING);
	}

	public boolean isErrorEnabled()
	{
		return logger.isLoggable(Level.SEVERE);
	}

	public void debug(Object message)
	{
		logger.log(Level.FINE, String.valueOf(message));
	}

	public void debug(Object message, Throwable t)
	{
		logger.log(Level.FINE, String.valueOf(message), t);
	}

	public void info(Object message)
	{
		logger.log(Level.INFO, String.valueOf(message));
	}

	public void info(Object message, Throwable t)
	{
		logger.log(Level.INFO, String.valueOf(message), t);
	}

	public void warn(Object message)
	{
		logger.log(Level.WARNING, String.valueOf(message));
	}

	public void warn(Object message, Throwable t)
	{
		logger.log(Level.WARNING, String.valueOf(message), t);
	}

	public void error(Object message)
	{
		logger.log(Level.SEVERE, String.valueOf(message));
	}

	public void error(Object message, Throwable t)
	{
		logger.log(Level.SEVERE, String.valueOf(message), t);
	}
}
