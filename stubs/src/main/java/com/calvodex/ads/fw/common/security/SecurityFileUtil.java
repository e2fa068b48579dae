// Stand-in for the maker's file access guard com.calvodex.ads.fw.common.security.SecurityFileUtil: a
// file is handed out only when its real path lies inside one of the white-listed folders.
package com.calvodex.ads.fw.common.security;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class SecurityFileUtil {
    public static File getFile(String path, List<String> whiteListedPaths) throws IOException {
        File f = new File(path).getCanonicalFile();
        if (whiteListedPaths != null) for (String dir : whiteListedPaths) {
            String d = new File(dir).getCanonicalPath();
            if (f.getPath().equals(d) || f.getPath().startsWith(d + File.separator)) return f;
        }
        throw new BaseStatusCode("ads.security.file_access_denied");
    }

    public static FileInputStream getFileInputStream(File file, List<String> whiteListedPaths) throws IOException {
        return new FileInputStream(getFile(file.getPath(), whiteListedPaths));
    }
}
