package psdi.pluss.webclient.beans.interoper;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import psdi.pluss.app.plussgis.helper.JSONStream;

public class KML2JSONXSLTransformer {

	/**
	 * Each instance has its own transformers, as a Transformer is not thread-safe, so two
	 * conversions at the same time do not share them.
	 */
	private boolean initialized = false;

	private Transformer jsmdTransformer;
	private Transformer stringTransformer;
	

	/**
	 * Builds the transformers only on the first call. If building fails, the exception is thrown
	 * before the flag is set, so the instance stays uninitialized. The stylesheet and its imports are
	 * loaded from the classpath next to these classes.
	 */
	public void initialize() throws TransformerConfigurationException {
		if (!isInitialized()) {
			StreamSource xsl = new StreamSource(getClass().getResourceAsStream("./kml2jsmd.xsl"));

			TransformerFactory tf = TransformerFactory.newInstance();
			tf.setURIResolver(new LocalFileResolver());
			
			// Identity transformer with no stylesheet. It only serializes a DOM to text, without
			// an XML declaration.
			stringTransformer = tf.newTransformer();
			stringTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			stringTransformer.setErrorListener(new XSLConverterErrorListener());
			
			
			jsmdTransformer = tf.newTransformer(xsl);
			jsmdTransformer.setErrorListener(new XSLConverterErrorListener());
		}

		initialized = true;
	}

	/**
	 * @throws IllegalStateException if not initialized
	 */
	@SuppressWarnings("unchecked")
	public JSONObject convertKML2JSON(Document doc) throws IOException, IllegalStateException, TransformerException {
		
		if (!isInitialized())
			throw new IllegalStateException("Transformer not initialized");
		
		// The order matters. Namespaces must be stripped before the stylesheet runs, and
		// coordinates are fixed only after its output is parsed as JSON.
		return convertToJSMD(applyXSLT(convertToStrRemovingNamespace(doc)));
	}


	/**
	 * Changes the passed document by removing the namespace attributes from its root. The prefix
	 * is removed from the whole serialized text, for example "kml:Placemark" becomes "Placemark".
	 */
	private String convertToStrRemovingNamespace(Document doc) throws TransformerException {
		
		Element rootEle = doc.getDocumentElement();
		rootEle.removeAttribute("xmlns");   // removing the default namespace to make string representation clean
		String rootNamespace = rootEle.getPrefix();
		String strKML;
		
		if (null != rootNamespace) {
			rootEle.removeAttribute("xmlns:" + rootNamespace);
			strKML = convertDocumentToString(doc).replaceAll(rootNamespace + ":", "");
		} else {
			strKML =  convertDocumentToString(doc);
		}
		
		// Non-greedy, so each xmlns="..." declaration is removed on its own instead of everything
		// up to the last quote.
		strKML = strKML.replaceAll("xmlns=\".*?\"", ""); // remaining default namespace declarations must be removed explicitly
		return strKML;
	}


	@SuppressWarnings("unchecked")
	private JSONObject convertToJSMD(String transformedJSmd) throws IOException {
		
		JSONObject obj = JSONObject.parse(JSONStream.clean4Json4J(transformedJSmd));
		
		JSONArray geometries = (JSONArray) obj.get("geometries");
		
		for (int i = 0; i < geometries.size(); i++) {
			
			JSONObject geometry = (JSONObject) geometries.get(i);
			JSONObject realGeometry = (JSONObject) geometry.get("geometry");			
				
			Object type = realGeometry.get("type");
			
			if (!"point".equals(type) && !"textpoint".equals(type)) {
					
					//Fix the position information
					String coordInfo = (String) realGeometry.remove("coordToBeTreated");
					JSONArray coordPointConverted = JSONArray.parse(toJsonCoords(coordInfo));
					realGeometry.put("coords", coordPointConverted);
			}
		}

		return obj;
	}
	
	/**
	 * Matches "x,y" with an optional ",z". The third value is captured but never written out.
	 */
	private Pattern coordPattern = Pattern.compile("(-?\\+?\\d+\\.*\\d*)\\s*,\\s*(-?\\+?\\d+\\.*\\d*)(\\s*,\\s*(-?\\+?\\d+\\.*\\d*))?");

	private String toJsonCoords(String coordInfo) {

		//-45.2666055,-23.4974814 -45.2673164,-23.498649 -45.2670212,-23.499218 -45.2663105,-23.4980511 -45.2666055,-23.4974814
		Matcher m = coordPattern.matcher(coordInfo);
		
		StringBuilder coordsJson = new StringBuilder();
        // Example: "-45.26,-23.49 -45.27,-23.50" becomes "[[[-45.26,-23.49],[-45.27,-23.50]]]".
        coordsJson.append("[[[");

		while (m.find()) {
			coordsJson.append(m.group(1));
          	coordsJson.append(",");
          	coordsJson.append(m.group(2));
          	coordsJson.append("],[");
        }

        // Drops the trailing ",[" after the last pair. Then "]]" closes the ring and the outer
        // array.
        coordsJson.setLength(coordsJson.length() - 2);
        coordsJson.append("]]");
        
        return coordsJson.toString();
		
	}

	private String applyXSLT(String kmlStr) throws TransformerException {
		
		StreamSource in = new StreamSource(new StringReader(kmlStr));
		StringWriter out = new StringWriter();
		
		// Call the transform() method with the source and result
		// objects
		jsmdTransformer.transform(in, new StreamResult(out));
		return out.getBuffer().toString();
	}

	public boolean isInitialized() {
		return initialized;
	}

	private String convertDocumentToString(Document doc) throws TransformerException {
		
		StringWriter writer = new StringWriter();
		StreamResult strResult = new StreamResult(writer);
	    DOMSource domSource = new DOMSource(doc);
	    stringTransformer.transform(domSource, strResult);
	    
	    return writer.toString();
	}
}
