// Stand-in for the vendor's support upload service, which receives a product's support file (the zipped logs) as a
// multipart form post: a plain local HTTP host on a free port of this machine. start() starts it, unless the setting
// o365.support.upload.url already names an upload address, and points that setting at it; each posted file is kept
// under its name in <java.io.tmpdir>/support-uploads-<port>.
package supporthost;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.Logger;

public class SupportUploadHost {
    public static synchronized void start() throws Exception {
        if (System.getProperty("o365.support.upload.url") != null) return;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        File folder = new File(System.getProperty("java.io.tmpdir"), "support-uploads-" + http.getAddress().getPort());
        http.createContext("/upload", x -> {
            byte[] body = x.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.ISO_8859_1); // one byte a char: indexes are byte offsets
            String boundary = "\r\n--" + x.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=\"?([^\";]+).*", "$1");
            int name = text.indexOf("filename=\"") + 10, start = text.indexOf("\r\n\r\n", name) + 4;
            int code = 400;
            if (name >= 10 && start >= 4 && text.indexOf(boundary, start) > 0) {
                folder.mkdirs();
                Files.write(new File(folder, new File(text.substring(name, text.indexOf('"', name))).getName()).toPath(),
                        Arrays.copyOfRange(body, start, text.indexOf(boundary, start)));
                code = 200;
            }
            x.sendResponseHeaders(code, -1);
            x.close();
        });
        http.start();
        System.setProperty("o365.support.upload.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/upload");
        Logger.getLogger(SupportUploadHost.class.getName()).info("Support upload stand-in on " + System.getProperty("o365.support.upload.url") + ", files in " + folder);
    }
}
