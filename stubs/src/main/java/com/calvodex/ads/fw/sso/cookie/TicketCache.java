// Stand-in for the maker's framework (com.calvodex.ads.fw.sso.cookie.TicketCache): where issued or received tickets are
// kept, by ticket value.
package com.calvodex.ads.fw.sso.cookie;

public interface TicketCache {
    void add(Ticket ticket);

    /** The ticket, or null when unknown or expired. */
    Ticket get(String ticket);

    void update(Ticket ticket);

    void delete(String ticket);
}
