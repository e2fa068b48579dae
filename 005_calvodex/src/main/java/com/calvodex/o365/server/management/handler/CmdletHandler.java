/*
 * Builds PowerShell command text from a template and per-attribute rules. Callers register
 * attributes through the add and set methods, which lower-case every name, and set cmdlet,
 * objectType and isDefaultAppend. They then call build to fill the select-columns placeholder and,
 * for shared mailboxes, prefix a mailbox check. getCmdletForInput turns a lower-case
 * attribute-to-value map into a command, either appending -name value pairs after the template or
 * replacing %name% placeholders inside it. Static helpers render PowerShell arrays and hashtables
 * with single quotes escaped, recognise null and true values, and expand date-range placeholders.
 */
package com.calvodex.o365.server.management.handler;

import com.calvodex.o365.server.management.ObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class CmdletHandler {
    public static Logger logger = Logger.getLogger("O365TaskLogger");

    /**
     * Input names, in the order they are appended or substituted.
     */
    public ArrayList<String> inputAttribs = new ArrayList<>();
    public ArrayList<String> outputAttribs = new ArrayList<>();
    public ArrayList<String> mandatoryAttribs = new ArrayList<>();
    /**
     * Values used when an input is missing or blank; a null-like default leaves the attribute out.
     */
    public HashMap<String, String> defaultValueMap = new HashMap<>();
    public HashMap<String, ObjectType> attributeVsDataType = new HashMap<>();
    /**
     * Attributes whose values are wrapped in single quotes, with embedded quotes doubled.
     */
    public ArrayList<String> closeWithQuotes = new ArrayList<>();
    /**
     * At least one of these must be a key of the input map.
     */
    public ArrayList<String> identityAttribs = new ArrayList<>();
    public String cmdlet;
    /**
     * True selects appending and false selects placeholder replacement. It must be non-null when
     * getCmdletForInput dispatches, since it is unboxed there.
     */
    public Boolean isDefaultAppend;
    public String[] outputAttribsArray;
    /**
     * build compares it case-insensitively with SHARED_MAILBOXES, so it must be set before build
     * runs.
     */
    public String objectType;

    /**
     * Renders a PowerShell array literal; e.g. [a, it's] becomes @('a','it''s'), and an empty list
     * gives @().
     */
    public static String getArrayListString(ArrayList<String> listItems) {
        StringBuilder result = new StringBuilder("@(");
        Iterator<String> itr = listItems.iterator();
        while (itr.hasNext()) {
            String val = itr.next();
            result.append("'").append(quoteLiteral(val)).append("'");
            if (itr.hasNext()) {
                result.append(",");
            }
        }
        result.append(")");
        return result.toString();
    }

    /**
     * Renders a PowerShell hashtable literal in the map's iteration order; e.g. {k=v, n=null}
     * gives @{'k'='v';'n'=$null}. Values that already start with @{ or @( are inserted unquoted,
     * so nested literals stay live.
     */
    public static String getHashMapString(Map<String, String> map) {
        StringBuilder result = new StringBuilder("@{");
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            result.append("'").append(quoteLiteral(entry.getKey())).append("'=");
            String value = entry.getValue();
            if (!isPowerShellNullString(value)) {
                if (value.startsWith("@{") || value.startsWith("@(")) {
                    result.append(value);
                } else {
                    result.append("'").append(quoteLiteral(value)).append("'");
                }
            } else {
                result.append("$null");
            }
            if (iterator.hasNext()) {
                result.append(';');
            }
        }
        return result.append("}").toString();
    }

    public static String getReplacedDateRangeCmdlet(String cmdlet, String parameter, String value) {
        boolean isPowerShellNullValue = isPowerShellNullString(value);
        // Looks for a placeholder of the form %param:#NameA,NameB#% with a space on each side.
        // matches() needs the whole command to fit, and the greedy start group takes the last such
        // placeholder.
        Pattern dateRangePattern = Pattern.compile("(?<cmdletStart>.*) (?<timePeriod>%(?<paramter>" + parameter + "):#(?<dateRangeParms>[a-zA-Z].*,[a-zA-Z].*)#%) (?<cmdletEnd>.*)");
        Matcher dateRangeMatcher = dateRangePattern.matcher(cmdlet);
        // Loops because the rebuilt command is matched again, so every occurrence is expanded in
        // turn.
        while (dateRangeMatcher.matches()) {
            String[] splitString = new String[]{dateRangeMatcher.group("cmdletStart"), dateRangeMatcher.group("timePeriod"), dateRangeMatcher.group("cmdletEnd")};
            if (isPowerShellNullValue) {
                // A null-like value drops the placeholder entirely; e.g. 'Search %d:#Start,End#%
                // -X' becomes 'Search -X'.
                return splitString[0] + " " + splitString[2];
            }
            String middleString = "";
            String[] parms = dateRangeMatcher.group("dateRangeParms").split(",");
            String[] valuesArray = value.split(",");
            // Values whose parts start with digits are read as epoch milliseconds; e.g. 1000,2000
            // with names Start,End gives -Start (Get-date(...AddMilliseconds(1000))) -End
            // (...AddMilliseconds(2000)). Null-like parts are skipped, so 1000,null sets only
            // Start.
            if (isNumberArray(value)) {
                for (int valItr = 0; valItr < valuesArray.length; valItr++) {
                    if (!isPowerShellNullString(valuesArray[valItr])) {
                        middleString += "-" + parms[valItr] + " (Get-date((Get-Date -day 1 -month 1 -year 1970).AddMilliseconds(" + valuesArray[valItr] + "))) ";
                    }
                }
            } else {
                // Other values are passed as written, paired with the names by position.
                for (int valItr = 0; valItr < valuesArray.length; valItr++) {
                    if (!isPowerShellNullString(valuesArray[valItr])) {
                        middleString += "-" + parms[valItr] + " " + valuesArray[valItr] + " ";
                    }
                }
            }
            cmdlet = splitString[0] + " " + middleString + splitString[2] + " ";
            // reset points the matcher at the rebuilt command.
            dateRangeMatcher.reset(cmdlet);
        }
        return cmdlet;
    }

    /**
     * Doubles ASCII and typographic single quotes, which is the escape for text inside a
     * PowerShell single-quoted string; e.g. it's becomes it''s. Null passes through as null.
     */
    private static String quoteLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
    }

    /**
     * Only checks that each comma-separated part starts with a digit, so 12,3x passes. An empty
     * string fails because its single part is empty.
     */
    public static boolean isNumberArray(String strToCheck) {
        String[] commaSepVals = strToCheck.split(",");
        for (String commaSepVal : commaSepVals) {
            if (!commaSepVal.matches("[0-9].*")) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for null, for blank text, or for $null or null in any case after trimming.
     */
    public static boolean isPowerShellNullString(String powershellValue) {
        if (isNullString(powershellValue))
            return true;
        powershellValue = powershellValue.trim();
        return powershellValue.equalsIgnoreCase("$null") || powershellValue.equalsIgnoreCase("null");
    }

    public static boolean isNullString(String stringToCheck) {
        return stringToCheck == null || stringToCheck.isEmpty() || stringToCheck.trim().isEmpty();
    }

    public static boolean containsAny(Collection<?> objectCollection, Collection<?> checkWithObjectCollection) {
        for (Object chk : checkWithObjectCollection) {
            if (objectCollection.contains(chk))
                return true;
        }
        return false;
    }

    /**
     * Accepts a Boolean, or the strings true and $true in any case but untrimmed. Anything else,
     * including null, is false.
     */
    public static boolean isPowerShellTrue(Object val) {
        if (val != null) {
            if (val instanceof Boolean) {
                return (Boolean) val;
            } else if (val instanceof String) {
                if (!isNullString((String) val)) {
                    if (((String) val).equalsIgnoreCase("$true") || ((String) val).equalsIgnoreCase("true")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public CmdletHandler build() {
        // Array copy of the output names at build time; names added later are not reflected in it.
        outputAttribsArray = outputAttribs.toArray(new String[outputAttribs.size()]);
        if (!outputAttribs.isEmpty()) {
            // Runs only when outputs exist; e.g. outputs [displayname, mail] turn %selectcolumns%
            // into Select displayname,mail. Otherwise the placeholder is left as it is.
            cmdlet = cmdlet.replace("%selectcolumns%", "Select " + StringUtils.join(outputAttribs, ","));
        }
        if(objectType.equalsIgnoreCase("SHARED_MAILBOXES")){
            // Prefixes a check that loads the mailbox named by %identity% and raises an
            // ObjectNotFound error unless it is a shared mailbox. %identity% is filled in later,
            // when the command is generated.
            cmdlet = "$mailbox = Get-Mailbox -Identity %identity%;if($mailbox -eq $null -or $mailbox.RecipientTypeDetails -ne 'SharedMailbox'){Write-Error \"user not found\" -ErrorId \"ObjectNotFound\"; break; };"+cmdlet;
        }
        return this;
    }

    public void addInputAttribute(String attribute) {
        // Names are lower-cased here, so input map keys must be lower-case to be found.
        inputAttribs.add(attribute.toLowerCase());
    }

    public void addOutputAttribute(String attribute) {
        outputAttribs.add(attribute.toLowerCase());
    }

    public void addMandatoryAttribute(String attribute) {
        mandatoryAttribs.add(attribute.toLowerCase());
    }

    public void addDefaultValue(String attribute, String value) {
        defaultValueMap.put(attribute.toLowerCase(), value);
    }

    public void addIdentityAttribute(String attribute) {
        identityAttribs.add(attribute.toLowerCase());
    }

    public void closeAttributeWithQuote(String attribute) {
        closeWithQuotes.add(attribute.toLowerCase());
    }

    public void setAttributeDataType(String attribute, ObjectType objectType) {
        attributeVsDataType.put(attribute.toLowerCase(), objectType);
    }

    public String getCmdletForInput(HashMap<String, String> attribsVsInput) {
        logger.log(Level.FINE, "getCmdletForInput ::" + attribsVsInput);
        logger.log(Level.FINE, "identity attribs::" + identityAttribs.toString());

        // Only the presence of a key is checked, not whether its value is blank.
        if (!containsAny(identityAttribs, attribsVsInput.keySet())) {
            throw new IllegalArgumentException("Input doesn't contain identity attribute");
        }
        if (isDefaultAppend) {
            return getDefaultMethodCmdlet(attribsVsInput);
        }
        return getAppendMethodCmdlet(attribsVsInput);
    }

    private String getDefaultMethodCmdlet(HashMap<String, String> attribsVsInput) {
        String cmdlet = this.cmdlet;
        // Fills the %identity% left by build's mailbox check with the raw identity value.
        if (attribsVsInput.containsKey("identity") && objectType.equalsIgnoreCase("SHARED_MAILBOXES")) {
            cmdlet = cmdlet.replace("%identity%",attribsVsInput.get("identity"));
        }
        StringBuilder cmdletBuilder = new StringBuilder(cmdlet);
        // Parameters follow the inputAttribs order; e.g. template Set-X with identity quoted and
        // value it's gives Set-X -identity 'it''s' .
        for (String inputAttrib : inputAttribs) {
            String stringToAppend = attribsVsInput.get(inputAttrib);

            // A mandatory input with no value and no default is rejected with an exception.
            if (isNullString(stringToAppend) && (!defaultValueMap.containsKey(inputAttrib)) && mandatoryAttribs.contains(inputAttrib)) {
                throw new IllegalArgumentException("Mandatory field '" + inputAttrib + "' is missing");
            }
            if (isNullString(stringToAppend)) {
                // The default is written back into the caller's map unless it is null-like, so the
                // caller sees the value used.
                stringToAppend = defaultValueMap.get(inputAttrib);
                if (!isPowerShellNullString(stringToAppend)) {
                    attribsVsInput.put(inputAttrib, stringToAppend);
                }
            }
            boolean closeWithQuote = closeWithQuotes.contains(inputAttrib);

            // Null-like values add nothing, so optional empty inputs are left out of the command.
            if (!isPowerShellNullString(stringToAppend)) {
                cmdletBuilder.append(" -").append(inputAttrib);
                if (closeWithQuote) {
                    cmdletBuilder.append(" '").append(quoteLiteral(stringToAppend)).append("' ");
                } else {
                    ObjectType type = attributeVsDataType.get(inputAttrib);
                    // Every unquoted attribute needs a registered data type, since a switch on a
                    // null enum throws NullPointerException. BOOLEAN values are converted to their
                    // PowerShell form; any other type is appended as written.
                    switch (type) {
                        case BOOLEAN:
                            cmdletBuilder.append(" ").append(UIDataHandler.getPowerShellValueForDBValue("BOOLEAN", stringToAppend)).append(" ");
                            break;
                        default:
                            cmdletBuilder.append(" ").append(stringToAppend).append(" ");
                    }
                }
            }
        }
        logger.log(Level.FINE, "Cmdlet ::" + cmdletBuilder.toString());
        return cmdletBuilder.toString();
    }

    /**
     * Fills %name% placeholders in the template in inputAttribs order, applying the same mandatory
     * and default rules as the appending path.
     */
    private String getAppendMethodCmdlet(HashMap<String, String> attribsVsInput) {
        String cmdlet = this.cmdlet;
        for (String inputAttrib : inputAttribs) {
            boolean closeWithQuote = closeWithQuotes.contains(inputAttrib);
            String valueToReplace = attribsVsInput.get(inputAttrib);

            if (isNullString(valueToReplace) && (!defaultValueMap.containsKey(inputAttrib)) && mandatoryAttribs.contains(inputAttrib)) {
                throw new IllegalArgumentException("Mandatory field '" + inputAttrib + "' is missing");
            }
            if (isNullString(valueToReplace)) {
                valueToReplace = defaultValueMap.get(inputAttrib);
                if (!isPowerShellNullString(valueToReplace)) {
                    attribsVsInput.put(inputAttrib, valueToReplace);
                }
            }
            ObjectType type = attributeVsDataType.get(inputAttrib);
            // A null-like value removes both its flag and its placeholder when the template
            // contains '-name '; e.g. 'Set-X -title %title%' becomes 'Set-X '. Otherwise the
            // placeholder becomes $null. DATE_RANGE is excluded so that its helper can strip the
            // whole range placeholder.
            if (isPowerShellNullString(valueToReplace) && type != ObjectType.DATE_RANGE) {
                if (cmdlet.contains("-" + inputAttrib + " ")) {
                    cmdlet = cmdlet.replace("%" + inputAttrib + "%", "");
                    cmdlet = cmdlet.replace("-" + inputAttrib + " ", "");
                } else {
                    cmdlet = cmdlet.replace("%" + inputAttrib + "%", "$null");
                }
            } else {
                // As in the appending path, the attribute needs a registered data type here.
                switch (type) {
                    case BOOLEAN:
                        cmdlet = cmdlet.replace("%" + inputAttrib + "%", UIDataHandler.getPowerShellValueForDBValue("BOOLEAN",valueToReplace));
                        break;
                    case DATE_RANGE:
                        // The attribute name becomes the parameter part of the date-range pattern.
                        cmdlet = getReplacedDateRangeCmdlet(cmdlet, inputAttrib, valueToReplace);
                        break;
                    default:
                        if (closeWithQuote) {
                            cmdlet = cmdlet.replace("%" + inputAttrib + "%", "'" + quoteLiteral(valueToReplace) + "'");
                        } else {
                            cmdlet = cmdlet.replace("%" + inputAttrib + "%", valueToReplace);
                        }
                }
            }
        }
        logger.log(Level.FINE, "Cmdlet ::" + cmdlet);
        return cmdlet;
    }

    @Override
    public String toString() {
        // Debug summary; it leaves out the identity attributes, data types and append flag.
        return "CmdletConstructor{" +
                "cmdlet='" + cmdlet + '\'' +
                ", inputAttribs=" + (inputAttribs.toString()) +
                ", outputAttribs=" + outputAttribs +
                ", mandatoryAttribs=" + mandatoryAttribs +
                ", defaultValueMap=" + defaultValueMap +
                ", closeWithQuotes=" + closeWithQuotes +
                '}';
    }
}
