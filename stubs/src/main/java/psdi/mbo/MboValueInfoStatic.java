/* Stand-in for the host's data dictionary entry of one attribute, with its type code. */
package psdi.mbo;

public class MboValueInfoStatic extends MboValueInfo
{
	private final int type;

	MboValueInfoStatic(String attributeName, int sqlType)
	{
		super(attributeName);
		this.type = sqlType;
	}

	/** The type code: 6 an integer, 19 a big integer, 0 any other type. */
	public int getTypeAsInt()
	{
		// The real class gives each dictionary type its own code; here SMALLINT also gives 6, and
		// dates, decimals and text all share 0.
		return type == java.sql.Types.BIGINT ? 19 : type == java.sql.Types.INTEGER || type == java.sql.Types.SMALLINT ? 6 : 0;
	}
}
