/* Stand-in for the host's inbound interface of an external system (MAXEXTIFACEIN): loads files into its object. */
package psdi.iface.app.extsystem;

import java.io.InputStream;
import java.rmi.RemoteException;

import psdi.iface.load.FileLoaderImpl;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class MaxExtIfaceIn extends Mbo implements MaxExtIfaceInRemote
{
	public MaxExtIfaceIn(MboSet ms)
	{
		super(ms);
	}

	public FileLoaderImpl importData(InputStream in, String fileType, String delimiter, boolean preview, MboRemote importOptions,
			boolean fileExtract, String fileName, String textQualifier) throws MXException, RemoteException
	{
		FileLoaderImpl loader = new FileLoaderImpl(this);
		loader.load(in, fileType, delimiter, preview, importOptions, fileExtract, fileName, textQualifier);
		return loader;
	}
}
