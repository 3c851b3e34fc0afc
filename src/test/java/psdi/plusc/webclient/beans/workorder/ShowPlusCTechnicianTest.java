/*
 * Checks through a console session that the technician lookup on a tool actual lists only labor of
 * the work order's organization, and that the chosen labor is saved to TOOLTRANS.
 */
package psdi.plusc.webclient.beans.workorder;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import console.Script;

/** The technician lookup of the tool actuals, through the console's session. */
public class ShowPlusCTechnicianTest
{
	@Test
	public void pickedLaborOfTheOrganizationBecomesTheTechnician()
	{
		// Two labor rows in different organizations, ORG1 and ORG2, show the lookup's filter; the
		// tool transaction belongs to WO1 in ORG1.
		String out = new Script().run("sql insert into WORKORDER (WORKORDERID, WONUM, SITEID, ORGID) values (1, 'WO1', 'SITE1', 'ORG1')",
				"sql insert into TOOLTRANS (TOOLTRANSID, WONUM, ITEMNUM, SITEID, ORGID) values (2, 'WO1', 'DRILL', 'SITE1', 'ORG1')", "sql insert into LABOR (LABORID, LABORCODE, ORGID) values (3, 'JONES', 'ORG1')",
				"sql insert into LABOR (LABORID, LABORCODE, ORGID) values (4, 'SMITH', 'ORG2')", "open woactuals", "row results_showlist 0",
				"event actuals_actools_plusctechnician lookup", "show plusctechnician laborcode", "row plusctechnician 0", "event plusctechnician selectrecord",
				"event woactuals SAVE", "query select plusctechnician from TOOLTRANS");
		// The lookup lists the ORG1 labor code, and the ORG2 code appears nowhere in the output.
		assertTrue(out, out.contains("row 0 laborcode=JONES") && !out.contains("laborcode=SMITH"));
		// Selecting the record closes the lookup dialog, and after SAVE the chosen code is stored
		// in PLUSCTECHNICIAN.
		assertTrue(out, out.contains("dialog closed plusctechnician") && out.contains("row PLUSCTECHNICIAN=JONES"));
	}
}
