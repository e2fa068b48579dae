// Stand-in for the maker's framework (com.calvodex.ads.fw.sso.cookie.TicketCacheImpl, TicketHandler's default cache):
// tickets kept in memory; expired ones are dropped when looked up.
package com.calvodex.ads.fw.sso.cookie;

import java.util.concurrent.ConcurrentHashMap;

public class TicketCacheImpl implements TicketCache {
    private static final ConcurrentHashMap<String, Ticket> TICKETS = new ConcurrentHashMap<String, Ticket>();

    public void add(Ticket t) { if (t != null && t.ticket != null) TICKETS.put(t.ticket, t); }

    public Ticket get(String ticket) {
        Ticket t = ticket == null ? null : TICKETS.get(ticket);
        if (t != null && t.isExpired()) { TICKETS.remove(ticket); return null; }
        return t;
    }

    public void update(Ticket t) { add(t); }

    public void delete(String ticket) { if (ticket != null) TICKETS.remove(ticket); }
}
