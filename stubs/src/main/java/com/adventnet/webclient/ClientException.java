// Stand-in for the maker's web client framework (com.adventnet.webclient.ClientException).
package com.adventnet.webclient;

public class ClientException extends Exception {
    public ClientException(String message) { super(message); }
}
