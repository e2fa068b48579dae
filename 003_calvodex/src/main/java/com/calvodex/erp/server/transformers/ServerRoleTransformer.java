/*
 * Turns a numeric server-role value into a comma-separated list of localized role names. 0 and 1
 * map to single roles. Three specific values with SERVER_VERSION "15.0", and one with "15.1", use
 * their own masks, and everything else is decoded bit by bit. On any exception, such as a
 * non-Integer value, the original value is returned unchanged.
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class ServerRoleTransformer extends DefaultTransformer
{
	 public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded)
	 {
		 if(value != null)
		 {
			 try
			 {
				 String role = new String();
				 int roleInt = (Integer)value;
				 String serverVersion = resultSet.getString("SERVER_VERSION");
				 if(roleInt == 1 )				//if front end server
				 	role = resourceBundle.getString("erp.report.organization.server.server_role_front_end_server");
				 else if (roleInt == 0)			//if back end server role value
				 	role = resourceBundle.getString("erp.report.organization.server.server_role_back_end_server");
				 else if((roleInt == 0x36 || roleInt == 0x4001 ||  roleInt == 0x4037 ) && serverVersion.equalsIgnoreCase("15.0"))
				 {
					 // For 0x4037 (16439) the client-access mask matches and leaves 54, which then
					 // matches mailbox, giving "client access, mailbox". 0x36 yields only mailbox
					 // and 0x4001 only client access. A null SERVER_VERSION throws only when
					 // roleInt is one of these values.
					 if((roleInt & 0x4001) == 16385)
					 {
						 role = resourceBundle.getString("erp.report.organization.server.server_role_client_access");
						 roleInt = roleInt -16385;
					 }
					 if((roleInt & 0x36) == 54)
					 {
						 if (role.length() != 0)
						     role = role +", ";
						 role = role + resourceBundle.getString("erp.report.organization.server.server_role_mailbox");
						 roleInt = roleInt -54;
					 }
				 }
				 else if(roleInt == 0x4037 && serverVersion.equalsIgnoreCase("15.1"))
				 {
					 if((roleInt & 0x4037) == 16439 )
					 {
						 role = resourceBundle.getString("erp.report.organization.server.server_role_mailbox");
						 roleInt = roleInt -16439;
					 }
				 }
				 else
				 {
					 // Bits are tested from 64 down to 2 and subtracted once matched, so the order
					 // of the list is fixed. For example, 38 (32+4+2) gives hub transport, client
					 // access, mailbox, and a value with none of these bits gives an empty string.
					 if((roleInt & 64)==64)						// and with edge transport role
					 {
						 role = resourceBundle.getString("erp.report.organization.server.server_role_edge_transport");
						 roleInt = roleInt -64;
					 }
					 if((roleInt & 32)==32)						//and with hub transport role
					 {
						 if (role.length() != 0)
							 role = role +", ";
						 role = role + resourceBundle.getString("erp.report.organization.server.server_role_hub_transport");
						 roleInt = roleInt -32;
					 }
					 if((roleInt & 16)==16)						//and with Unified Messaging role
					 {
						 if (role.length() != 0)
							 role = role +", ";
						 role = role + resourceBundle.getString("erp.report.organization.server.server_role_unified_messaging");
						 roleInt = roleInt -16;
					 }
					 if((roleInt & 4)==4)						//and with client access role
					 {
						 if (role.length() != 0)
						     role = role +", ";
						 role = role + resourceBundle.getString("erp.report.organization.server.server_role_client_access");
						 roleInt = roleInt -4;
					 }
					 if((roleInt & 2)==2)				//and with mailbox role
					 {
						 if (role.length() != 0)
						     role = role +", ";
						 role = role + resourceBundle.getString("erp.report.organization.server.server_role_mailbox");
						 roleInt = roleInt -2;
					 }
				 }
				 value = role;
			 }
			 catch(Exception e)
			 {
				 e.printStackTrace();
			 }
		 }
		 return value;
	 }
}
