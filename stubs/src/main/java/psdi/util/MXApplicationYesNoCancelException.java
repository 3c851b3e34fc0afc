/*
 * Stand-in for the host application server's class: a question to the user. The session shows it
 * and sends the same event again with the user's reply as the event's message return.
 */
package psdi.util;

public class MXApplicationYesNoCancelException extends MXApplicationException
{
	public static final int NULL = -1;
	public static final int OK = 2;
	public static final int CANCEL = 4;
	public static final int YES = 8;
	public static final int NO = 16;

	private static final java.util.Map<String, Integer> REPLIES = new java.util.concurrent.ConcurrentHashMap<String, Integer>();

	private final String id;

	public MXApplicationYesNoCancelException(String id, String group, String key)
	{
		this(id, group, key, null);
	}

	public MXApplicationYesNoCancelException(String id, String group, String key, Object[] params)
	{
		super(group, key, params);
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	/** Keeps the user's reply to the question of this id while the question's event runs again. */
	public static void setUserInput(String id, int reply)
	{
		REPLIES.put(id, reply);
	}

	/** Forgets the replies: a new event of the user asks afresh. */
	public static void clearUserInput()
	{
		REPLIES.clear();
	}

	/** The user's reply to the question of this id, NULL before any reply. */
	public static int getUserInput(String id, psdi.server.MXServer server, psdi.security.UserInfo user)
	{
		// The server and user arguments are ignored here, so one reply per id is shared by every
		// session, unlike the host's class, which keeps replies per user.
		return REPLIES.getOrDefault(id, NULL);
	}
}
