/*
 * Shared string constants for the layout component code. They name the three main tables
 * (O365LayoutComponentGroup, O365LayoutComponents, O365Components) and the keys used both as
 * database column names and as JSON keys; COMPONENT_GROUP_ID, for instance, filters queries and
 * also keys toJSON output.
 */
package com.calvodex.o365.server.management.components;

public interface LayoutConstants {
    /**
     * Constants whose values start with O365 are table names passed to queries; the rest are
     * column or JSON key names.
     */
    String O365_LAYOUT_COMPONENT_GROUP = "O365LayoutComponentGroup";
    String COMPONENT_GROUP_ID="COMPONENT_GROUP_ID";
    String PARENT_GROUP_ID="PARENT_GROUP_ID";
    String DISPLAY_NAME="DISPLAY_NAME";
    String IS_ENABLED ="IS_ENABLED";
    String PRIORITY="PRIORITY";
    String INPUT_FIELDS="INPUT_FIELDS";
    String CHILD_GROUPS="CHILD_GROUPS";
    String EMBER_COMPONENT="EMBER_COMPONENT";
    String COMPONENT_HANDLER="COMPONENT_HANDLER";
    String DATA_TABLE="DATA_TABLE";
    String LAYOUT_COMPONENT_ID="LAYOUT_COMPONENT_ID";
    String COMPONENT_ID="COMPONENT_ID";
    String PARM_NAME="PARM_NAME";
    String IS_VISIBLE="IS_VISIBLE";
    String IS_MANDATORY="IS_MANDATORY";
    String REGEX="REGEX";
    String VALUE="VALUE";
    String O365_LAYOUT_COMPONENTS="O365LayoutComponents";
    String O365_COMPONENTS="O365Components";
    String SERVER_VALUE="SERVER_VALUE";
    String CLIENT_VALUE="CLIENT_VALUE";
    String RADIO_FIELDS="RADIO_FIELDS";
    String O365_DROPDOWN_RADIO_MENU_VALS="O365DropdownRadioMenuVals";
    /**
     * The constant name differs in spelling from its value, and the JSON key actually written or
     * read is "SELECT_FIELDS".
     */
    String SELECT_FILEDS="SELECT_FIELDS";
    String LICENSE_DETAILS="LICENSE_DETAILS";
    String PARM_VALUE="PARM_VALUE";
    String IS_CHECKED="IS_CHECKED";
    String SERVICES="SERVICES";
    String TOOL_TIP="TOOL_TIP";
    String O365_LAYOUT_COMPONENT_RULES="O365LayoutComponentRules";
    String AFFECTED_COMPONENT_ID="AFFECTED_COMPONENT_ID";
    String ACTION="ACTION";
    String LAYOUT_CONSTRAINS="LAYOUT_CONSTRAINS";
    String CONDITION="CONDITION";
    String COMPONENT_NAME="COMPONENT_NAME";
    String INPUT_FIELD_TYPE="INPUT_FIELD_TYPE";
    String O365_COMPONENT_VS_REPORT_COLUMNS="O365ComponentsVsReportColumns";
    String DATA_TYPE="DATA_TYPE";
    String PLACE_HOLDER_TEXT="PLACE_HOLDER_TEXT";
}
