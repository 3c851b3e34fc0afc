/*
 * Checks that the lines of an APPROVED purchase contract cannot be edited while those of a WAPPR
 * one can. The same description change is tried on C1's line and on C2's, and only one SAVE
 * follows. The edit on C1 must raise system#readonly, and afterwards only C2's line may carry the
 * new description.
 */
package psdi.plusd.webclient.beans.contract;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import console.Script;

/** The lines of an approved purchase contract are read-only, through the console's session. */
public class PlusDContractLineTest
{
	@Test
	public void linesOfAnApprovedContractAreReadOnly()
	{
		String out = new Script().run("sql insert into CONTRACT (CONTRACTID, CONTRACTNUM, CONTRACTTYPE, STATUS, ORGID) values (1, 'C1', 'PURCHASE', 'APPROVED', 'ORG1')",
				"sql insert into CONTRACT (CONTRACTID, CONTRACTNUM, CONTRACTTYPE, STATUS, ORGID) values (2, 'C2', 'PURCHASE', 'WAPPR', 'ORG1')",
				"sql insert into CONTRACTLINE (CONTRACTLINEID, CONTRACTNUM, ORGID) values (3, 'C1', 'ORG1')",
				"sql insert into CONTRACTLINE (CONTRACTLINEID, CONTRACTNUM, ORGID) values (4, 'C2', 'ORG1')", "open contpurch",
				"row results_showlist where contractnum = 'C1'", "set contract_lines description Changed", "open contpurch",
				"row results_showlist where contractnum = 'C2'", "set contract_lines description Changed", "event contpurch SAVE",
				"query select contractnum from CONTRACTLINE where description = 'Changed'");
		assertTrue(out, out.contains("message system#readonly") && out.contains("row CONTRACTNUM=C2") && !out.contains("row CONTRACTNUM=C1"));
	}
}
