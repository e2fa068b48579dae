package com.calvodex.erp.server.util;

import java.io.File;
import java.io.FileInputStream;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** 
 * Custom Resolver class to resolve DTDs
 *
 * 
 */
public class ERPResolver extends DefaultHandler {
    
    private String webPath = "";

    /**
     * Creates a resolver that serves the given local file for every entity
     * 
     * @param webPath
     */
    public ERPResolver(String webPath) {
        this.webPath = webPath;
    }

    /**
     * Resolver class implementation
     * 
     * @param publicId
     * @param systemId
     * @return InputSource
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Every entity resolves to the same webPath file whatever publicId or systemId is asked
        // for. On failure null is returned, leaving resolution to the parser's default.
        InputSource source = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(new File(webPath));
            source = new InputSource(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }
}
