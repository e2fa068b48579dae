/*
 * Declares an interface with no members.
 */
package com.calvodex.erp.server.queue;

public interface Queue {
}
