/*
 * Declares one callback through which an implementation receives a message string.
 */
package com.calvodex.erp.server.log;

public interface ILogCopy {

    void callback(String message);
}
