/*
 * Stand-in for the host's integration message: an XML document whose root holds the primary
 * records, each an element whose child elements are its attributes.
 */
package psdi.iface.mic;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StructureData
{
	private final Element root;
	private final List<Element> primaryObjects = new ArrayList<Element>();

	public StructureData(byte[] content) throws Exception
	{
		root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(content)).getDocumentElement();
	}

	/** Finds the primary records; the first is the current one. */
	public void breakData()
	{
		primaryObjects.clear();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				primaryObjects.add((Element) n);
			}
		}
	}

	public List<Element> getPrimaryObjectList()
	{
		return primaryObjects;
	}

	/** The value of an attribute of the current record, null when it has none. */
	public String getCurrentDataAsString(String attr)
	{
		return primaryObjects.isEmpty() ? null : values(primaryObjects.get(0)).get(attr.toUpperCase());
	}

	/** The attributes of a record by upper-case name. */
	public static Map<String, String> values(Element record)
	{
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Node n = record.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				values.put(((Element) n).getTagName().toUpperCase(), n.getTextContent().trim());
			}
		}
		return values;
	}
}
