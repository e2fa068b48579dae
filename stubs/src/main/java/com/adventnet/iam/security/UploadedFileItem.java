// Stand-in for the maker's security filter library (com.adventnet.iam.security.UploadedFileItem): an uploaded file,
// saved under its submitted name in a fresh temporary folder.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {
    private final File file;
    private final String fileName;

    public UploadedFileItem(File file, String fileName) { this.file = file; this.fileName = fileName; }

    public File getUploadedFile() { return file; }
    public String getFileName() { return fileName; }
}
