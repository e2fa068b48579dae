// Stand-in for the maker's usage-tracking client (com.me.tools.upload.Response): the answer to an upload.
package com.me.tools.upload;

public class Response {
}
