/* Stand-in for the host's uploaded file: its name and bytes, as the console's upload command attaches it. */
package psdi.webclient.system.controller;

import java.io.ByteArrayOutputStream;

public class UploadFile
{
	private final String fileName;
	private final ByteArrayOutputStream content;

	public UploadFile(String fileName, byte[] bytes)
	{
		this.fileName = fileName;
		this.content = new ByteArrayOutputStream();
		this.content.write(bytes, 0, bytes.length);
	}

	public String getFileName()
	{
		return fileName;
	}

	public ByteArrayOutputStream getFileOutputStream()
	{
		return content;
	}
}
