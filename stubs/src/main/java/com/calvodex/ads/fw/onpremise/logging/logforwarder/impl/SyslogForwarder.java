// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SyslogForwarder): sends a
// message as an RFC 5424 syslog line (structured as key="value" pairs) to HOST:PORT over the config's protocol
// (udp, tcp or tls; default udp).
package com.calvodex.ads.fw.onpremise.logging.logforwarder.impl;

import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.onpremise.logging.logforwarder.LogForwardInterface;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.SSLSocketFactory;

public class SyslogForwarder implements LogForwardInterface {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    public boolean sendMessage(HashMap message, HashMap config) {
        return sendMessage(message, config, null);
    }

    public boolean sendMessage(HashMap message, HashMap config, Long time) {
        try {
            String host = String.valueOf(config.get("HOST"));
            int port = Integer.parseInt(String.valueOf(config.get("PORT")));
            String protocol = String.valueOf(config.getOrDefault("protocol", "udp")).toLowerCase();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            fmt.setTimeZone(LogForwardHandler.getInstance().getTimeZone());
            StringBuilder sb = new StringBuilder("<110>1 ").append(fmt.format(new Date(time == null ? System.currentTimeMillis() : time)))
                    .append(' ').append(InetAddress.getLocalHost().getHostName()).append(' ')
                    .append(String.valueOf(config.getOrDefault("APP_NAME", "ADS")).replace(' ', '_')).append(" - - -");
            for (Object o : message.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                sb.append(' ').append(e.getKey()).append("=\"").append(String.valueOf(e.getValue()).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);
            if (protocol.equals("udp")) {
                try (DatagramSocket s = new DatagramSocket()) {
                    s.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                }
            } else {
                try (Socket s = protocol.equals("tls") ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port)) {
                    OutputStream out = s.getOutputStream();
                    out.write(data);
                    out.write('\n');
                    out.flush();
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Syslog forwarding failed", e);
            return false;
        }
    }
}
