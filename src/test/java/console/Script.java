/*
 * Wraps a Console that prints to an in-memory buffer, runs console lines in order, and returns
 * only what that call printed.
 */
package console;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs console lines in one session, as a user would, and hands back what was printed. */
public class Script
{
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final Console console = new Console(new PrintStream(bytes, true));

	public String run(String... lines)
	{
		// Clearing first keeps each result to this call's output, while the console and its
		// session carry over from one run to the next.
		bytes.reset();
		for (String line : lines)
		{
			console.exec(line);
		}
		return bytes.toString();
	}

	/** The user's session, for what the jobs keep in it. */
	public psdi.webclient.system.session.WebClientSession getSession()
	{
		return console.getSession();
	}
}
