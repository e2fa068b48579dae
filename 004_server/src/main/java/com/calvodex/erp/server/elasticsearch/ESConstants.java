/*
 * Holds the Elasticsearch settings the server shares: install paths read from system properties at
 * class load, date patterns, a numeric code table for query operators, and one shared schema
 * object per traffic document type. Each schema gives the document's field names, an update field
 * list that is null for most, and a wildcard index pattern. Callers reach the schemas through the
 * static constants, since every schema class but EmailDelayCountSchema has a private constructor.
 */
package com.calvodex.erp.server.elasticsearch;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ESConstants {

	
	/**
	 * Null when the server.home property is not set before this class loads; the value is read
	 * once and never refreshed.
	 */
	public static final String PRODUCT_ROOT_DIRECTORY = System.getProperty("server.home");
	/**
	 * Read once from CommonUtil when the class loads.
	 */
	public static final String BUILD_ARCHITECTURE = CommonUtil.getBuildArchitecture();
		
		
	/**
	 * Reads server.home itself rather than using PRODUCT_ROOT_DIRECTORY; if the property is unset,
	 * string concatenation makes the path begin with the text null.
	 */
	public static final String ES_YML_PATH = System.getProperty("server.home") + File.separator + "elasticsearch"+ File.separator + "config" + File.separator + "elasticsearch.yml";	

	
	/**
	 * Held as strings, so comparisons need equals rather than ==.
	 */
	public static final String BUILD_ARCHITECTURE_32_BIT = "32";
	public static final String BUILD_ARCHITECTURE_64_BIT = "64";

	
	/**
	 * The quoted 'T' is a literal separator; the pattern carries seconds but no milliseconds or
	 * time zone.
	 */
	public static final String ES_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	/**
	 * Unlike ES_DATE_FORMAT, this uses a space separator and three-digit milliseconds.
	 */
	public static final String MSG_TRACKING_LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	
	public static final String ESINDICES_TABLE = "EsIndices";
	
	public static final String INDEX_NAME = "INDEX_NAME";
	
	public static final Long ES_MIGRATON_COMPLETED = -1L;
	
	/**
	 * Gives each operator a fixed int code: 100 to 114 for the first group, 0 to 15 and 23 for the
	 * second, and 1000 for SCRIPT. Codes 104 and 16 to 22 have no constant.
	 */
	public enum Operator {
		MAX(100),
		AVG(101),
		SUM(102),
		COUNT(103),
		DATE_HISTOGRAM(105),
		TERMS(106),
		CARDINALITY(107),
		MIN(108),
		MIN_BUCKET(109),
		MAX_BUCKET(110),
		SUM_BUCKET(111),
		AVG_BUCKET(112),
		BUCKET_SCRIPT(113),
		BUCKET_SORT(114),
		
		EQUAL(0), NOT_EQUAL(1), LIKE(2), NOT_LIKE(3), GREATER_EQUAL(4), GREATER_THAN(5), LESS_EQUAL(6), LESS_THAN(7),
		IN(8), NOT_IN(9), STARTS_WITH(10), ENDS_WITH(11), CONTAINS(12), NOT_CONTAINS(13), BETWEEN(14), NOT_BETWEEN(15),
		MATCHES(23),
		SCRIPT(1000);
		/**
		 * Set only by the constructor; VALUES_MAP keys take its value when the enum initializes.
		 */
		int operator;
		/**
		 * Keyed by code and filled by the static block, which Java runs only after every constant
		 * exists; a repeated code would keep only the later constant.
		 */
		public static final HashMap<Integer, Operator> VALUES_MAP = new HashMap<Integer, Operator>();
		
		static {
			// values() returns the constants in declaration order, and since every code is
			// distinct each code maps to exactly one constant.
			for (Operator operator : values()) {
				VALUES_MAP.put(operator.getOperator(), operator);
			}
		}

		Operator(int val) {
			this.operator = val;
		}

		/**
		 * Returns null for any code without a constant, for example getOperator(104) or
		 * getOperator(20); the int is boxed for the map lookup.
		 */
		public static Operator getOperator(int val) {
			return VALUES_MAP.get(val);
		}

		/**
		 * Shares its name with the static lookup; Java picks this one when it is called with no
		 * argument on an instance.
		 */
		public int getOperator() {
			return operator;
		}
	}
	
	/**
	 * Built once, in this order, while ESConstants initializes; these are the shared instances
	 * callers use, and each holds only its field arrays.
	 */
	public static final RawSentTrafSchema RAW_SENT_TRAF_SCHEMA = new RawSentTrafSchema();
	public static final RawRcvdTrafSchema RAW_RCVD_TRAF_SCHEMA = new RawRcvdTrafSchema();
	public static final MailboxSentTrafSchema MAILBOX_SENT_TRAF_SCHEMA = new MailboxSentTrafSchema();
	public static final MailboxRcvdTrafSchema MAILBOX_RCVD_TRAF_SCHEMA = new MailboxRcvdTrafSchema();
	public static final UnknownSentTrafSchema UNKNOWN_SENT_TRAF_SCHEMA = new UnknownSentTrafSchema();
	public static final UnknownRcvdTrafSchema UNKNOWN_RCVD_TRAF_SCHEMA = new UnknownRcvdTrafSchema();
	public static final NdrTrafSchema NDR_TRAF_SCHEMA = new NdrTrafSchema();
	public static final ExternalDomainTableSchema EXTERNAL_DOMAIN_TABLE_SCHEMA = new ExternalDomainTableSchema();
	public static final ExternalUserTableSchema EXTERNAL_USER_TABLE_SCHEMA = new ExternalUserTableSchema();
	public static final ServerToServerTrafSchema SERVER_TO_SERVER_TRAF_SCHEMA = new ServerToServerTrafSchema();
	public static final OrgSummaryTrafSchema ORG_SUMMARY_TRAF_SCHEMA = new OrgSummaryTrafSchema();
	public static final CustomRecpTrafSchema CUSTOM_RECP_TRAF_SCHEMA = new CustomRecpTrafSchema();
	public static final EmailDelayCountSchema EMAIL_DELAY_COUNT_SCHEMA = new EmailDelayCountSchema();
	public static final OUSentTrafSchema OU_SENT_TRAF_SCHEMA = new OUSentTrafSchema();
	public static final OURcvdTrafSchema OU_RCVD_TRAF_SCHEMA = new OURcvdTrafSchema();
	public static final GroupSentTrafSchema GROUP_SENT_TRAF_SCHEMA = new GroupSentTrafSchema();
	public static final GroupRcvdTrafSchema GROUP_RCVD_TRAF_SCHEMA = new GroupRcvdTrafSchema();
	public static final DistGroupSentTrafSchema DIST_GROUP_SENT_TRAF_SCHEMA = new DistGroupSentTrafSchema();
	public static final DistGroupRcvdTrafSchema DIST_GROUP_RCVD_TRAF_SCHEMA = new DistGroupRcvdTrafSchema();
	

	/**
	 * Describes an Elasticsearch document type: its fields, the fields
	 * that may be updated and the index name pattern.
	 */
	public interface ESSchema {
		/**
		 * Implementations return field names in the order of their arrays; the lists are
		 * fixed-size views, so add or remove throws UnsupportedOperationException.
		 */
		public List<String> getFields();

		/**
		 * Within ESConstants only RawSentTrafSchema returns a list; every other schema returns
		 * null, so callers must check before iterating.
		 */
		public List<String> getUpdateFields();
		
		/**
		 * Each name ends with *, an Elasticsearch wildcard, so one schema matches every index that
		 * starts with the prefix.
		 */
		public String getIndexName();
	}

	

	/**
	 * Its fields carry no HASH_ID and only the destination server, unlike RawSentTrafSchema.
	 */
	public static class UnknownSentTrafSchema implements ESSchema {

		private UnknownSentTrafSchema() {
		}

		/**
		 * Package-private and not final; the list from getFields writes through to this array, so
		 * a set() on it changes the shared schema for every caller.
		 */
		String[] fields = new String[] {"DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS", "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "NO_OF_RECIPIENTS", "DATE" , "INTERNAL"};

		public List<String> getFields() {
			return Arrays.asList(fields);
		}

		@Override
		public List<String> getUpdateFields() {
			return null;
		}

		@Override
		public String getIndexName() {
			return "unknownsenttraf*";
		}

	}

	/**
	 * Receiving side of UnknownSentTrafSchema: SOURCE_SERVER_ID and DELIVERY_TIME take the places
	 * of DESTINATION_SERVER_ID and NO_OF_RECIPIENTS.
	 */
	public static class UnknownRcvdTrafSchema implements ESSchema {

		private UnknownRcvdTrafSchema() {
		}

		String[] fields = new String[] {"SOURCE_SERVER_ID","MESSAGE_ID", "RECIPIENT_ADDRESS", "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "DELIVERY_TIME", "DATE" , "INTERNAL"};

		public List<String> getFields() {
			return Arrays.asList(fields);
		}

		@Override
		public List<String> getUpdateFields() {
			return null;
		}

		@Override
		public String getIndexName() {
			return "unknownrcvdtraf*";
		}

	}
	/**
	 * The one schema with update fields; both names in updateFields also appear in fields, so an
	 * update touches only columns the document already has.
	 */
	public static class RawSentTrafSchema implements ESSchema {

		private RawSentTrafSchema() {
		}

		String[] fields = new String[] {"HASH_ID", "SOURCE_SERVER_ID", "DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_NAME", "RECIPIENT_ADDRESS", "SENDER_NAME", "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "NO_OF_RECIPIENTS", "DATE" , "EVENT_ID" , "INTERNAL" , "EXTERNAL_DOMAIN_NAME","TYPE","ACTUAL_RECIPIENTS_ADDRESS","ACTUAL_SENDER_ADDRESS","RECIPIENT_ADDRESS_TYPE","RECORD_CREATED_TIME","RECORD_UPDATED_TIME","RECIPIENT_TYPE","ORG_ID"};
		String[] updateFields = new String[] {"RECIPIENT_ADDRESS_TYPE", "RECORD_UPDATED_TIME"};
		
		public List<String> getFields() {
			return Arrays.asList(fields);
		}
		
		public List<String> getUpdateFields() {
			return Arrays.asList(updateFields);
		}

		@Override
		public String getIndexName() {
			return "rawsenttraf*";
		}
	}
	
	/**
	 * Compared with RawSentTrafSchema, it has DELIVERY_TIME and SENDER_TYPE in place of
	 * NO_OF_RECIPIENTS, EVENT_ID and RECIPIENT_TYPE, and returns null from getUpdateFields.
	 */
	public static class RawRcvdTrafSchema implements ESSchema {

			private RawRcvdTrafSchema() {
			}

			String[] fields = new String[] {"HASH_ID", "SOURCE_SERVER_ID", "DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_NAME", "RECIPIENT_ADDRESS", "SENDER_NAME","SENDER_ADDRESS", "MESSAGE_SUBJECT","MESSAGE_SIZE","DATE","DELIVERY_TIME","INTERNAL","EXTERNAL_DOMAIN_NAME","TYPE","ACTUAL_RECIPIENTS_ADDRESS","ACTUAL_SENDER_ADDRESS","RECIPIENT_ADDRESS_TYPE", "RECORD_CREATED_TIME","RECORD_UPDATED_TIME","SENDER_TYPE","ORG_ID" };

			public List<String> getFields() {
				return Arrays.asList(fields);
			}

			@Override
			public List<String> getUpdateFields() {
				return null;
			}
			
			@Override
			public String getIndexName() {
				return "rawrcvdtraf*";
			}
	}
	/**
	 * Shares the raw sent fields up to DATE plus INTERNAL, TYPE, RECORD_CREATED_TIME and ORG_ID,
	 * and adds EVENT_SOURCE, the NDR_ fields and the domain id and name, with none of the
	 * address-type or actual-address fields.
	 */
	public static class NdrTrafSchema implements ESSchema {

		private NdrTrafSchema() {
		}

		String[] fields = new String[] {"HASH_ID", "SOURCE_SERVER_ID", "DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_NAME", "RECIPIENT_ADDRESS", "SENDER_NAME", "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "NO_OF_RECIPIENTS", "DATE" , "EVENT_SOURCE" , "NDR_CODE_ID" , "NDR_POSSIBLE_CAUSE" , "INTERNAL" ,"NDR_INTERNAL","DOMAIN_ID","DOMAIN_NAME","TYPE","RECORD_CREATED_TIME","ORG_ID"};

		public List<String> getFields() {
			return Arrays.asList(fields);
		}

		@Override
		public List<String> getUpdateFields() {
			return null;
		}
		
		@Override
		public String getIndexName() {
			return "ndrtraf*";
		}
	}
	
	/**
	 * Three-field documents: a HASH_ID, the domain name and CREATION_TIME.
	 */
	public static class ExternalDomainTableSchema implements ESSchema {

		private ExternalDomainTableSchema() {
		}

		String[] fields = new String[] {"HASH_ID", "EXTERNAL_DOMAIN_NAME", "CREATION_TIME"};

		public List<String> getFields() {
			return Arrays.asList(fields);
		}

		@Override
		public List<String> getUpdateFields() {
			return null;
		}
		
		@Override
		public String getIndexName() {
			return "externaldomaintable*";
		}
	}
	
	/**
	 * Same shape as ExternalDomainTableSchema, with EXTERNAL_USER_EMAIL as the value field.
	 */
	public static class ExternalUserTableSchema implements ESSchema {

		private ExternalUserTableSchema() {
		}

		String[] fields = new String[] {"HASH_ID","EXTERNAL_USER_EMAIL","CREATION_TIME"};

		public List<String> getFields() {
			return Arrays.asList(fields);
		}

		@Override
		public List<String> getUpdateFields() {
			return null;
		}
		
		@Override
		public String getIndexName() {
			return "externalusertable*";
		}
	}
	
	/**
	 * Counts per MAIL_ADDRESS and DATE, with number and volume split into internal and external,
	 * TO, CC and BCC counts, department, SERVER_ID and ORG_ID.
	 */
	public static class MailboxSentTrafSchema implements ESSchema {

		private MailboxSentTrafSchema() {
		}

		String[] fields = new String[] {"HASH_ID", "MAIL_ADDRESS", "DATE" , "NO_OF_MSGS_SENT", "VOL_OF_MSGS_SENT","ACTUAL_NO_OF_MSGS_SENT",  "NO_OF_INT_MSGS_SENT", "VOL_OF_INT_MSGS_SENT", "NO_OF_EXT_MSGS_SENT", "VOL_OF_EXT_MSGS_SENT", "TO_STATUS_COUNT",  "BCC_STATUS_COUNT", "CC_STATUS_COUNT","DEPARTMENT_NAME","DEPARTMENT_ID", "SERVER_ID", "ORG_ID"};

		public List<String> getFields() {
			return Arrays.asList(fields);
		}

		@Override
		public List<String> getUpdateFields() {
			return null;	
		}
		
		@Override
		public String getIndexName() {
			return "mailboxsenttraf*";
		}
		
	}
	
/**
 * Received counterpart of MailboxSentTrafSchema, without an ACTUAL_NO_OF_MSGS field.
 */
public static class MailboxRcvdTrafSchema implements ESSchema {

		private MailboxRcvdTrafSchema() {
		}

		String[] fields = new String[] {"HASH_ID", "MAIL_ADDRESS", "DATE" , "NO_OF_MSGS_RCVD", "VOL_OF_MSGS_RCVD", "NO_OF_INT_MSGS_RCVD", "NO_OF_EXT_MSGS_RCVD", "VOL_OF_EXT_MSGS_RCVD", "TO_STATUS_COUNT",  "BCC_STATUS_COUNT", "CC_STATUS_COUNT", "DEPARTMENT_NAME", "DEPARTMENT_ID","SERVER_ID", "ORG_ID"};

		public List<String> getFields() {
			return Arrays.asList(fields);
		}

		@Override
		public List<String> getUpdateFields() {
			return null;
		}
		
		@Override
		public String getIndexName() {
			return "mailboxrcvdtraf*";
		}
}
	
	/**
	 * Carries no HASH_ID; its fields pair source and destination server with DATE, counts, volume
	 * and minimum, maximum and average delivery time.
	 */
	public static class ServerToServerTrafSchema implements ESSchema {

		private ServerToServerTrafSchema() {
		}

		String[] fields = new String[] {"SOURCE_SERVER_ID", "DESTINATION_SERVER_ID", "DATE" , "NO_OF_MSGS_SENT", "VOL_OF_MSGS_SENT", "MINIMUM_DELIVERY_TIME", "MAXIMUM_DELIVERY_TIME", "AVERAGE_DELIVERY_TIME" };

		public List<String> getFields() {
			return Arrays.asList(fields);
		}

		@Override
		public List<String> getUpdateFields() {
			return null;
		}
		
		@Override
		public String getIndexName() {
			return "servertoservertraf*";
		}
	}
	
	/**
	 * Holds sent and received totals in one document and, unlike the other traffic schemas, lists
	 * no DATE field.
	 */
	public static class OrgSummaryTrafSchema implements ESSchema {

		private OrgSummaryTrafSchema() {
		}

		String[] fields = new String[] {"ORG_ID", "NO_OF_MSGS_SENT", "VOL_OF_MSGS_SENT" , "ACTUAL_NO_OF_MSGS_SENT", "NO_OF_INT_MSGS_SENT", "NO_OF_EXT_MSGS_SENT","VOL_OF_INT_MSGS_SENT" , "VOL_OF_EXT_MSGS_SENT" , "NO_OF_MSGS_RCVD" , "VOL_OF_MSGS_RCVD" , "NO_OF_INT_MSGS_RCVD" , "NO_OF_EXT_MSGS_RCVD" , "VOL_OF_INT_MSGS_RCVD" ,"VOL_OF_EXT_MSGS_RCVD" };

		public List<String> getFields() {
			return Arrays.asList(fields);
		}

		@Override
		public List<String> getUpdateFields() {
			return null;
		}
		
		@Override
		public String getIndexName() {
			return "orgsummarytraf*";
		}
	}
	
	/**
	 * Counts and volume per domain, custom recipient and TYPE on a DATE, without a HASH_ID.
	 */
	public static class CustomRecpTrafSchema implements ESSchema {

		private CustomRecpTrafSchema() {
		}

		String[] fields = new String[] {"DOMAIN_ID","DOMAIN_NAME","USER_CUSTOMRECPTRAF","CUSTOM_RECP","ORG_ID","DATE","NO_OF_MSGS","VOL_OF_MSGS","TYPE"};

		public List<String> getFields() {
			return Arrays.asList(fields);
		}

		@Override
		public List<String> getUpdateFields() {
			return null;
		}
		
		@Override
		public String getIndexName() {
			return "customrecptraf*";
		}
	}
	
	/**
	 * Unlike the other schemas, it has a public default constructor and no field array, so new
	 * instances can be made anywhere.
	 */
	public static class EmailDelayCountSchema implements ESSchema {

		@Override
		public List<String> getFields() {
			// Builds a new array and list on each call, so a set() on the result does not reach
			// later calls.
			return Arrays.asList(new String[]{"ORG_ID","RCVD_DATE","DELIVERY_SECONDS","TOTAL_COUNT"});
	
		}

		@Override
		public List<String> getUpdateFields() {
			return null;
		}
		
		@Override
		public String getIndexName() {
			return "emaildelaycount*";
		}
	}
	
	
	/**
	 * Uses DISTINGUISHED_NAME and NAME where the mailbox schemas use MAIL_ADDRESS; otherwise it
	 * mirrors MailboxSentTrafSchema without the department fields.
	 */
	public static class OUSentTrafSchema implements ESSchema {

		private OUSentTrafSchema() {
		}

		String[] fields = new String[] {"HASH_ID", "DISTINGUISHED_NAME", "NAME", "DATE", "NO_OF_MSGS_SENT","VOL_OF_MSGS_SENT","ACTUAL_NO_OF_MSGS_SENT", "NO_OF_INT_MSGS_SENT", "VOL_OF_INT_MSGS_SENT", "NO_OF_EXT_MSGS_SENT", "VOL_OF_EXT_MSGS_SENT", "TO_STATUS_COUNT", "BCC_STATUS_COUNT", "CC_STATUS_COUNT","SERVER_ID", "ORG_ID"};

		public List<String> getFields() {
			return Arrays.asList(fields);
		}

		@Override
		public List<String> getUpdateFields() {
			return null;	
		}
		
		@Override
		public String getIndexName() {
			return "ousenttraf*";
		}
	}
	
	/**
	 * Received side of OUSentTrafSchema, without TO, CC or BCC counts.
	 */
	public static class OURcvdTrafSchema implements ESSchema {

		private OURcvdTrafSchema() {
		}

		String[] fields = new String[] {"HASH_ID", "DISTINGUISHED_NAME", "NAME", "DATE", "NO_OF_MSGS_RCVD", "VOL_OF_MSGS_RCVD", "NO_OF_INT_MSGS_RCVD", "NO_OF_EXT_MSGS_RCVD", "VOL_OF_EXT_MSGS_RCVD", "SERVER_ID", "ORG_ID"};

		public List<String> getFields() {
			return Arrays.asList(fields);
		}

		@Override
		public List<String> getUpdateFields() {
			return null;	
		}
		
		@Override
		public String getIndexName() {
			return "ourcvdtraf*";
		}
	}	
	
	
	/**
	 * Same counts as OUSentTrafSchema, with a GUID in place of the name fields.
	 */
	public static class GroupSentTrafSchema implements ESSchema {

		private GroupSentTrafSchema() {
		}

		String[] fields = new String[] {"HASH_ID", "GUID", "DATE", "NO_OF_MSGS_SENT","VOL_OF_MSGS_SENT","ACTUAL_NO_OF_MSGS_SENT", "NO_OF_INT_MSGS_SENT", "VOL_OF_INT_MSGS_SENT", "NO_OF_EXT_MSGS_SENT", "VOL_OF_EXT_MSGS_SENT", "TO_STATUS_COUNT", "BCC_STATUS_COUNT", "CC_STATUS_COUNT","SERVER_ID", "ORG_ID"};

		public List<String> getFields() {
			return Arrays.asList(fields);
		}

		@Override
		public List<String> getUpdateFields() {
			return null;	
		}
		
		@Override
		public String getIndexName() {
			return "groupsenttraf*";
		}
	}
	
	/**
	 * Received side of GroupSentTrafSchema, again without TO, CC or BCC counts.
	 */
	public static class GroupRcvdTrafSchema implements ESSchema {

		private GroupRcvdTrafSchema() {
		}

		String[] fields = new String[] {"HASH_ID", "GUID", "DATE", "NO_OF_MSGS_RCVD", "VOL_OF_MSGS_RCVD", "NO_OF_INT_MSGS_RCVD", "NO_OF_EXT_MSGS_RCVD", "VOL_OF_EXT_MSGS_RCVD", "SERVER_ID", "ORG_ID"};

		public List<String> getFields() {
			return Arrays.asList(fields);
		}

		@Override
		public List<String> getUpdateFields() {
			return null;	
		}
		
		@Override
		public String getIndexName() {
			return "grouprcvdtraf*";
		}
	}
	
	/**
	 * Same counts as GroupSentTrafSchema, but addressed by MAIL_ADDRESS instead of GUID.
	 */
	public static class DistGroupSentTrafSchema implements ESSchema {

		private DistGroupSentTrafSchema() {
		}

		String[] fields = new String[] {"HASH_ID","MAIL_ADDRESS","DATE","NO_OF_MSGS_SENT","VOL_OF_MSGS_SENT","ACTUAL_NO_OF_MSGS_SENT","NO_OF_INT_MSGS_SENT","VOL_OF_INT_MSGS_SENT","NO_OF_EXT_MSGS_SENT","VOL_OF_EXT_MSGS_SENT","TO_STATUS_COUNT","BCC_STATUS_COUNT","CC_STATUS_COUNT","SERVER_ID","ORG_ID"};

		public List<String> getFields() {
			return Arrays.asList(fields);
		}

		@Override
		public List<String> getUpdateFields() {
			return null;	
		}
		
		@Override
		public String getIndexName() {
			return "distgroupsenttraf*";
		}
	}

	/**
	 * Unlike OURcvdTrafSchema and GroupRcvdTrafSchema, this received schema keeps the TO, BCC and
	 * CC counts.
	 */
	public static class DistGroupRcvdTrafSchema implements ESSchema {

		private DistGroupRcvdTrafSchema() {
		}

		String[] fields = new String[] {"HASH_ID","MAIL_ADDRESS","DATE", "NO_OF_MSGS_RCVD", "VOL_OF_MSGS_RCVD", "NO_OF_INT_MSGS_RCVD","NO_OF_EXT_MSGS_RCVD","VOL_OF_EXT_MSGS_RCVD","TO_STATUS_COUNT","BCC_STATUS_COUNT","CC_STATUS_COUNT","SERVER_ID","ORG_ID"};

		public List<String> getFields() {
			return Arrays.asList(fields);
		}

		@Override
		public List<String> getUpdateFields() {
			return null;	
		}
		
		@Override
		public String getIndexName() {
			return "distgrouprcvdtraf*";
		}
	}
}
