/*
 * Turns a rendered map image into a one-page PDF whose page is the image size plus fixed margins.
 * convertImage2PDFFile takes its page size from createNonResiablePageFormatWithMargins, writes the
 * image through iText to the given file, and closes the stream and the document on every path.
 * main renders a sample export request with MapImageExportUtils and times the conversion.
 */
package psdi.pluss.gis.task;

import com.ibm.json.java.JSONObject;
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import psdi.pluss.gis.util.MapImageExportUtils;
import psdi.pluss.util.SpatialLogger;

public class ImageExport {

    /**
     * Create a PageFormat for no resiable page
     * @param image
     * @param topMargin
     * @param leftMargin
     * @param bottomMargin
     * @param rightMargin
     * @return 
     */
    private static PageFormat createNonResiablePageFormatWithMargins(Image image,
            double topMargin, double leftMargin, double bottomMargin, double rightMargin) {
        int orientation = PageFormat.PORTRAIT;
        double image_width = image.getWidth(null);
        double image_height = image.getHeight(null);
        // The page is the image grown by the margins on each side. A 1900 by 469 image with 72 on
        // every side gives a 2044 by 613 page, with the imageable area starting at (72, 72) at the
        // image's own size.
        double pWidth = leftMargin + image_width + rightMargin;
        double pHeight = topMargin + image_height + bottomMargin;
        double pix = leftMargin;
        double piy = topMargin;
        double piw = image_width;
        double pih = image_height;
        Paper p = new Paper();
        p.setSize(pWidth, pHeight);
        p.setImageableArea(pix, piy, piw, pih);

        PageFormat pf = new PageFormat();
        pf.setOrientation(orientation);
        pf.setPaper(p);
        return pf;
    }
    
		
	/**
         * Convert BufferedImage to PDF File
         * @param img
         * @param file
         * @throws IOException 
         */
	public static void convertImage2PDFFile(BufferedImage img, File file) throws IOException {
            		
            Document document = null;
            OutputStream outputStream = null;
		
            try {
                // Margins of 72 units on each side, which is one inch in PDF user space; the
                // image's pixels count one for one as page units.
                PageFormat pageFormat = createNonResiablePageFormatWithMargins(img, 72, 72, 72, 72);
                // Only the page size is taken from the page format; where the image is placed is
                // left to the Document's own margin settings.
                document = new Document(new Rectangle(0,0,(float)pageFormat.getWidth(),(float)pageFormat.getHeight() ));
                outputStream = new FileOutputStream(file);
                PdfWriter.getInstance(document, outputStream);
                document.open();
                			
                com.lowagie.text.Image image = com.lowagie.text.Image.getInstance(img, null);
                document.add(image);
                document.newPage();
                document.close();
            } catch (IOException ioe) {
                SpatialLogger.getLogger().error(ioe.getMessage(),ioe);
                throw ioe;
            } catch (Exception e) {
                SpatialLogger.getLogger().error(e.getMessage(),e);
                // A non-IO failure is rethrown as an IOException carrying only its message, so
                // callers handle one exception type; the full trace is kept only in the log.
                throw new IOException(e.getMessage());
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (document != null) {
                    try {
                        document.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }        
            }
	}
        
    public static void main(String[] args) {
        
        try{
        String url="http://localhost:7001/maximo/webclient/pluss/";
        JSONObject object=JSONObject.parse("{\"geometries\":[],\"width\":1900,\"height\":469,\"referenceURL\":\""+url+"\",\"extent\":{\"xmax\":677517.9572905229,\"ymin\":1371958.0765798755,\"xmin\":670174.4347647055,\"spatialReference\":{\"wkid\":2237},\"ymax\":1373770.7671401957},\"spatialReference\":2237,\"layers\":[{\"opacity\":1,\"url\":\"http://localhost:8399/arcgis/rest/services/Lakeland-dynamic/MapServer\",\"layerDefs\":[],\"layers\":\"show:0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23\",\"format\":\"png\"}],\"exportType\":\"pdf\"}");           
        System.out.println(object);
        MapImageExportUtils mapExportImageUtils = new MapImageExportUtils();
        
        BufferedImage image = mapExportImageUtils.generateImage(object);
                
        image.getGraphics().dispose();
        
        // Only the PDF conversion is timed, and the difference is printed in milliseconds.
        long now=System.currentTimeMillis();
        ImageExport.convertImage2PDFFile(image, new File("c:\\zz.pdf"));
        long future=System.currentTimeMillis();
        
        System.out.println("tempo:"+(future-now));
        
        System.out.println("agora foi");
        }catch(Exception e){
            e.printStackTrace();
            System.out.println(e);
        }
    }	
}
