/* Stand-in for the host's signed-in user: name, language, site, organization and e-mail from the settings. */
package psdi.security;

public class UserInfo
{
	private final String userName;
	private String langCode;
	private final String insertSite;
	private final String insertOrg;
	private final String email;
	private final boolean interactive;

	public UserInfo(String userName, String langCode, String insertSite, String insertOrg, String email, boolean interactive)
	{
		this.userName = userName;
		this.langCode = langCode;
		this.insertSite = insertSite;
		this.insertOrg = insertOrg;
		this.email = email;
		this.interactive = interactive;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getLoginUserName()
	{
		// Here the login name and the login ID are always the user name; the real class keeps them
		// apart.
		return userName;
	}

	/** The name the user signs in with. */
	public String getLoginID()
	{
		return userName;
	}

	public String getLangCode()
	{
		return langCode;
	}

	public void setLangCode(String langCode)
	{
		this.langCode = langCode;
	}

	public String getInsertSite()
	{
		return insertSite;
	}

	public String getInsertOrg()
	{
		return insertOrg;
	}

	public String getEmail()
	{
		return email;
	}

	public boolean isInteractive()
	{
		return interactive;
	}
}
