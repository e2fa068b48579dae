// Stand-in for the maker's security filter library (com.adventnet.iam.security.SecurityRequestWrapper): the request as
// the host's security filter hands it on; gives the files of a multipart request (Servlet 3.1 parts: the context must
// parse multipart, e.g. Tomcat's allowCasualMultipartParsing).
package com.adventnet.iam.security;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {
    public SecurityRequestWrapper(HttpServletRequest request) { super(request); }

    /** The uploaded file of the form field, null when the request has none. */
    public UploadedFileItem getMultipartParameter(String name) throws IAMSecurityException {
        try {
            Part part = getPart(name);
            if (part == null || part.getSubmittedFileName() == null) return null;
            Path name0 = Paths.get(part.getSubmittedFileName().replace('\\', '/')).getFileName();
            if (name0 == null) return null;
            Path file = Files.createTempDirectory("upload").resolve(name0.toString());
            try (InputStream in = part.getInputStream()) { Files.copy(in, file); }
            return new UploadedFileItem(file.toFile(), name0.toString());
        } catch (Exception e) {
            throw new IAMSecurityException("Cannot read the uploaded file " + name + ": " + e.getMessage());
        }
    }
}
