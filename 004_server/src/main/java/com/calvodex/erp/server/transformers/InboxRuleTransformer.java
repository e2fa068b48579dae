/*
 * Reformats comma-separated inbox rule text for display or export, while a null value stays null;
 * the ColumnConfiguration overload always returns null.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class InboxRuleTransformer implements Transformer {

    @Override
    public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object values, boolean isForExporting, boolean isLinkNeeded) {
        if (values != null) {
            StringBuilder columnBuilder = new StringBuilder();
            try {
                String content = values.toString();
                // Only values containing a comma are rewritten.
                int index = values.toString().indexOf(",");
                if (index != -1) {
                    if (isForExporting) {
                        // The replacement text is a backslash followed by a newline, and
                        // replaceAll treats the backslash as an escape, so each comma becomes a
                        // line break. Example: "a,b" exports as "a", newline, "b " and displays as
                        // "a, b ", both with the trailing space added below.
                        content = content.replaceAll(",", "\\\n");
                    } else {
                        content = content.replaceAll(",", ", ");
                    }
                    columnBuilder.append(content + " ");
                } else {
                    columnBuilder.append(values);
                    // Exports of comma-free values return the plain string; display returns the
                    // same text through the builder.
                    if(isForExporting){
                    return values.toString();
                    }
                }
            } catch (Exception e) {
                // On failure the method returns whatever the builder holds, which is empty if the
                // failure came before any append.
                e.printStackTrace();
            }
            return columnBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * This path always returns null, whatever the value.
     */
    @Override
    public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap) {
        return null;
    }

}
