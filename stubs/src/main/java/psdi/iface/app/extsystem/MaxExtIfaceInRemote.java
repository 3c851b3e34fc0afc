/* Stand-in for the host's inbound interface of an external system. */
package psdi.iface.app.extsystem;

import java.io.InputStream;
import java.rmi.RemoteException;

import psdi.iface.load.FileLoaderImpl;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface MaxExtIfaceInRemote extends MboRemote
{
	public FileLoaderImpl importData(InputStream in, String fileType, String delimiter, boolean preview, MboRemote importOptions,
			boolean fileExtract, String fileName, String textQualifier) throws MXException, RemoteException;
}
