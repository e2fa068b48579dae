package com.calvodex.erp.server.gathering;

/**
 * The white space (free space) figures of one private store, as queued for the WhiteSpaceQueue by
 * the store gathering; the queue groups them by registration.
 */
public interface Whitespace {

	Long getRegistrationID();
}
