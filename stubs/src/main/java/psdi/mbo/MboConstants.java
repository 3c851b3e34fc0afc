/* Stand-in for the host's access and validation flags. */
package psdi.mbo;

public interface MboConstants
{
	public static final long NOVALIDATION = 1L;
	public static final long NOACCESSCHECK = 2L;
	public static final long NOACTION = 8L;
	public static final long NOVALIDATION_AND_NOACTION = NOVALIDATION | NOACTION;
	public static final long READONLY = 7L;
	public static final long REQUIRED = 128L;
	public static final long CHANGEDATE = 256L;
}
