package com.rentatix.aurasmasdk.http.request;

import android.graphics.Bitmap;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.http.response.HttpResponse;
import com.rentatix.aurasmasdk.http.util.HttpURLConnectionWrapper;
import com.rentatix.aurasmasdk.util.RentatixPair;
import com.fasterxml.jackson.databind.JavaType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * A PostRequest used for posting multipart to a webserver.
 * Request format is expecting:<br>
 * multipart.<br>
 * return from server is expected to be one JSON object.
 *
 * @param <RESPONSETYPE> the returned JSON will be deserialized into here
 */
public class PostMultipartRequest<RESPONSETYPE> extends Request<RESPONSETYPE> {
    
    /**
     * Built once from the constructor's class; readResponse deserializes the whole response body
     * into this type.
     */
    final JavaType jType;

    private String boundary = null;
    /**
     * 64 characters, so nextInt(length) returns 0..63 and every index is in range.
     */
    private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * File parts are written in the order they were added, always after all text params.
     */
    private List<PartDescriptor> files = new ArrayList<PartDescriptor>();
    /**
     * Keeps insertion order and allows a field name more than once; each pair becomes its own
     * part.
     */
    private final List<RentatixPair<String, String>> postParams = new LinkedList<RentatixPair<String, String>>();
    
    private boolean compressParams = false;
    
    /**
     * Contructs a new PostMultipartRequest.
     * @param classToDeserializeInto The class that the POST response will be deserialized into.
     */
    public PostMultipartRequest(Class<RESPONSETYPE> classToDeserializeInto) {
        super();
        this.jType = TYPE_FACTORY.constructType(classToDeserializeInto);

        // generate boundary that is shared by all multipart components of this request
        StringBuffer buf = new StringBuffer();
        Random rand = new Random();
        // 30 picks from 64 characters make a 30-character boundary. The same value goes into the
        // Content-Type header and every delimiter in the body, so it must not change after
        // construction.
        for (int i = 0; i < 30; i++) {
            buf.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
        }
        boundary = buf.toString();

        // Set POST request method and content-type
        setRequestMethod("POST");
        // The header must carry the exact boundary that writeOutputStream uses, or the server
        // cannot split the parts.
        addRequestHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    }
    
    /**
     * Add a field/value pair to the post body of this request.
     * @param field The string to place before the equals sign (eg 'size' for size=32x32).
     * @param value The string to pass as a value (eg '32x32' for size=32x32).
     */
    public void addParam(final String field, final String value) {
        // Rejecting nulls here means writeOutputStream never calls getBytes on a null value.
        if (field == null || value == null) {
            throw new NullPointerException("Can't add a null post param field or value");            
        }
        
        postParams.add(new RentatixPair<String, String>(field, value));
    }
    
    /**
     * Add a bitmap file part to the multipart encoding. The Bitmap is converted into a byte buffer internally using the provided
     * CompressFormat.
     * @param name The name of the part.
     * @param filename The filename of the part, obviously not parseable into a real file is you call it that but this can help an HTTP receiver identify what the bytes are for.
     * @param fileData The bitmap to submit.
     * @param compressFormat The format to convert the bitmap into the byte stream. This also determines the mime type of the transmitted part.
     */
    public void addBitmapPart(final String name, final String filename, final Bitmap fileData, Bitmap.CompressFormat compressFormat) {
        // The bitmap is not compressed here; compression happens only when the body is written.
        PartDescriptor<Bitmap> partDescriptor = new BitmapPartDescriptor(name, filename, fileData, compressFormat);
        files.add(partDescriptor);
    }
    
    /**
     * Add a file object as a file part to the multipart encoding.
     * @param name The name of the file part.
     * @param filename The filename of the file part, obviously not parseable into a real file is you call it that but this can help an HTTP receiver identify what the bytes are for.
     * @param fileData The file pointing to the local file that will be transmitted.
     * @param mimetype The mime type of the transmitted file. If null not mime type header will be sent with the part.
     */
    public void addFilePart(final String name, final String filename, final File fileData, String mimetype) {
        // Only the File reference is stored; the file is opened when the body is written, so it
        // must still exist then.
        PartDescriptor<File> partDescriptor = new FilePartDescriptor(name, filename, fileData, mimetype);
        files.add(partDescriptor);
    }
    
    /**
     * Sets a flag to add a 'Content-Encoding: gzip' header to the HTTP request, or removes that header when cleared.
     * Compressed output is not supported, so writeOutputStream throws while the flag is set.
     * 
     * @param compressParams 
     */
    protected void setCompressParams(boolean compressParams) {
        this.compressParams = compressParams;
        if ( this.compressParams ) {
            this.addRequestHeader( "Content-Encoding", "gzip" );
        }
        else {
            // Only a gzip value is removed, so a Content-Encoding header set to something else is
            // left in place.
            this.removeRequestHeaderIfValue( "Content-Encoding", "gzip" );
        }
    }
    
    /**
     * Retrieves a list of the values for the specified field of the post body.
     * @param field The field to get values for.
     * @return A non null list of strings, will return an empty list if the field is not represented.
     */
    @IncreasedVisibilityForTests
    public final List<String> getPostParams(final String field) {
        // Matching uses field.equals, so a null field throws NullPointerException. Values come
        // back in insertion order.
        final List<String> paramValues = new LinkedList<String>();
        for (RentatixPair<String, String> queryParam : postParams) {
            if (field.equals(queryParam.first)) {
                paramValues.add(queryParam.second);
            }
        }
        
        return paramValues;
    }
    
    @IncreasedVisibilityForTests
    public List getParts() {
        return files;
    }
    
    // Flags to handle multipart post body creation.  See writeOutputStream
    boolean isSetFirst = false;
    
    /*
     * Two additional functionality required by this function, beyond the scope
     * of the function name:
     * 1. Must know whether first boundary has been written so boundary call doesn't
     *      preceed the first part boundary
     * 2. Must set flag that first boundary has been set or still needs to be set
     *      by initial condition
     */
    private void writeFirstBoundaryIfNeeds(OutputStream output) {
        if (!isSetFirst) {
            try {
                output.write( ("--" + this.boundary + "\r\n") .getBytes("UTF-8"));
            }
            catch (IOException e) {
                // The IOException is printed and rethrown unchecked, so no body is sent without its
                // opening delimiter.
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
        }
        // Set once the opening delimiter is written, so later parts never write it again.
        isSetFirst = true;
    }
    
    
    @Override
    protected void writeOutputStream( final HttpURLConnectionWrapper httpURLConnectionWrapper ) throws Exception {
        // The flag is an instance field, so without this reset a second write of the same request
        // would leave out the opening delimiter.
        isSetFirst = false; // reset so the first boundary is written for this body

        //Support to compress stream is not implemented yet.
        if ( this.compressParams ) {
            // Thrown before the output stream is fetched, so nothing of the body has been written.
            throw new UnsupportedOperationException("We haven't needed to implement gzip content compression in our SDK yet, so I haven't done it!" );
        }
        
        // get output stream
        OutputStream outputStream = httpURLConnectionWrapper.getOutputStream();
        int partsLeft = postParams.size() + files.size();
        
        // write post parameter parts
        for (RentatixPair<String, String> param : postParams ) {
            // Only the first part of the body, param or file, gets the opening delimiter here.
            // Every later part relies on the delimiter written at the end of the part before it.
            this.writeFirstBoundaryIfNeeds( outputStream );
            
            // Content Disposition
            outputStream.write( ("Content-Disposition: form-data; name=\"" + param.first + "\"\r\n")
                    .getBytes("UTF-8") );
            // Setting content type to include charset
            outputStream.write("Content-Type: text/plain; charset=UTF-8\r\n".getBytes("UTF-8"));
            // text will be 8bit
            outputStream.write("Content-Transfer-Encoding: 8bit\r\n\r\n"
                    .getBytes("UTF-8"));
            
            // Write value directly to the stream as UTF_8
            outputStream.write( param.second  .getBytes("UTF-8"));
            
            // Each param ends with CRLF and a delimiter that opens the next part, or closes the
            // body after the last part, so the next iteration must not write another one.
            outputStream.write( ("\r\n--" + this.boundary + (--partsLeft == 0 ? "--" : "") + "\r\n")
                    .getBytes("UTF-8"));
        }
   
        // write parts for files
        for (PartDescriptor fileInfo : files) {
            // When params came first the flag is already set, and the last param's delimiter opens
            // this part.
            this.writeFirstBoundaryIfNeeds( outputStream );
            

            // Content Disposition
            outputStream.write( ("Content-Disposition: form-data; name=\""
                    + fileInfo.getName() + "\"; filename=\"" + fileInfo.getFilename() + "\"\r\n")
                    .getBytes("UTF-8"));
            // Mime Type
            if (fileInfo.getMimeType() != null) {
                // A null MIME type leaves out the Content-Type line entirely.
                outputStream.write( ("Content-Type: " + fileInfo.getMimeType() + "\r\n").getBytes("UTF-8"));
            }
            // File data will be uploaded as binary
            outputStream.write("Content-Transfer-Encoding: binary\r\n\r\n"
                    .getBytes("UTF-8"));

            // Write the file contents directly to the stream
            fileInfo.writeFileToOutputStream(outputStream);

            // The trailing "--" marks a closing delimiter. It is written only after the last part;
            // earlier file parts end with a delimiter that opens the next part.
            outputStream.write( ("\r\n--" + this.boundary + (--partsLeft == 0 ? "--" : "") + "\r\n")
                    .getBytes("UTF-8"));
        }

        outputStream.flush();
        // The body is complete once the stream is closed; call() connects only after this returns.
        outputStream.close();

    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected RESPONSETYPE readResponse(final HttpResponse response) throws Exception {
        // The shared mapper ignores unknown JSON properties, so extra server fields do not fail
        // deserialization.
        return (RESPONSETYPE) JACKSON_MAPPER.readValue( response.getInputStream(), jType);
    }
    
    @IncreasedVisibilityForTests
    public static abstract class PartDescriptor<T> {
        final String name;
        final String filename;
        final T file;
        final String mimeType;
        
        public PartDescriptor(String name, String filename, T file, String mimeType) {
            this.name = name;
            this.filename = filename;
            this.file = file;
            this.mimeType = mimeType;
        }

        public String getName() {
            return name;
        }

        public String getFilename() {
            return filename;
        }

        @IncreasedVisibilityForTests
        public String getMimeType() {
            return mimeType;
        }

        @IncreasedVisibilityForTests
        public T getFile() {
            return file;
        }
        
        /**
         * Writes only the raw part bytes. The caller writes the part headers before this and the
         * delimiter after it.
         */
        abstract void writeFileToOutputStream(OutputStream output) throws Exception;
    }
    
    static class FilePartDescriptor extends PartDescriptor<File> {

        public FilePartDescriptor(String name, String filename, File file, String mimeType) {
            super(name, filename, file, mimeType);
        }

        
        @Override
        void writeFileToOutputStream(OutputStream outputStream) throws Exception {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[1024];
                int readBytes;
    
                // Read the file data from the FileInputStream and write to the
                // output stream
                while ((readBytes = in.read(buf, 0, buf.length)) > 0) {
                    outputStream.write(buf, 0, readBytes);
                }
            } finally {
                in.close();
            }
        }
        
    }
    
    static class BitmapPartDescriptor extends PartDescriptor<Bitmap> {
        private final Bitmap.CompressFormat compressFormat;
        
        public BitmapPartDescriptor(String name, String filename, Bitmap file, Bitmap.CompressFormat compressFormat) {
            super(name, filename, file, getMimeType(compressFormat));
            this.compressFormat = compressFormat;
        }

        /**
         * Any format not listed falls back to image/png, the same as PNG.
         */
        static String getMimeType(Bitmap.CompressFormat compressFormat) {
            switch (compressFormat) {
                case PNG: return "image/png";
                case JPEG: return "image/jpeg"; 
                case WEBP: return "image/webp";
                default: return "image/png";
            }
        }
        
        /**
         * Quality argument for Bitmap.compress: JPEG is encoded at 85, and PNG is lossless and
         * ignores the value.
         */
        static int getCompressionPercent(Bitmap.CompressFormat compressFormat) {
            switch (compressFormat) {
                case PNG: return 100;
                case JPEG: return 85;
                case WEBP: return 100;
                default: return 100;
            }
        }

        @Override
        void writeFileToOutputStream(OutputStream outputStream) throws Exception {
            // The whole compressed image is held in memory before it is written out.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            file.compress( compressFormat, getCompressionPercent( compressFormat ), bos );

            // Write the bitmap contents directly to the stream
            outputStream.write( bos.toByteArray() );
        }        
    }
}
