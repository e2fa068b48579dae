/*
 * Names the Elasticsearch indices used for traffic data as shared string constants: raw sent and
 * received traffic, mailbox, group, OU and distribution-group totals, organisation summary, custom
 * recipient, server-to-server traffic and an email delay count index.
 */
package com.calvodex.erp.server.log;

public class ESIndexConstants {
    /**
     * A trailing asterisk makes these index patterns that match every index whose name starts with
     * the prefix.
     */
    public static final String RAW_SENT_TRAFFIC = "rawsenttraf*";
    public static final String RAW_RECEIVED_TRAFFIC = "rawrcvdtraf*";
    public static final String MAILBOX_SENT_TRAFFIC = "mailboxsenttraf";
    public static final String GROUP_SENT_TRAFFIC = "groupsenttraf";
    public static final String OU_SENT_TRAFFIC = "ousenttraf";
    public static final String DISTRIBUTION_GROUP_SENT_TRAFFIC = "distgroupsenttraf";
    public static final String MAILBOX_RECEIVE_TRAFFIC = "mailboxrcvdtraf";
    public static final String GROUP_RECEIVE_TRAFFIC = "grouprcvdtraf";
    public static final String OU_RECEIVE_TRAFFIC = "ourcvdtraf";
    public static final String DISTRIBUTION_GROUP_RECEIVE_TRAFFIC = "distgrouprcvdtraf";
    public static final String ORGANIZATION_SUMMARY_TRAFFIC = "orgsummarytraf";
    public static final String CUSTOM_RECIPIENT_TRAFFIC = "customrecptraf";
    public static final String SERVER_TO_SERVER_TRAFFIC = "servertoservertraf";

    public static final String EMAIL_DELAY_COUNT_INDEX = "emaildelaycount";

}
