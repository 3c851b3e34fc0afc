/* Stand-in for the host's attached documents service: the folder of each document type. */
package psdi.app.doclink;

import java.io.File;

import psdi.security.UserInfo;
import psdi.server.MXServer;

public class DoclinkService implements DoclinkServiceRemote
{
	/** The folder of the document type under the setting mxe.doclink.doctypes.defpath; null without either. */
	public String getDefaultFilePath(String doctype, UserInfo userInfo)
	{
		String root = MXServer.getMXServer().getProperty("mxe.doclink.doctypes.defpath");
		if (root == null || root.isEmpty() || doctype == null || doctype.isEmpty())
		{
			return null;
		}
		return root + File.separator + doctype;
	}
}
