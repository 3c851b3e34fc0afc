/*
 * Extracts one named entry from a zip archive and returns its bytes decoded as a String in the
 * platform default charset. The two public overloads reach the same result in different ways. The
 * in-memory overload scans entries in order through a ZipInputStream until a name matches. The
 * file overload looks the entry up directly with ZipFile. If the entry is absent, the stream path
 * throws FileNotFoundException and the file path throws ZipException. Both paths close their
 * streams through closeIt or a guarded close. main loads a .kmz archive both ways and checks that
 * the two results agree.
 */
package psdi.pluss.gis.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipHelper {

    /**
     * Read the given content from a zip file
     *
     * @param baos
     *            stream for the zip file content
     * @param a_strEntryName
     *            Entry to fetch from the zip file
     *
     * @return string with the contents of the Entry file
     */
    public String retrieveStringContentFromZip(final ByteArrayOutputStream baos, final String a_strEntryName) throws IOException {
        ZipInputStream l_instZipFile = null;
        InputStream l_instInputStream = null;
        ByteArrayInputStream l_instByteArrayInputStream = null;
        ByteArrayOutputStream l_instByteArrayOutputStream = null;

        try{
            l_instByteArrayInputStream = new ByteArrayInputStream(baos.toByteArray());
            l_instZipFile = new ZipInputStream(new BufferedInputStream(l_instByteArrayInputStream));
            ZipEntry l_instFileEntry = null;

            // getNextEntry positions the stream at the start of the next entry's data and returns
            // null once no entries remain.
            while (null != (l_instFileEntry = l_instZipFile.getNextEntry())) {

                // The match is exact and case-sensitive against the full entry path, and the first
                // matching entry wins.
                if (l_instFileEntry.getName().equals(a_strEntryName)) {
                    // Reads on a ZipInputStream return only the current entry's decompressed bytes
                    // and give -1 at that entry's end, so the loop below stops at the entry
                    // boundary.
                    l_instInputStream = l_instZipFile;
                    l_instByteArrayOutputStream = new ByteArrayOutputStream();
                    while(true){
                        int read = l_instInputStream.read();
                        if(-1 == read){
                            break;
                        }
                        l_instByteArrayOutputStream.write(read);
                    }
                    l_instByteArrayOutputStream.flush();
                    // new String without a charset decodes with the platform default charset.
                    // Returning here still runs the finally block, which closes the streams.
                    return new String(l_instByteArrayOutputStream.toByteArray());
                }
                // closeEntry skips the unread remainder of a non-matching entry so the next
                // getNextEntry starts at a header.
                l_instZipFile.closeEntry();
            }
        }finally{
            // Closing the ZipInputStream also closes the BufferedInputStream and byte-array stream
            // it wraps, so those need no separate close.
            closeIt(l_instZipFile);
            closeIt(l_instByteArrayOutputStream);
        }
        // Reached only when every entry has been read without a name match.
        throw new FileNotFoundException("Cannot find " + a_strEntryName + " in ZIP file");
    }

    /**
     * Read the given content from a zip file
     *
     * @param a_instZipFile
     *            File object of the desired zip file
     * @param a_strEntryName
     *            Entry to fetch from the zip file
     *
     * @return string with the contents of the Entry file
     */
    public String retrieveStringContentFromZip(final File a_instZipFile, final String a_strEntryName) throws IOException {
        ZipFile l_instZipFile = null;
        InputStream l_instInputStream = null;
        ByteArrayOutputStream l_instByteArrayOutputStream = null;
        try {
            l_instZipFile = new ZipFile(a_instZipFile);
            // getEntry looks the name up in the archive's central directory instead of reading
            // entries in sequence.
            ZipEntry l_instFileEntry = l_instZipFile.getEntry(a_strEntryName);
            if(l_instFileEntry == null){
                throw new ZipException("Cannot find " + a_strEntryName + " in ZIP file");
            }
            l_instInputStream = new BufferedInputStream(l_instZipFile.getInputStream(l_instFileEntry));
            l_instByteArrayOutputStream = new ByteArrayOutputStream();
            if(l_instInputStream == null){
                throw new ZipException("Failed to read file");
            }
            while(true){
                int read = l_instInputStream.read();
                if(-1 == read){
                    break;
                }
                l_instByteArrayOutputStream.write(read);
            }
            l_instByteArrayOutputStream.flush();
            byte[] bytes = l_instByteArrayOutputStream.toByteArray();
            return new String(bytes);
        } finally {
            // Closes in this order: output buffer, then entry stream, then the archive. Close
            // failures are swallowed so they cannot replace an exception already propagating from
            // the try block.
            closeIt(l_instByteArrayOutputStream);
            closeIt(l_instInputStream);
            try {
                if(l_instZipFile != null){
                    l_instZipFile.close();
                }
            } catch (final IOException e) {
                //Ignore
            }
        }
    }

    /**
     * Null-tolerant close that ignores IOException, so a cleanup failure never masks the method's
     * result or its original exception.
     */
    private void closeIt(final Closeable a_inst){
        try{
            if(a_inst != null){
                a_inst.close();
            }
        } catch (IOException e) {
            //Ignore
        }
    }

    /**
     * Reads the whole archive into memory one byte at a time, extracts "doc.kml" with both
     * overloads, and prints "Great!" only when the two strings are equal. On a mismatch it prints
     * the stack trace of a freshly created exception instead of throwing it.
     */
    public static void main(final String[] args) {
        final File l_fl = new File("C:\\MapDemo\\kmlstudy\\all.kmz");
        final ZipHelper l_inst = new ZipHelper();
        try (final FileInputStream l_fls = new FileInputStream(l_fl)) {
            final ByteArrayOutputStream l_baos = new ByteArrayOutputStream();
            while(true){
                int read = l_fls.read();
                if(-1 == read){
                    break;
                }
                l_baos.write(read);
            }
            final String l_strResult1 = l_inst.retrieveStringContentFromZip(l_baos, "doc.kml");
            final String l_strResult2 = l_inst.retrieveStringContentFromZip(l_fl, "doc.kml");
            if(!l_strResult1.equals(l_strResult2)){
                new Exception("Diff results").printStackTrace();
                return;
            }
            System.out.println("Great!");
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }
}
