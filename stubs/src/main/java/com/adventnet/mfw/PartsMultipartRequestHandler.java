// Stand-in for the maker's framework host (com.adventnet.mfw): the Struts multipart handler of the web layer
// (struts-config.xml <controller multipartClass>). The host lets Tomcat parse multipart bodies (SecurityRequestWrapper
// gives REST uploads from them), so a Struts form takes its fields and files from the same parts: text fields as
// String[] values, files as FormFile.
package com.adventnet.mfw;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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
    private final Hashtable<String, Object> texts = new Hashtable<>();
    private final Hashtable<String, Object> files = new Hashtable<>();

    @Override
    public void handleRequest(HttpServletRequest request) throws ServletException {
        // a body is read once: an action the request is forwarded to (another form) gets no elements
        if (request.getAttribute(PartsMultipartRequestHandler.class.getName()) != null) return;
        request.setAttribute(PartsMultipartRequestHandler.class.getName(), Boolean.TRUE);
        try {
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() != null) {
                    files.put(part.getName(), new PartFile(part));
                } else {
                    String value = new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    String[] old = (String[]) texts.get(part.getName());
                    String[] values = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
                    values[values.length - 1] = value;
                    texts.put(part.getName(), values);
                }
            }
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }

    @Override public Hashtable getTextElements() { return texts; }
    @Override public Hashtable getFileElements() { return files; }

    @Override
    public Hashtable getAllElements() {
        Hashtable<String, Object> all = new Hashtable<>(texts);
        all.putAll(files);
        return all;
    }

    @Override public void rollback() { finish(); }

    @Override
    public void finish() {
        files.values().forEach(f -> ((FormFile) f).destroy());
    }

    @Override public void setServlet(ActionServlet servlet) { this.servlet = servlet; }
    @Override public void setMapping(ActionMapping mapping) { this.mapping = mapping; }
    @Override public ActionServlet getServlet() { return servlet; }
    @Override public ActionMapping getMapping() { return mapping; }

    /** An uploaded file part as Struts hands it to the form: the submitted name, its content type, size and bytes. */
    static class PartFile implements FormFile {
        private final Part part;
        private String contentType, fileName;
        private int size;

        PartFile(Part part) {
            this.part = part;
            contentType = part.getContentType();
            fileName = part.getSubmittedFileName();
            size = (int) part.getSize();
        }

        @Override public String getContentType() { return contentType; }
        @Override public void setContentType(String contentType) { this.contentType = contentType; }
        @Override public int getFileSize() { return size; }
        @Override public void setFileSize(int size) { this.size = size; }
        @Override public String getFileName() { return fileName; }
        @Override public void setFileName(String fileName) { this.fileName = fileName; }
        @Override public byte[] getFileData() throws IOException { return part.getInputStream().readAllBytes(); }
        @Override public InputStream getInputStream() throws IOException { return part.getInputStream(); }

        @Override
        public void destroy() {
            try {
                part.delete();
            } catch (IOException e) {
                // already gone
            }
        }
    }
}
