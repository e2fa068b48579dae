/*
 * Rounds a numeric cell to at most three decimal places and returns it as a Double, handing it to
 * EmberDefaultTransformer when the column has a view name. Values that do not parse as numbers are
 * returned unchanged, and the ResultSet overload always returns null.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class ESDecimalFormatTransformer implements Transformer{

    @Override
    public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {
        return null;
    }

    @Override
    public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList,Map<String, Object> resultMap) {
        if(value != null) {
            try {
                // Locale.ROOT keeps "." as the decimal separator so the formatted text parses
                // back, e.g. 3.14159 becomes 3.142 and 2.50 becomes 2.5.
                value = Double.parseDouble(new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(Double.parseDouble(value.toString())));
                if(columnConfiguration.getViewName() == null){
                    return value;
                }
                else{
                    return new EmberDefaultTransformer().renderCell(resourceBundle,columnConfiguration,inputValues,value,isForExporting,isLinkNeeded,columnConfigurationList,resultMap);
                }
            }
            catch(NumberFormatException ex){
                // value still holds the original input here, because the assignment did not
                // complete.
                ex.printStackTrace();
                return value;
            }
        }
        return value;
    }
}
