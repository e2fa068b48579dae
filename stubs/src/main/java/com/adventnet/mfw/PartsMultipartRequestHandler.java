// Stand-in for the framework host's multipart handling of the Struts forms (struts-config's controller multipartClass):
// the host parses a multipart request itself (Tomcat's casual multipart parsing, before the filters read parameters),
// so a form's FormFile fields (e.g. uploadForm's UPLOADED_FILE) are filled from the request's Servlet 3.1 parts and its
// text fields from the other parts.
package com.adventnet.mfw;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Hashtable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.upload.FormFile;
import org.apache.struts.upload.MultipartRequestHandler;

public class PartsMultipartRequestHandler implements MultipartRequestHandler {
    private ActionServlet servlet;
    private ActionMapping mapping;
    private final Hashtable<String, Object> text = new Hashtable<>(), files = new Hashtable<>();

    public void setServlet(ActionServlet servlet) { this.servlet = servlet; }
    public void setMapping(ActionMapping mapping) { this.mapping = mapping; }
    public ActionServlet getServlet() { return servlet; }
    public ActionMapping getMapping() { return mapping; }

    public void handleRequest(HttpServletRequest request) throws ServletException {
        try {
            for (Part part : request.getParts()) {
                byte[] data;
                try (InputStream in = part.getInputStream()) { data = in.readAllBytes(); }
                if (part.getSubmittedFileName() == null) {
                    text.put(part.getName(), new String[] {new String(data, StandardCharsets.UTF_8)});
                } else {
                    files.put(part.getName(), new File(Paths.get(part.getSubmittedFileName().replace('\\', '/')).getFileName().toString(), part.getContentType(), data));
                }
            }
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }

    public Hashtable getTextElements() { return text; }
    public Hashtable getFileElements() { return files; }

    public Hashtable getAllElements() {
        Hashtable<String, Object> all = new Hashtable<>(text);
        all.putAll(files);
        return all;
    }

    public void rollback() { files.clear(); }
    public void finish() { }

    /** An uploaded file, held in memory. */
    static final class File implements FormFile {
        private String name, contentType;
        private byte[] data;

        File(String name, String contentType, byte[] data) { this.name = name; this.contentType = contentType; this.data = data; }

        public String getContentType() { return contentType; }
        public void setContentType(String contentType) { this.contentType = contentType; }
        public int getFileSize() { return data.length; }
        public void setFileSize(int size) { }
        public String getFileName() { return name; }
        public void setFileName(String name) { this.name = name; }
        public byte[] getFileData() { return data; }
        public InputStream getInputStream() { return new ByteArrayInputStream(data); }
        public void destroy() { data = new byte[0]; }
    }
}
