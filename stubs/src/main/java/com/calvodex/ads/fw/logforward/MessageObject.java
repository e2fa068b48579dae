// Stand-in for the maker's framework (com.calvodex.ads.fw.logforward.MessageObject): one queued audit message (its
// fields as strings), the forwarding profiles it goes to and, optionally, when the event happened.
package com.calvodex.ads.fw.logforward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class MessageObject {
    private final HashMap<String, String> message = new HashMap<String, String>();
    private final List<String> profiles = new ArrayList<String>();
    private final Long time;

    public MessageObject(JSONObject msg, List profiles) { this(msg, profiles, null); }

    public MessageObject(JSONObject msg, List profiles, Long time) {
        for (String k : msg.keySet()) message.put(k, msg.isNull(k) ? "" : String.valueOf(msg.get(k)));
        if (profiles != null) for (Object p : profiles) this.profiles.add(String.valueOf(p));
        this.time = time;
    }

    public HashMap<String, String> getMessage() { return message; }

    public List<String> getProfiles() { return profiles; }

    public Long getTime() { return time; }
}
