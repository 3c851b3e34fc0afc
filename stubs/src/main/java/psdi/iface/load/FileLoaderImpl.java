/*
 * Stand-in for the host's file loader of an inbound interface: reads a delimited file (a header of
 * attribute names, then one record a line) or an XML file into the interface's object
 * (MAXEXTIFACEIN.INTOBJECTNAME). A preview only checks each record: its errors become warnings of
 * the import options, and with an extract the failing records are written to a file. A real load
 * stores the records and stops at the first error.
 */
package psdi.iface.load;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import psdi.iface.mic.StructureData;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class FileLoaderImpl
{
	private final MboRemote iface;
	private final List<String> records = new ArrayList<String>();
	private String extractOutputFile;

	public FileLoaderImpl(MboRemote iface)
	{
		this.iface = iface;
	}

	public String getExtractOutputFile()
	{
		return extractOutputFile;
	}

	public void load(InputStream in, String fileType, String delimiter, boolean preview, MboRemote importOptions, boolean fileExtract,
			String fileName, String textQualifier) throws MXException, RemoteException
	{
		List<Map<String, String>> rows;
		try
		{
			rows = "XML".equalsIgnoreCase(fileType) ? xmlRows(in.readAllBytes()) : flatRows(in, delimiter.isEmpty() ? "," : delimiter, textQualifier);
		}
		catch (MXException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new MXApplicationException("iface", "invalidfile", new Object[] { fileName }, e);
		}
		MboSetRemote target = MXServer.getMXServer().getMboSet(iface.getString("intobjectname"), iface.getUserInfo());
		List<String> failed = new ArrayList<String>();
		for (int i = 0; i < rows.size(); i++)
		{
			MboRemote row = target.add();
			try
			{
				for (Map.Entry<String, String> value : rows.get(i).entrySet())
				{
					if (target.getMboSetInfo().getAttribute(value.getKey()) == null)
					{
						throw new MXApplicationException("iface", "noattribute", new Object[] { target.getName(), value.getKey() });
					}
					row.setValue(value.getKey(), value.getValue(), MboConstants.NOACCESSCHECK);
				}
				row.validate();
			}
			catch (MXException e)
			{
				if (!preview)
				{
					throw e;
				}
				importOptions.getThisMboSet().addWarning(new MXApplicationException("iface", "recorderror", new Object[] { String.valueOf(i + 1), e.getMessage() }));
				failed.add(records.get(i + 1));
			}
		}
		if (!preview)
		{
			target.save();
		}
		else if (fileExtract && !failed.isEmpty())
		{
			extract(fileType, fileName, failed);
		}
	}

	/** Writes the header and the failing records where the host's download area serves them. */
	private void extract(String fileType, String fileName, List<String> failed) throws MXException, RemoteException
	{
		String base = MXServer.getMXServer().getProperty("mxe.int.globaldir");
		File dir = new File(base == null ? System.getProperty("java.io.tmpdir") : base,
				"errorextract/" + iface.getString("extsysname") + "/" + fileType.toLowerCase() + "files");
		failed.add(0, records.get(0));
		try
		{
			dir.mkdirs();
			Files.write(new File(dir, fileName).toPath(), failed, StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new MXSystemException("iface", "extractfile", e);
		}
		extractOutputFile = fileName;
	}

	private List<Map<String, String>> flatRows(InputStream in, String delimiter, String qualifier) throws IOException, MXException
	{
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		List<String> header = null;
		for (String line = reader.readLine(); line != null; line = reader.readLine())
		{
			if (line.trim().isEmpty())
			{
				continue;
			}
			records.add(line);
			List<String> fields = split(line, delimiter, qualifier);
			if (header == null)
			{
				header = fields;
				continue;
			}
			if (fields.size() != header.size())
			{
				throw new MXApplicationException("iface", "fieldcount", new Object[] { String.valueOf(records.size()) });
			}
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 0; i < header.size(); i++)
			{
				row.put(header.get(i).trim().toUpperCase(), fields.get(i));
			}
			rows.add(row);
		}
		return rows;
	}

	/** The fields of a line; a delimiter between text qualifiers belongs to the field. */
	private static List<String> split(String line, String delimiter, String qualifier)
	{
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++)
		{
			if (!qualifier.isEmpty() && line.startsWith(qualifier, i))
			{
				quoted = !quoted;
				i += qualifier.length() - 1;
			}
			else if (!quoted && line.startsWith(delimiter, i))
			{
				fields.add(field.toString());
				field.setLength(0);
				i += delimiter.length() - 1;
			}
			else
			{
				field.append(line.charAt(i));
			}
		}
		fields.add(field.toString());
		return fields;
	}

	private List<Map<String, String>> xmlRows(byte[] content) throws Exception
	{
		StructureData data = new StructureData(content);
		data.breakData();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		records.add("");
		for (Element record : data.getPrimaryObjectList())
		{
			rows.add(StructureData.values(record));
			records.add(record.getTextContent().trim());
		}
		return rows;
	}
}
