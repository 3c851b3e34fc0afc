/* Stand-in for the host's multipart form reader: the file attached to the request, refused past the size limit. */
package psdi.webclient.system.controller;

import java.io.ByteArrayOutputStream;

import javax.servlet.http.HttpServletRequest;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class MPFormData
{
	private final UploadFile file;

	public MPFormData(HttpServletRequest request, int maxFileSize) throws MXException
	{
		file = (UploadFile) request.getAttribute(UploadFile.class.getName());
		if (file.getFileOutputStream().size() > maxFileSize)
		{
			throw new MXApplicationException("system", "maxfilesize", new Object[] { String.valueOf(maxFileSize) });
		}
	}

	/** Whether a file is attached to the request. */
	public static boolean isRequestMultipart(HttpServletRequest request)
	{
		return request.getAttribute(UploadFile.class.getName()) != null;
	}

	public String getFileName()
	{
		return file.getFileName();
	}

	public ByteArrayOutputStream getFileOutputStream()
	{
		return file.getFileOutputStream();
	}
}
