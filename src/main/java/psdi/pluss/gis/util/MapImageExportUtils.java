/*
 * Builds one raster image of a map from a JSON request: each map-service layer is fetched as an
 * image over HTTP for the request's extent and size, then painted in order onto a white canvas,
 * and client graphics (points, text, picture markers, polygons, polylines) are drawn on top.
 * generateImage is the entry point and sets the shared state: the extent, the map width and height
 * read by convertX and convertY, and the reference URL used to resolve marker URLs. The draw and
 * convert methods give meaningful results only after that state is set. All draw methods share one
 * Graphics2D, so the color and stroke each one sets carry over to the next.
 */
package psdi.pluss.gis.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import psdi.pluss.app.plussgis.helper.MapUtil;
import psdi.pluss.util.SpatialLogger;

/**
 * Exports map service layers and graphics and returns the result as a single image.
 */
public class MapImageExportUtils {

	/**
	 * Codes for the geometry "type" strings; stringGeometryType maps the strings to them and
	 * generateImage switches on them.
	 */
	static final int POINT = 0;
	static final int POLYGON = 1;
	static final int POLYLINE = 2;
	
	/**
	 * Base that drawPicture uses to resolve marker URLs that start with a slash or have no scheme.
	 */
	private String referenceURL;
	/**
	 * Map size in pixels, set by generateImage; convertX and convertY scale coordinates against
	 * it, before any output scale set on the graphics.
	 */
	private double mapImageHeight;
	private double mapImageWidth;
	/**
	 * Bounds of the requested view; (xmin, ymax) maps to the top-left pixel.
	 */
	private Extent extent;
	
	/**
	 * The constructor takes xmax, xmin, ymax, ymin in that order and unboxes them, so a null bound
	 * throws NullPointerException.
	 */
	private class Extent {
		double xmin, xmax, ymin, ymax;
		public Extent(Double xmax, Double xmin, Double ymax, Double ymin) {
			this.xmax = xmax;
			this.xmin = xmin;
			this.ymax = ymax;
			this.ymin = ymin;
		}
	}
	/**
	 * An unknown type string gives null here, and unboxing it in generateImage throws, which ends
	 * the geometry loop.
	 */
	private Map<String,Integer> stringGeometryType = new HashMap<String,Integer>();
	
	public MapImageExportUtils() {
		stringGeometryType.put("point", POINT);
		stringGeometryType.put("polygon", POLYGON);
		stringGeometryType.put("polyline", POLYLINE);		
	}
	
    /**
     * Reads a number as int whether JSON holds it as Long or Double, truncating 3.9 to 3. A
     * missing key makes getForcedDouble throw NullPointerException, which is logged and turned
     * into 0, so callers treat 0 as "not given".
     */
    private int getInt(JSONObject jObject, String key) {
		try {
			return getForcedDouble(jObject,key).intValue();
		} catch (NullPointerException e){
			SpatialLogger.getLogger().error("can't convert "+key+":"+jObject.get(key) + " into an integer value.");
		}
		return 0;
	}
	
	/**
	 * Throws ClassCastException when the value is a Long and NullPointerException when it is
	 * missing; getForcedDouble relies on this to try the Long path.
	 */
	private double getDouble(JSONObject jObject, String key) {
		return (Double)jObject.get(key);
	}

	/**
	 * Unboxes a Long widened to double; a Double value throws ClassCastException, which
	 * generateImage uses to switch to getDouble for opacity.
	 */
	private double getLong(JSONObject jObject, String key) {
		return (Long)jObject.get(key);
	}
	
	/**
	 * The generate Image method traverses a JSONObject, and turns the components into Java2D images individually, then
	 * combines them into a compound (single) graphic to export back to the user.
	 * 
	 * @param jObject a mapping object that creates the outermost image, outputWidth & outputHeight are optional fields.
	 * The mapping object provides two components, layers and geometries. Each layer is a JSONObject with
	 * "url", "layers", "layerDefs", "format" and "opacity".
	 * @return a Java2D image of the requested parameters to generate.
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public BufferedImage generateImage(JSONObject jObject) throws MalformedURLException, IOException {

		BufferedImage image = null;
		int width = getInt(jObject,"width"),
		height = getInt(jObject,"height");
		// These fields and the extent must be set before any drawing, since every coordinate
		// conversion below reads them.
		mapImageHeight = height; mapImageWidth = width;
		referenceURL = (String)jObject.get("referenceURL");
		JSONObject jExtent = (JSONObject)jObject.get("extent");
		// Each bound must arrive as a decimal JSON number; an integer-valued bound is a Long, and
		// the cast throws out of generateImage.
		extent = new Extent( (Double) jExtent.get("xmax"), (Double) jExtent.get("xmin"), (Double) jExtent.get("ymax"), (Double) jExtent.get("ymin") );
		
		JSONArray layers = (JSONArray)jObject.get("layers");
		String layerDefs = "";
		String layerDefsEncoded = "";
		Graphics2D imageGraphics = null;
		double outputWidth = 0;
		double outputHeight = 0;
		double widthRatio = 1;
		double heightRatio = 1;
		try {
			try {
				
				//load it into Java's drawing canvas
				if (jObject.get("outputWidth") != null && jObject.get("outputHeight") != null) {
					outputWidth = getForcedDouble(jObject, "outputWidth");
					outputHeight = getForcedDouble(jObject, "outputHeight");
					
					widthRatio = outputWidth / ((double)width);
					heightRatio = outputHeight / ((double)height);
					
					heightRatio = heightRatio > widthRatio ? heightRatio : widthRatio;
					
					image = new BufferedImage((int)(width * heightRatio), (int)(height * heightRatio),
							BufferedImage.TYPE_INT_RGB);
					imageGraphics = image.createGraphics();
					// Scaling the graphics lets everything drawn below keep using map pixel
					// coordinates.
					imageGraphics.scale(heightRatio,heightRatio);
				}
				else {
					image = new BufferedImage(width, height,
							BufferedImage.TYPE_INT_RGB);
					imageGraphics = image.createGraphics();
				}
			} catch (Exception e) {
				e.printStackTrace();
					image = new BufferedImage(width, height,
							BufferedImage.TYPE_INT_RGB);
					imageGraphics = image.createGraphics();
			}
			imageGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			imageGraphics.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
			imageGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			imageGraphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

			// TYPE_INT_RGB has no alpha, so the canvas is painted white first and transparent
			// layer images blend over white.
			imageGraphics.setColor(Color.WHITE);
			imageGraphics.fillRect(0, 0, image.getWidth()*10, image.getHeight()*10);
			 
			//one object at a time, import the images into the canvas
			for (int i = 0; i < layers.size(); i++) {
				JSONObject layerObject = (JSONObject)layers.get(i);
				
				try {
					// A missing layerDefs makes encode throw, which leaves the parameter empty.
					layerDefs = (String) layerObject.get("layerDefs");
					layerDefsEncoded = URLEncoder.encode(layerDefs, "UTF-8");
				} catch (Exception e) {
					//Null object is acceptable if there is no layerDefs passed.
					layerDefsEncoded = "";
				}
				
				String exportString = "/export";
				String layerURI = (String)layerObject.get("url");
				// Image services without sublayers are asked through /exportImage instead of
				// /export.
				if (layerObject.get("layers") == null && layerURI != null && layerURI.indexOf("/ImageServer") != -1) {
					exportString = "/exportImage";
				}
				
				// The size sent is the unscaled map size, so the scale on the graphics stretches
				// each returned image to the output size. format stays the last parameter, which
				// the GIF retry below depends on.
				StringBuilder sb = new StringBuilder();
				sb.append(layerURI).append(exportString).append("?f=image&bbox=")
				  .append(extent.xmin).append(",")
				  .append(extent.ymin).append(",")
				  .append(extent.xmax).append(",")
				  .append(extent.ymax).append("&size=")
				  .append(width).append(",")
				  .append(height).append("&transparent=true&layers=")
				  .append(layerObject.get("layers")).append("&layerDefs=")
				  .append(layerDefsEncoded).append("&format=")
				  .append(layerObject.get("format"));
				
				if (SpatialLogger.getLogger().isDebugEnabled()) {
					SpatialLogger.getLogger().debug(sb.toString());
				}
				// Whole numbers such as 0 or 1 arrive as Long and fractions as Double; the
				// ClassCastException picks the Double path.
				float opacity = 1;
				try {
					opacity = (float)getLong(layerObject,"opacity");
				} catch (ClassCastException e){
					opacity = (float)getDouble(layerObject,"opacity");
				}
				
				try {
					BufferedImage img = ImageIO.read(MapUtil
							.getURLInstance(sb.toString()));
					
					img.flush();
					// Only partly transparent layers are pre-blended; opacity 1 draws the image as
					// returned.
					if (opacity < 1) {
						img = applyOpacity(img, opacity);
					}
					imageGraphics.drawImage(img, null, 0, 0);
				}catch (IllegalArgumentException e) {
					if (e.getMessage().equals("LUT has improper length!")) {
						//This error occurs when png export is malfunctioning. Trying with GIF.
						int formatIndex = sb.toString().indexOf("format=");
						StringBuilder gifExportCheckURL = new StringBuilder(sb.substring(0,formatIndex + "format=".length())).append("gif");
						if (SpatialLogger.getLogger().isDebugEnabled()) {
							SpatialLogger.getLogger().debug("PNG export issue trying with gif format.");
							SpatialLogger.getLogger().debug(gifExportCheckURL.toString());
						}
						 
						try {
							BufferedImage img = ImageIO.read(MapUtil
									.getURLInstance(gifExportCheckURL.toString()));
							if (opacity < 1) {
								img = applyOpacity(img, opacity);
							}
							imageGraphics.drawImage(img, null, 0, 0);
						} catch (IOException e2) {
							SpatialLogger.getLogger().error(
									new StringBuilder("Failed to import mapservice URL image ").append(gifExportCheckURL).toString(), e);
						}
					}
				}catch (Exception e) {
					SpatialLogger.getLogger().error(
							new StringBuilder("Failed to import mapservice URL image ").append(sb.toString()).toString(), e);
				}
			}
				
			
			JSONArray geometries = (JSONArray)jObject.get("geometries");
			
			// One try covers all geometries, so an exception in one (unknown type, missing field)
			// is logged and every geometry after it is skipped.
			try {
				int geometryIndex = 0;
				for (int i = 0; i < geometries.size(); i++) {
					JSONObject graphicObject = (JSONObject)geometries.get(i);
					JSONObject geomJSON = (JSONObject)graphicObject.get("geometry");
					JSONObject symbolJSON = (JSONObject)graphicObject.get("symbol");
					
					geometryIndex = stringGeometryType.get(geomJSON.get("type").toString());
					switch (geometryIndex) {
					case POINT:
						drawPoint(imageGraphics, geomJSON, symbolJSON);
						break;
					case POLYGON:
						drawPolygon(imageGraphics, geomJSON, symbolJSON);
						break;
					case POLYLINE:
						drawPolylines(imageGraphics, geomJSON, symbolJSON);
						break;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				SpatialLogger.getLogger().error(e);
			}
		}
		finally {
			// Releases the canvas graphics on every path; the image itself is still returned.
			imageGraphics.dispose();
		}	
		return image;
	}
	
	/**
	 * Text and picture symbols go to their own methods; the other styles are drawn centered on the
	 * point, with a missing or zero size becoming 5.
	 */
	private void drawPoint(Graphics2D imageGraphics, JSONObject geomJSON, JSONObject symbolJSON) {		
		int size = getInt(symbolJSON, "size");
		if (size == 0) size = 5;
		int x = convertX((Double.valueOf(((JSONArray)geomJSON.get("coords")).get(0).toString())));
		int y = convertY((Double.valueOf(((JSONArray)geomJSON.get("coords")).get(1).toString())));

		if ("textsymbol".equals(symbolJSON.get("type"))) {
			drawText(imageGraphics, geomJSON, symbolJSON);
		}else if ("picturemarkersymbol".equals(symbolJSON.get("type"))) {
			drawPicture(imageGraphics, geomJSON, symbolJSON);
		}
		else {
			String style = (String) symbolJSON.get("style");
			JSONObject colorObj = (JSONObject) symbolJSON.get("color");
			if ("circle".equals(style)) {
				// Shifting by half the size centers the shape: size 10 at (100, 50) gives a box
				// from (95, 45).
				x = x - (size / 2);
				y = y - (size / 2);
				// Fill at 30% alpha, then an opaque outline in the same color.
				imageGraphics.setColor(getColorWithTransparency(colorObj));
				imageGraphics.fillOval(x,y,size,size);
				imageGraphics.setColor(getColorNoTransparency(colorObj));
				imageGraphics.drawOval(x,y,size,size);
			}
			else if ("square".equals(style)) {
				x = x - (size / 2);
				y = y - (size / 2);
				imageGraphics.setColor(getColorWithTransparency(colorObj));
				imageGraphics.fillRect(x,y,size,size);
			}
			else if ("cross".equals(style)) {

				// The cross ignores size and color: fixed 3-pixel black arms with a 1.5 stroke,
				// and that stroke stays set on the shared graphics for later shapes.
				imageGraphics.setColor(new Color(0, 0, 0));
				int plusSize = 3;
				imageGraphics.setBackground(new Color(0, 0, 0));
				imageGraphics.setStroke(new BasicStroke(1.5f));
				imageGraphics.drawLine(x - plusSize, y, x + plusSize, y);
				imageGraphics.drawLine(x, y + plusSize, x, y - plusSize);
			}
			else {
				SpatialLogger.getLogger().error("Can't find the symbol type "+style);
			}
		}
	}
	
	/**
	 * Components become 0..1 floats because Color's float constructor takes that range; alpha is
	 * fixed at 0.3, and a missing component counts as 0.
	 */
	private Color getColorWithTransparency(JSONObject color) {		
		float r = convertColor(getInt(color,"r")), g = convertColor(getInt(color,"g")), b = convertColor(getInt(color, "b"));
		return new Color(r, g, b, 0.3f);
	}
	
	/**
	 * Integer components must lie in 0..255, or Color throws IllegalArgumentException.
	 */
	private Color getColorNoTransparency(JSONObject color) {		
		int r = getInt(color,"r"), g = getInt(color,"g"), b = getInt(color, "b");
		return new Color(r, g, b);
	}
	
	/**
	 * Keyed by resolved URL and never cleared, so a marker fetched once is reused for every later
	 * graphic with the same URL on this instance.
	 */
	private Map<String,BufferedImage> imageCache = new HashMap<String,BufferedImage>();
	
	private void drawPicture(Graphics2D imageGraphics, JSONObject geomJSON, JSONObject symbolJSON) {
		String picURL = (String)symbolJSON.get("url");
		try {
			if (picURL.startsWith("/")) {
				String serviceURL = getReferenceURL();
				// keep only scheme and host of the reference URL
				int slashIndex = serviceURL.indexOf('/', serviceURL.indexOf("://") + "://".length());
				if (slashIndex == -1) {
					slashIndex = serviceURL.length();
				}
				serviceURL = serviceURL.substring(0,slashIndex) + picURL;
				picURL = serviceURL;
			}
			else if (picURL.indexOf("://") == -1) {
				picURL = getReferenceURL() + picURL;
			}

			BufferedImage marker = imageCache.get(picURL);
			if (marker == null) {
				marker = ImageIO.read(MapUtil.getURLInstance(picURL));
				imageCache.put(picURL,marker);
			}
			int x = convertX((Double.valueOf(((JSONArray)geomJSON.get("coords")).get(0).toString())));
			int y = convertY((Double.valueOf(((JSONArray)geomJSON.get("coords")).get(1).toString())));
			
			// Centers the marker on the point; yoffset is negated because image y grows downward.
			x = x - (marker.getWidth() / 2);
			y = y - (marker.getHeight() / 2);

			imageGraphics.drawImage(marker, null, x + getInt(symbolJSON, "xoffset"), y + -1 * getInt(symbolJSON, "yoffset"));
		} catch (MalformedURLException e) {
			SpatialLogger.getLogger().error("Can't find image:"+picURL,e);
		} catch (IOException e) {
			SpatialLogger.getLogger().error("Can't access image:"+picURL,e);
		}
	}
	
	private String getReferenceURL() {
		return referenceURL;
	}

	private void drawText(Graphics2D imageGraphics, JSONObject geomJSON, JSONObject symbolJSON) {
		String text = (String) symbolJSON.get("text");
		if (text == null || text.length() == 0) return;
		Color textColor = null;
		try {
			String hashcolor = "#000000";
			// A "#rrggbb" string is decoded; when color is a JSON object the cast throws and its
			// r, g, b fields are used instead.
			if (symbolJSON.get("color") != null) {
				hashcolor = (String) symbolJSON.get("color");
			}
			textColor = getColor(hashcolor);
		}
		catch (Exception e) {
			JSONObject colorObj = (JSONObject) symbolJSON.get("color");
			textColor = getColorNoTransparency(colorObj);
		}
		imageGraphics.setColor(textColor);

		FontRenderContext frc = imageGraphics.getFontRenderContext();
		// Both offsets are subtracted here, whereas drawPicture adds xoffset.
		int x = convertX((Double.valueOf(((JSONArray)geomJSON.get("coords")).get(0).toString()))) + -1 * getInt(symbolJSON, "xoffset");
		int y = convertY((Double.valueOf(((JSONArray)geomJSON.get("coords")).get(1).toString()))) + -1 * getInt(symbolJSON, "yoffset");
				
		//convert numeric character references into characters
		text = convertNCRtoUnicode(text);
		
		Font fnt = getFontStyle(symbolJSON, text, imageGraphics);
		String align = (String) symbolJSON.get("align");
		TextLayout tl = new TextLayout(text,fnt,frc);
		Double angle = getForcedDouble(symbolJSON,"angle");
		// "start" draws at the anchor, "middle" shifts left and up by half the text bounds, and
		// any other value shifts right and down by the full bounds.
		if (align.equals("start")) {
			// The text is rotated about its draw point, and unrotate restores the transform so
			// later drawing is not rotated.
			rotate(angle, imageGraphics, x, y); 
			tl.draw(imageGraphics, x, y);
			unrotate(angle, imageGraphics, x, y);
		}
		else if (align.equals("middle")) {
			double drawX = x - tl.getBounds().getWidth() / 2;
			double drawY = y - tl.getBounds().getHeight() / 2;
			rotate(angle, imageGraphics, drawX, drawY); 
			tl.draw(imageGraphics, (float) drawX, (float) drawY);
			unrotate(angle, imageGraphics, drawX, drawY);
		}
		else {
			double drawX = x + tl.getBounds().getWidth();
			double drawY = y + tl.getBounds().getHeight();
			rotate(angle, imageGraphics, drawX, drawY); 
			tl.draw(imageGraphics, (float) drawX, (float) drawY);
			unrotate(angle, imageGraphics, drawX, drawY);
		}
	}
	
	/**
	 * Rotates about (x, y) by moving the origin there, rotating and moving back; unrotate with the
	 * same arguments undoes it.
	 */
	private void rotate(Double degrees, Graphics2D imageGraphics, double x, double y) {
		imageGraphics.translate(x, y);
	    imageGraphics.rotate(Math.toRadians(degrees.doubleValue()));
	    imageGraphics.translate(-x, -y);
	}
	
	private void unrotate(Double degrees, Graphics2D imageGraphics, double x, double y) {
		imageGraphics.translate(x, y);
	    imageGraphics.rotate(Math.toRadians(-degrees.doubleValue()));
	    imageGraphics.translate(-x, -y);
	}
	
	/**
	 * Tries the value as Double, then as Long, so 5 gives 5.0; a missing key fails both ways and
	 * the NullPointerException from the second try is thrown.
	 */
	private Double getForcedDouble(JSONObject jObject, String key) {
		try {
			return getDouble(jObject, key);
		} catch (Exception e) {
			return Double.valueOf(((Long)jObject.get(key)).toString());
		}
	}
	
	private Color getColor(String colorString) {
		// "#ff8000" becomes "0xFF8000" for Color.decode; substring(1) drops the leading character.
		return Color.decode("0x"+colorString.substring(1).toUpperCase());
	}
	
    /**
     * Size may be "12pt" or 12 and gives 12; weight "bold" or "italic" picks the style, anything
     * else is plain.
     */
    private Font getFontStyle(JSONObject symbolJSON, String text, Graphics2D imageGraphics) {
		
		JSONObject font = (JSONObject)symbolJSON.get("font");

		String family = (String)font.get("family");
		String fontSize = font.get("size").toString();
		String weight = (String)font.get("weight");
		if ( fontSize.endsWith("pt") ) {
			fontSize = fontSize.substring(0,fontSize.length()-2);
		}
		int style = Font.PLAIN;
		if ("bold".equals(weight)) {
			style = Font.BOLD;
		} else if ("italic".equals(weight)) {
			style = Font.ITALIC;
		}
		Font fnt = new Font(family, style, Double.valueOf(fontSize).intValue());
 
		// Every character is checked; if any cannot be displayed, the font falls back to the
		// graphics' current family with the same style and size.
		for (int i = 0 ; i < text.toCharArray().length; i++ ) {
			if (! fnt.canDisplay(text.toCharArray()[i])) {
				//Substitute with the default
				fnt = new Font(imageGraphics.getFont().getFamily(), style, Double.valueOf(fontSize).intValue());
			}
		}

		return fnt;
	}
	
	/**
	 * Linear mapping: xmin 0, xmax 100, width 500 maps x 25 to pixel 125.
	 */
	public int convertX(Double x) {
		return (int)(mapImageWidth * (x.doubleValue() - extent.xmin) / (extent.xmax - extent.xmin));
	}

	/**
	 * Flipped so ymax is row 0: ymin 0, ymax 100, height 400 maps y 75 to row 100.
	 */
	public int convertY(Double y) {
		return (int)(mapImageHeight * (y.doubleValue() - extent.ymax) / (extent.ymin - extent.ymax));
	}
	
	/**
	 * Each ring becomes a separate closed subpath, and even-odd winding makes inner rings holes.
	 * The outline stroke comes from style at the default width 2; an unknown style keeps the
	 * current stroke.
	 */
	public void drawPolygon(Graphics2D imageGraphics, JSONObject geomJSON, JSONObject symbolJSON) {
		JSONArray rings = (JSONArray)geomJSON.get("coords");
		String style = (String) symbolJSON.get("style");
		JSONObject colorObj = (JSONObject) symbolJSON.get("color");

		//setting the outline color

		imageGraphics.setColor(getColorNoTransparency(colorObj));

		//setting the outline style
		imageGraphics.setStroke(getStrokeType(style,imageGraphics,-1));
		
		//get and convert the points in the polygon, one closed part per ring.
		GeneralPath shape = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		for (int i=0;i<rings.size();i++) {
			JSONArray ring = (JSONArray)rings.get(i);
			Polygon polygon = new Polygon();
			for (int j = 0; j<ring.size(); j++) {
				polygon.addPoint(
								 convertX(Double.valueOf(((JSONArray)ring.get(j)).get(0).toString())),
								 convertY(Double.valueOf(((JSONArray)ring.get(j)).get(1).toString()))
				);
			}
			shape.append(polygon, false);
		}

		imageGraphics.setColor(getColorWithTransparency(colorObj));
		imageGraphics.fill(shape);
		imageGraphics.setColor(getColorNoTransparency(colorObj));
		imageGraphics.draw(shape);
	}
	
	/**
	 * 255 gives 1.0 and 51 gives 0.2.
	 */
	private float convertColor(int c) {
			Float toConvert = Float.valueOf((float)c);
	    	Float divideBy = Float.valueOf(255);
	    	return toConvert.floatValue() / divideBy.floatValue();
	}
	
	/**
	 * A width of -1 means the default of 2. Dash arrays give 9-unit dashes with 2-unit gaps, and
	 * dots use round caps; a null or unknown style returns the stroke already set.
	 */
	private Stroke getStrokeType(String style,Graphics2D imageGraphics,float width) {
		float w = 2;
		if (width != -1) {
			w = width;
		}
		Stroke stroke = imageGraphics.getStroke();
		if ("dash".equals(style)){
			stroke = new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 9 }, 0);
		}
		else if ("dashdot".equals(style)) {
			stroke = new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 9,2 }, 0);
		}
		else if ("dashdotdot".equals(style)) {
			stroke = new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 9,2,2 }, 0);
		}
		else if ("dot".equals(style)) {
			stroke = new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0, new float[] { 2 }, 0);
		}
		else if ("solid".equals(style)) {
			stroke = new BasicStroke(w,BasicStroke.CAP_SQUARE,BasicStroke.JOIN_ROUND);
		}

		return stroke;
	}
	
	/**
	 * A missing width gives 0, which is passed as is rather than -1, so the thinnest line is used.
	 * Each path is drawn as its own open shape from its first vertex, and a path with no points
	 * throws.
	 */
	public void drawPolylines(Graphics2D imageGraphics, JSONObject geomJSON, JSONObject symbolJSON) {
		JSONArray paths = (JSONArray)geomJSON.get("coords");
		int width = getInt(symbolJSON, "width");
		
		imageGraphics.setColor(getColorNoTransparency((JSONObject) symbolJSON.get("color")));
		imageGraphics.setStroke(getStrokeType((String) symbolJSON.get("style"),imageGraphics,width));
		
		for (int i = 0; i < paths.size(); i++) {
			JSONArray path = (JSONArray)paths.get(i);
			GeneralPath shape = new GeneralPath (GeneralPath.WIND_NON_ZERO);

			shape.moveTo(
								 convertX(Double.valueOf(((JSONArray)path.get(0)).get(0).toString())),
								 convertY(Double.valueOf(((JSONArray)path.get(0)).get(1).toString()))
			);
				
			for (int j = 1; j<path.size(); j++) {
				shape.lineTo(
								 convertX(Double.valueOf(((JSONArray)path.get(j)).get(0).toString())),
								 convertY(Double.valueOf(((JSONArray)path.get(j)).get(1).toString()))
				);
			}
				
			imageGraphics.draw(shape);
		}
	}

	/**
	 * Unwraps objects that arrive as quoted strings: {"a":"{\"b\":1}"} becomes {"a":{"b":1}}. Bare
	 * undefined is quoted so the result parses.
	 */
	public static String cleanJsonObject(String input) {
		return input.replaceAll("\"\\{","{")
							.replaceAll("\\}\"", "}")
							.replaceAll("\\\\\"", "\"")
							.replaceAll("\\\\\\\\", "\\\\")
							.replaceAll("undefined", "\"undefined\"");
	}
	
	/**
	 * Drawing into an ARGB copy with SRC_OVER at the given alpha multiplies every pixel's alpha,
	 * so 0.5 halves it before the copy is blended onto the canvas.
	 */
	private static BufferedImage applyOpacity(BufferedImage image, float opacity) {
        BufferedImage opaqueImage =
            new BufferedImage(
                image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        
        Graphics2D g = opaqueImage.createGraphics();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
        g.drawImage(image, null, 0, 0);
        g.dispose();
        return opaqueImage;
    }
	
	/**
	 * Matches decimal references only; hexadecimal forms are left alone.
	 */
	private static Pattern ncrPattern = Pattern.compile("&#(\\d+);");

	/**
	 * "&#65;" becomes "A". Each distinct reference is replaced everywhere at once, so later
	 * matches of the same one find nothing left. Invalid code points stay as text, and
	 * quoteReplacement keeps characters such as $ literal.
	 */
	private static String convertNCRtoUnicode(final String text) {
		Matcher m = ncrPattern.matcher(text);
		String working = text;
		while (m.find()) {
			String found = m.group();
			String digits = found.substring(2,found.length() - 1);
			Integer intCodepoint = Integer.valueOf(digits);
			if (Character.isValidCodePoint(intCodepoint)) {
				String entity = new String(Character.toChars(intCodepoint));
			    working = working.replaceAll("&#" + digits + ";", Matcher.quoteReplacement(entity));
			}
		}
		
	    return working;
	}
}
