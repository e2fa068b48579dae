/*
 * Gathers the string constants that dashboard code shares for its graphs and widgets: dotted erp.*
 * keys, English display titles, and plain graph and module identifiers. They are public static
 * finals so every caller uses one spelling.
 */
package com.calvodex.erp.server.constants;

public class DashboardConstants
{
    /**
     * The sent and received graph keys each pair with the display title declared on the line right
     * after them.
     */
    public static final String SENT_MESSAGES_GRAPH                    = "erp.common.text_sent";
    public static final String SENT_MESSAGES_GRAPH_DISPLAY_NAME       = "Top Server Traffic Messages Sent";
    public static final String RECIEVED_MESSAGES_GRAPH                = "erp.common.text_received";
    public static final String RECIEVED_MESSAGES_GRAPH_DISPLAY_NAME   = "Top Server Traffic Messages Received";
    public static final String ORG_TRAFFIC_SUMMARY                    = "erp.home.graph_heading_text_org_traffic_no_of_msg";
    public static final String ORG_HEALTH                             = "orgMonitoringSummary";
    public static final String RECENT_ALERTS                          = "erp.home.layout.container.recent_alerts";
    public static final String ORG_TRAFFIC_SUMMARY_DISPLAY_NAME       = "Organization Traffic Summary";
    public static final String ORG_MONITORING_SUMMARY                 = "Organization Monitoring Summary";
    public static final String DASHBOARD_GRAPH                        = "graph";
    public static final String ORG_TRAFFIC_GRAPH_MODULE               = "orgTrafficGraph" ;
}
