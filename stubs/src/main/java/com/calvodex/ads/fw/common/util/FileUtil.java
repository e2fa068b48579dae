// Stand-in for the maker's upload helper com.calvodex.ads.fw.common.util.FileUtil: saves an uploaded
// multipart part to server.dir/temp and answers {FILE_NAME, FILE_PATH, FILE_SIZE}.
package com.calvodex.ads.fw.common.util;

import com.calvodex.ads.fw.util.FwDb;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import org.json.JSONObject;

public class FileUtil {
    public static JSONObject getFileFromRequest(HttpServletRequest request, String partName) throws Exception {
        Part part = request.getPart(partName);
        if (part == null) throw new Exception("No uploaded file " + partName);
        String name = new File(String.valueOf(part.getSubmittedFileName())).getName();
        File dir = new File(FwDb.serverDir(), "temp");
        dir.mkdirs();
        File saved = new File(dir, System.currentTimeMillis() + "_" + name);
        try (InputStream in = part.getInputStream()) {
            Files.copy(in, saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return new JSONObject().put("FILE_NAME", name).put("FILE_PATH", saved.getAbsolutePath()).put("FILE_SIZE", saved.length());
    }
}
