/*
 * Converts between KML and a JSON graphics format. Import hands a DOM document to an XSL-based
 * transformer. Export reads each JSON graphic into a GraphicHandler, turns its coordinates into
 * KML "x,y x,y" text, and projects them to WGS84 through a geometry service call when the input
 * uses another spatial reference. It then writes one Style plus one Placemark per graphic under a
 * KML Document built with JDOM, pairing style ids and styleUrl references through a shared
 * counter. String and DOM helpers serialise and parse documents, and setLangCode should be called
 * before export if projection error parameters need bidi handling.
 */
package psdi.pluss.gis.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.DOMOutputter;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import psdi.pluss.app.plussgis.exception.ProjectOperationException;
import psdi.pluss.app.plussgis.helper.LinkUtil;
import psdi.pluss.util.BidiHelper;
import psdi.pluss.util.SpatialLogger;
import psdi.pluss.webclient.beans.interoper.KML2JSONXSLTransformer;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class KMLJSMDHandler {
    private static String KML_NAMESPACE = "http://www.opengis.net/kml/2.2";
    /**
     * Compared against the "type" strings of the JSON geometries; any other type gets a Style and
     * Placemark but no geometry element.
     */
    private static String POINT = "point";
    private static String POLYGON = "polygon";
    private static String POLYLINE = "polyline";
    /**
     * Well-known id of WGS84, the reference KML coordinates are written in; any other input
     * reference is projected to it.
     */
    private static long WGS84_WKID = 4326;
    private static String KML_NAME = "Maximo Spatial KML export";

    /**
     * Created on first use by formatNumber and reused afterwards by this instance.
     */
    private DecimalFormat decimalFormat;
    /**
     * Empty prefix, so every element built here sits in the KML default namespace.
     */
    private Namespace namespace = Namespace.getNamespace("", KML_NAMESPACE);
    /**
     * Optional; when set, projection error parameters are passed through BidiHelper.
     */
    private String langCode;

    /**
     * Any failure while initialising or running the transformer is logged and rethrown as the
     * failed_importing_map_file message.
     */
    public JSONObject convertKML2JSMD(Document xmlDoc) throws MXApplicationException {

        KML2JSONXSLTransformer t = new KML2JSONXSLTransformer();
        JSONObject js = null;

        try {
            t.initialize();
            js = t.convertKML2JSON(xmlDoc);
        } catch (Exception e) {
            SpatialLogger.getLogger().error("Error when importing KML file", e);
            throw new MXApplicationException("plussgis", "failed_importing_map_file",e);
        }

        return js;
    }

    /**
     * Converts the JSON graphics into a KML document, projecting the coordinates to WGS84 when needed.
     * 
     * @param o
     * @param spatialUrl
     * @param userInfo
     * @return
     */
    public Document convertJSMD2KML(JSONObject o, String spatialUrl, UserInfo userInfo) throws MXException, IOException {
        try {
            List<GraphicHandler> handlers = new ArrayList<GraphicHandler>();
            
            // Each entry needs a "geometry" holding "type" and "coords" plus a "symbol"; a missing
            // key ends in an exception that becomes the export failure message below.
            JSONArray aJS = (JSONArray) o.get("geometries");
            for (Iterator iter = aJS.iterator(); iter.hasNext();) {
                JSONObject oJS = (JSONObject) iter.next();
                JSONObject oGeometry = (JSONObject) oJS.get("geometry");
                String coordinates = getCoordinates(oGeometry);
                JSONObject symbol = (JSONObject) oJS.get("symbol");
                String geometryType = oGeometry.get("type").toString();
                handlers.add( new GraphicHandler(geometryType,coordinates,symbol));
            }
            
            Element el;
            
            // Builds kml > Document with a fixed name and open set to 1 so viewers show the folder
            // expanded.
            Element root = new Element("kml", namespace);
            
            Element docE = new Element("Document", namespace);
            root.addContent(docE);
            el = new Element("name", namespace);
            el.setText(KML_NAME);
            docE.addContent(el);
            el = new Element("open", namespace);
            el.setText("1");
            docE.addContent(el);
            
            
            // checking if the client has sent the coordinates in a different SR
            // than 4326
            int sr = Integer.parseInt((o.get("spatialReference").toString()));
            // spatialReference is read as a plain integer wkid; a value that does not parse as an
            // integer aborts the export.
            if (sr != WGS84_WKID) {
                //We need the handlers to give us the project coordinates
                projectGeometries(handlers, sr, spatialUrl, userInfo);
            }else{
                // Already WGS84, so the flat list is only reformatted into KML tuples, with ','
                // after each x and ' ' after each y: "10.5,20.25,11,21" becomes "10.5,20.25 11,21"
                // once the trailing space is trimmed.
                for(GraphicHandler h : handlers){
                    StringBuilder sb = new StringBuilder();
                    String sCoords = h.getCoordinates();
                    String[] cs = sCoords.split(",");
                    int count = 0;
                    for(String s : cs){
                        sb.append(formatNumber(Double.parseDouble(s)));
                        if(count % 2 == 0){
                            sb.append(",");
                        }else{
                            sb.append(" ");
                        }
                        count++;
                    }
                    h.setCoordinates(sb.toString().trim());
                    
                }
            }
            // Must run after the coordinates are final, because addPlacemarks copies them into the
            // coordinates elements as they stand.
            addPlacemarks(docE, handlers);
            org.jdom.Document doc = new org.jdom.Document(root);
            // The JDOM tree is converted to a W3C DOM Document for the caller.
            return new DOMOutputter().output(doc);
        }catch(MXApplicationException e2){
            // Rethrown unchanged so projection errors keep their own message and parameters
            // instead of the generic export failure below.
            throw e2;
        } catch (Exception e) {
            SpatialLogger.getLogger().error("Error when generating KML file", e);
            throw new MXApplicationException("plussgis", "redlining_operation_export_failed",e);
        }
    }

    /**
     * Emits, per handler, a Style with id plussN followed by a Placemark whose styleUrl is
     * #plussN. N advances only after a coordinates element has been attached to a geometry.
     */
    private void addPlacemarks(Element docE, List<GraphicHandler> handlers){
        Element el,pm,geomE;
        int count = 0;
        for(GraphicHandler h : handlers){
            el = getStyle(h.getSymbol(),h.getGeometryType(),count);
            docE.addContent(el);

            pm = new Element("Placemark",namespace);
            docE.addContent(pm);
            el = new Element("styleUrl",namespace);
            el.setText("#pluss"+count);
            pm.addContent(el);

            geomE = null;
            if(h.getGeometryType().equals(POINT)){
                geomE = new Element("Point",namespace);
                pm.addContent(geomE);
                
                //We need a little adjustment for text
                if(h.isText()){
                    // Text is a point whose Placemark name is the decoded symbol text; the
                    // ExtendedData with font and placement is added before the name.
                    el = new Element("name",namespace);
                    el.addContent(convertAnyHTMLEncoding((String)h.getSymbol().get("text")));
                    pm.addContent(getTextExtendedData(h));
                    pm.addContent(el);

                }
            }else if(h.getGeometryType().equals(POLYGON)){
                // Polygon coordinates go inside outerBoundaryIs/LinearRing; geomE is repointed to
                // the ring so the shared code below fills it. All rings from the JSON were already
                // flattened into this one list.
                geomE = new Element("Polygon",namespace);
                pm.addContent(geomE);
                el = new Element("outerBoundaryIs",namespace);
                geomE.addContent(el);
                geomE = new Element("LinearRing",namespace);
                el.addContent(geomE);

            }else if(h.getGeometryType().equals(POLYLINE)){
                geomE = new Element("LineString",namespace);
                pm.addContent(geomE);
            }

            el = new Element("coordinates",namespace);
            if(geomE != null){
                el.setText(h.getCoordinates());
                geomE.addContent(el);
                count ++;
            }
        }
    }
    
    /**
     * Standalone entry point that runs convertAnyHTMLEncoding on a fixed sample, prints the result
     * and writes its bytes in the platform default charset to a fixed file path.
     */
    public static void main(String[] args) {
        String i = new KMLJSMDHandler().convertAnyHTMLEncoding("1569.7149468619791 [(')&#19968;&#27083;&#12477;&#12481;&#8208; m]");
        System.out.println(i);
        File f = new File("c:\\f.xml");
        try {
            new FileOutputStream(f).write(i.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each reference number is cast to a single char, so it is taken as one UTF-16 code unit.
     */
    private String convertAnyHTMLEncoding(String string){
        // Decodes decimal character references and keeps the text around and between them:
        // "ab&#65;x&#66;cd" becomes "abAxBcd".
        if (string.indexOf("&#") > -1) {
            StringBuilder sb = new StringBuilder();
            sb.append(string.substring(0, string.indexOf("&#")));
            int end = string.indexOf("&#");
            //We will iterate over the String to convert the encoding
            Pattern pattern = Pattern.compile("&#(\\d*);");
            Matcher matcher = pattern.matcher(string);
            while (matcher.find()) {
                // Copies the plain text between the previous reference and this match; end starts
                // at the first "&#" because the text before it was already appended.
                sb.append(string, end, matcher.start());
                String val = matcher.group(1);
                int i = Integer.parseInt(val);
                sb.append((char)i);
                end = matcher.end();
            }
            // Keeps the tail after the ';' that ends the last reference.
            sb.append(string.substring(end));
            return sb.toString();
        }
        return string;
    }
    

    /**
     * Builds a Data element with a name attribute and a nested value, the KML form of one named
     * custom field.
     */
    private Element createExtendedData(String name,String value){
        Element re,el;
        re =  new Element("Data",namespace);
        re.setAttribute("name",name);
        el = new Element("value",namespace);
        el.addContent(value);
        re.addContent(el);
        return re;
    }
    
    /**
     * Packs the text symbol's font weight and size, alignment, angle, rotation flag and x/y
     * offsets into ExtendedData tagged SPATIAL_TEXT, so the label styling travels with the KML.
     * The symbol needs a "font" object and the angle, rotated, xoffset and yoffset keys; a missing
     * one ends in a NullPointerException when toString is called on it.
     */
    private Element getTextExtendedData(GraphicHandler h){
        Element root = new Element("ExtendedData",namespace);
        root.addContent(createExtendedData("type", "SPATIAL_TEXT"));
        JSONObject fontO = (JSONObject)h.getSymbol().get("font");
        String fontSize = String.valueOf(fontO.get("size"));
        String textAlign = (String)h.getSymbol().get("align");
        Double angle = getDouble("angle", h.getSymbol());
        Boolean rotated = (Boolean)h.getSymbol().get("rotated");
        Double xOffset = getDouble("xoffset", h.getSymbol());
        Double yOffset = getDouble("yoffset", h.getSymbol());
     
        root.addContent(createExtendedData("text_font_weight", (String) fontO.get("weight")));
        root.addContent(createExtendedData("text_font_size", fontSize));
        root.addContent(createExtendedData("text_align", textAlign));
        root.addContent(createExtendedData("text_angle", angle.toString()));
        root.addContent(createExtendedData("text_rotated", rotated.toString()));
        root.addContent(createExtendedData("text_xoffset", xOffset.toString()));
        root.addContent(createExtendedData("text_yoffset", yOffset.toString()));
        return root;
    }
    
    /**
     * The JSON parser yields Double for numbers with a fraction and Long for whole numbers; a Long
     * makes the cast throw ClassCastException and is converted instead, so 45 becomes 45.0. A
     * missing key returns null.
     */
    private Double getDouble(String s,JSONObject symbol){
        try{
            return (Double)symbol.get(s);
        }catch(Exception e){
           return Double.valueOf(((Long)symbol.get(s)).toString());
        }
        
    }
    
    /**
     * Serialises a DOM document to indented XML text without an XML declaration.
     */
    public String convertDocumentToString(Document doc)
            throws TransformerException {
        TransformerFactory tf = TransformerFactory.newInstance();
        try{
            // Not every TransformerFactory accepts indent-number; when it is rejected the output
            // keeps the factory's default indentation.
            tf.setAttribute("indent-number", new Integer(4));
        }catch(IllegalArgumentException e){
            SpatialLogger.getLogger().debug("indent-number param not found in XML parser");
        }
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, result);
        
        return writer.toString();
    }

    /**
     * Parses XML text into a namespace-aware DOM; setFeature throws ParserConfigurationException
     * if the parser does not know a feature name, before any parsing starts.
     */
    public Document convertStringToDocument(String xmlStr)
            throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // external entities and DTDs are not resolved
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder;
        builder = factory.newDocumentBuilder();
        return builder.parse(new InputSource(new StringReader(xmlStr)));
    }

    /**
     * Turns a decimal string into lowercase hex padded to at least two digits: "5" gives "05" and
     * "255" gives "ff".
     */
    private String decToHexString(String dec) {
        String hex = Integer.toHexString(Integer.parseInt(dec));
        if (hex.length() == 1) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * Formats with '.' as decimal separator, no grouping and at most 10 fraction digits whatever
     * the default locale: 12345.5 gives "12345.5" and 0.123456789012 gives "0.123456789".
     */
    private String formatNumber(double v) {
        if (decimalFormat == null) {
            decimalFormat = (DecimalFormat) DecimalFormat
                    .getInstance();
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            decimalFormat.setDecimalFormatSymbols(symbols);
            decimalFormat.setGroupingUsed(false);
            decimalFormat.setMaximumFractionDigits(10);
        }
        return decimalFormat.format(v);
    }

    /**
     * Flattens "coords" into one comma-separated list of numbers. A point's [10.5,20.25] becomes
     * "10.5,20.25" by dropping the brackets. For polylines and polygons coords is an array of
     * paths or rings, each an array of [x,y] arrays, so [[[1,2],[3,4]]] becomes "1,2,3,4". Other
     * types give an empty string.
     */
    private String getCoordinates(JSONObject geometry) {
        StringBuilder sb = new StringBuilder();
        String t = (String) geometry.get("type");
        JSONArray aCoords = (JSONArray) geometry.get("coords");
        if (t.equals(POINT)) {
            sb.append(aCoords.toString().substring(1,
                    aCoords.toString().length() - 1));
        } else if (t.equals(POLYLINE) || t.equals(POLYGON)) {
            for (Iterator iter = aCoords.iterator(); iter.hasNext();) {
                JSONArray aPT = (JSONArray) iter.next();
                for (Object d : aPT) {
                    sb.append(d.toString().substring(1,
                            d.toString().length() - 1));
                    sb.append(",");
                }
            }
            // Drops the last trailing comma; a line or polygon with no points leaves nothing to
            // delete and this throws.
            sb.delete(sb.length() - 1, sb.length());
        }
        // Removes any space the JSON array's toString puts after a comma, so the list splits
        // cleanly on ','.
        return sb.toString().replace(", ", ",");
    }

    /**
     * Builds Style plussN for one graphic. KML colors are aabbggrr hex, so both color forms below
     * are reordered into that layout.
     */
    private Element getStyle(JSONObject s, String type, int count) {
        Element re = new Element("Style", namespace);
        re.setAttribute("id", "pluss" + count);
        
        boolean isText = ((String)s.get("type")).equals("textsymbol") ? true : false;
        
        // We use the Color First
        Element colorE = new Element("color", namespace);
        // A string color is read as "#rrggbb" and given full alpha: "#ff8000" becomes "ff0080ff".
        if (s.get("color") instanceof String) {
            // we supposed all the elements come as they are allowed in google
            // maps (ff0000ff for example)
            String color = (String) s.get("color");
            // we need to switch the characters in the string
            colorE.addContent("ff" + color.substring(5) + color.substring(3, 5)
                    + color.substring(1, 3));
        } else {
            // An object color has r, g and b in 0-255 and a in 0-1; alpha is scaled and truncated,
            // so {r:255,g:0,b:0,a:0.5} gives 127 and then "7f0000ff".
            JSONObject color = (JSONObject) s.get("color");
            Double a = Double.parseDouble(color.get("a").toString()) * 255;
            colorE
                    .addContent(decToHexString(String.valueOf(a.intValue()))
                            + decToHexString(color.get("b").toString())
                            + decToHexString(color.get("g").toString())
                            + decToHexString(color.get("r").toString()));
        }
        if (type.equals(POINT)) {
            Element scaleE = new Element("scale", namespace);
            // Text points get scale 0.0 so no icon is drawn under the label; other points use
            // size/10, so size 8 gives 0.8.
            if(isText){
                scaleE.addContent( "0.0");
            }else{
                scaleE.addContent(Double.toString(Double.valueOf(s
                        .get("size").toString()) / 10));
            }
            Element colorMode = new Element("colorMode", namespace);
            colorMode.addContent("normal");

            Element iconStyle = new Element("IconStyle", namespace);
            iconStyle.addContent(colorE);
            iconStyle.addContent(colorMode);
            iconStyle.addContent(scaleE);
            re.addContent(iconStyle);
        } else if (type.equals(POLYLINE)) {
            // Lines get the symbol's width as given, plus the color.
            Element lineStyle = new Element("LineStyle", namespace);
            Element width = new Element("width", namespace);
            width.addContent(s.get("width").toString());
            lineStyle.addContent(width);
            lineStyle.addContent(colorE);
            re.addContent(lineStyle);
        } else if (type.equals(POLYGON)) {
            Element polyStyle = new Element("PolyStyle", namespace);
            polyStyle.addContent(colorE);
            Element colorMode = new Element("colorMode", namespace);
            colorMode.addContent("normal");
            polyStyle.addContent(colorMode);

            // The polygon outline is a separate LineStyle using the outline object's own color,
            // converted the same way as the fill.
            Element outlineE = new Element("LineStyle", namespace);
            JSONObject outline = (JSONObject) s.get("outline");
            JSONObject outlineColor = (JSONObject) outline.get("color");
            colorE = new Element("color", namespace);
            Double a = Double.parseDouble(outlineColor.get("a").toString()) * 255;

            colorE
                    .addContent(decToHexString(String.valueOf(a.intValue()))
                            + decToHexString(outlineColor.get("b").toString())
                            + decToHexString(outlineColor.get("g").toString())
                            + decToHexString(outlineColor.get("r").toString()));

            outlineE.addContent(colorE);

            Element f = new Element("outline", namespace);
            // The outline flag is 1 only when the outline has a width, which is copied as a
            // decimal such as 2.0.
            if (outline.containsKey("width")) {
                f.setText("1");
                Element width = new Element("width", namespace);
                width.setText(Double.valueOf(outline.get("width").toString())
                        .toString());
                outlineE.addContent(width);
            } else {
                f.setText("0");
            }

            polyStyle.addContent(f);
            f = new Element("fill", namespace);
            JSONObject color = (JSONObject) s.get("color");
            // Fill is off when there is no fill colour or its alpha is 0.
            if (color == null || Double.parseDouble(color.get("a").toString()) == 0) {
                f.setText("0");
            } else {
                f.setText("1");
            }
            polyStyle.addContent(f);

            // We add the styles
            re.addContent(outlineE);
            re.addContent(polyStyle);
        }

        return re;
    }

    /**
     * Projects the coordinates of all the handlers to WGS84 in a single request and stores them back in each handler
     * as "x,y x,y" pairs, since KML separates points with spaces.
     * 
     * @param handlers
     * @param spatialReference
     * @param spatialUrl
     * @param userInfo
     * @throws MXApplicationException 
     */
    private void projectGeometries(List<GraphicHandler> handlers, int spatialReference, String spatialUrl, UserInfo userInfo) throws MXApplicationException {
        try{
            StringBuilder coordBuilder = new StringBuilder();
            
            
            // Joins every handler's flat list with commas so one projection request covers all
            // points of all graphics.
            for (GraphicHandler handler : handlers) {     
               coordBuilder.append(handler.getCoordinates());
               coordBuilder.append(",");
           }
               
            int count;
            // No graphics means nothing to project; the handlers stay as they are.
            if(coordBuilder.length() == 0){
                return;
            }
            String arcgisformatGeom = coordBuilder.substring(0, coordBuilder.length() - 1);
            // Sends the source and WGS84 wkids; the returned "geometries" array is read below as
            // one point object with x and y per input pair.
            JSONArray geoJsonArray = (JSONArray) LinkUtil.projectPointGeometries(spatialReference, (int)WGS84_WKID, arcgisformatGeom,spatialUrl,userInfo)
                    .get("geometries");
                  
            //Now we need to iterate through the projected points in order to set them in the handlers
            JSONObject point = null;
            int geomCount = 0;
            int handlerLength;

            // Each handler takes cs.length/2 points from the shared geomCount cursor, so handlers
            // are read back in the same order their coordinates were joined above.
            for (GraphicHandler handler : handlers) {      
                StringBuilder sb = new StringBuilder();
                String sCoords = handler.getCoordinates();
                String[] cs = sCoords.split(",");
                handlerLength = cs.length / 2;
                
                for (count = 0; count < handlerLength; count++) {
                    point = (JSONObject) geoJsonArray.get(geomCount++);
                    sb.append(formatNumber(Double.parseDouble(point
                        .get("x").toString())));
                    sb.append(",");
                    sb.append(formatNumber(Double.parseDouble(point
                        .get("y").toString())));
                    sb.append(" ");
                }
                
                handler.setCoordinates(sb.toString().trim());
            }

        }catch(ProjectOperationException pe){
            // Projection failures are logged and rethrown with the source and target wkids as
            // message parameters, bidi-adjusted when a language code is set.
            SpatialLogger.getLogger().error(
                    "Failed to project coords during JSMD 2 KML Export", pe);
            String[] params = new String[] {Integer.toString(spatialReference), Long.toString(WGS84_WKID)};
            if (langCode != null) {
                params = BidiHelper.bidiHandler(langCode, params);
            }
            throw new ProjectOperationException(params, pe);
        }catch (MXApplicationException e) {
            // Other application exceptions pass through unchanged; anything else is reported like
            // a projection failure below.
            throw e;
        } catch (Exception e) {
            SpatialLogger.getLogger().error("Failed to project coords during JSMD 2 KML Export", e);
            String[] params = new String[] {Integer.toString(spatialReference), Long.toString(WGS84_WKID)};
            if (langCode != null) {
                params = BidiHelper.bidiHandler(langCode, params);
            }
            throw new ProjectOperationException(params, e);
        }
    }

    /**
     * Set before convertJSMD2KML so projection error parameters get bidi handling for the user's
     * language.
     */
    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }
}
