package com.calvodex.o365.server.graphs;

/**
 * The dashboard's graph generator. It is the client-side GraphGenerator (chart options from a
 * data model, and modifyGraphDetails), under the name that O365DashboardHandler loads by
 * reflection and calls.
 */
public class GraphGenerator extends com.calvodex.o365.client.graphs.GraphGenerator {
}
