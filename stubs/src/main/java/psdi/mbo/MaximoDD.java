/* Stand-in for the host's data dictionary. */
package psdi.mbo;

public class MaximoDD
{
	private final Translate translate = new Translate();

	public Translate getTranslator()
	{
		return translate;
	}
}
