/*
 * Renders mailbox or recipient address cells for configuration-driven reports. It swaps the
 * address for a display name, recipient name, type label or custom attribute value. The
 * configuration overload chooses one path from the column's transformer attribute, additional
 * operation and alias, in that priority. The helpers read the organisation's cached Exchange maps
 * keyed by upper-cased address, and the ResultSet overload always returns null.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CustomAttributeUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.Recipient;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class MailboxNameTransformer implements Transformer {
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet rs, Map<String, Object> columnConfMap,
			Map<String, String> parameters, Object retValue, boolean isExport, boolean isFileExport) {
		return null;
	}
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues,
			Object value, boolean isExport, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList,Map<String,Object> fullRow) {
		// A null value skips every branch and is returned as null.
		if(value != null)
		{
			if(columnConfiguration.getTransformerAttribute()!= null && columnConfiguration.getTransformerAttribute().equalsIgnoreCase("recipient_details"))
			{
				return getRecipientDetails(resourceBundle,value,columnConfiguration,inputValues);
			}
			else if(columnConfiguration.getAdditionalOperation()!= null && columnConfiguration.getAdditionalOperation().equalsIgnoreCase("CUSTOM"))
			{
				// custom attribute value for the "RECIPIENT_ADDRESS" & "MAIL_ADDRESS" columns
				String result = null;
				// Only these two column names query a custom attribute, each against its own table
				// and key column. Any other name leaves result null, so the cell shows "-".
				if(columnConfiguration.getColumnName().equalsIgnoreCase("RECIPIENT_ADDRESS")){
					result = CustomAttributeUtil.getCustomAttributeValue(value.toString(), "DIST_EMAIL",columnConfiguration.getColumnAlias(), "DistributionGroups");
				}else if(columnConfiguration.getColumnName().equalsIgnoreCase("MAIL_ADDRESS")){
					result = CustomAttributeUtil.getCustomAttributeValue(value.toString(), "MAILBOX_EMAIL",columnConfiguration.getColumnAlias() , "Mailbox");
				}
				if(result == null){
					result = "-";
				}else if(columnConfiguration.getDateFormat() != null || columnConfiguration.getViewName() != null){
					return new DefaultTransformer().renderCell(resourceBundle,columnConfiguration,inputValues,result,isExport,isLinkNeeded,columnConfigurationList,fullRow);
				}
				return CommonUtil.htmlEscape(result);
			}
			else if(columnConfiguration.getColumnAlias() != null && columnConfiguration.getColumnAlias().contains("MAILBOX_DISPLAY_NAME"))
			{
				// Unlike the other paths, a missing display name yields null here rather than the
				// original address.
				String displayName = getMailboxDisplayName(value.toString(),inputValues);
				return displayName != null ? CommonUtil.htmlEscape(displayName) : null;
			}
			// The default path shows "detail (address)". getRecipientDetails falls back to the
			// escaped address for unknown recipients, so an unknown address appears twice, as
			// "address (address)".
			Object temp = getRecipientDetails(resourceBundle, value, columnConfiguration, inputValues); 
				if(temp != null) {
					value = temp.toString()+" ("+CommonUtil.htmlEscape(value.toString())+")";
				}

		}
		return value;
	}
	private String getMailboxDisplayName(String emailId,Map<String,String> inputValues)
	{
		ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(Long.valueOf(Long.parseLong(inputValues.get("orgId"))));
		Map<String, Long> mailboxEmailIdMap = exchObjMap.getMailboxEmailMailboxIdMap();
		Map<Long, String> mailboxIdDisplayName = exchObjMap.getmailboxIdDisplayNameMap();
		String value = mailboxIdDisplayName.get(mailboxEmailIdMap.get(emailId.toUpperCase()));
		return value;
	}

	/**
	 * For the TYPE alias, a known recipient yields a localized label for MailUser or Contact and
	 * the escaped address for any other type. For other aliases it yields the escaped recipient
	 * name. An unknown address yields itself, escaped. orgId must be numeric.
	 */
	private Object getRecipientDetails(ResourceBundle resourceBundle, Object value, ColumnConfiguration columnConfiguration, Map<String, String> inputValues) {
		Long orgId = Long.parseLong(inputValues.get("orgId"));
		ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
		String columnAlias = columnConfiguration.getColumnAlias();
		// A null alias is treated as empty so the equalsIgnoreCase check below has a string to
		// compare.
		if(columnAlias == null)
		{
			columnAlias = "";
		}
		Map<String,Recipient> recipientMap = exchObjMap.getRecipientMailMap();
		Recipient recipient = recipientMap.get(value.toString().toUpperCase());
		if(recipient != null)
		{
			if(columnAlias.equalsIgnoreCase("TYPE"))
			{
				if(recipient.getType().equalsIgnoreCase("MailUser"))
				{	
					value = resourceBundle.getString("erp.report.customRecipientsTraffic.common.column_value_text_mail_enabled_user");
				}
				else if(recipient.getType().equalsIgnoreCase("Contact"))
				{
					value = resourceBundle.getString("erp.report.customRecipientsTraffic.common.column_value_text_contact");
				}
				else
				{
					value = CommonUtil.htmlEscape(value.toString());
				}
			}
			else
			{
				value = CommonUtil.htmlEscape(recipient.getName());
			}
		}
		else
		{
			value = CommonUtil.htmlEscape(value.toString());
		}
		return value;
	}

}
