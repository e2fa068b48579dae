/*
 * Merges per-user report rows into three chart columns (names, sent counts and received counts),
 * ordered by total traffic and cut to the top ten. In each row, the string column that is not -
 * gives the user key and the other columns become named values. Rows with the same key are merged
 * in a map, then flattened, summed, sorted and trimmed.
 */
package com.calvodex.o365.client.graphs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopSendersReceiverDataprocessor
{
  public TopSendersReceiverDataprocessor() {}
  
  public JSONArray getProcessedData(JSONArray allRows)
    throws Exception
  {
    ADSResourceBundle rb = I18N.getInstance().getBundle();
    JSONArray fin = new JSONArray();
    
    if ((allRows != null) && (allRows.length() > 0))
    {
      JSONObject rowData = null;
      
      // The first row's column count is used for every row, so every row is read up to that many
      // columns.
      JSONArray tmpCols = allRows.getJSONObject(0).getJSONArray("COLUMNS");
      JSONArray HCCols = new JSONArray();
      
      int innnerLen = tmpCols.length();
      
      HashMap<String, JSONObject> hm = new HashMap<>();
      
      for (int i = 0; i < allRows.length(); i++)
      {
        rowData = null;
        String id = "";
        for (int j = 0; j < innnerLen; j++)
        {
          JSONObject row = allRows.getJSONObject(i);
          JSONArray columns = row.getJSONArray("COLUMNS");
          JSONObject column = columns.getJSONObject(j);
          
          // The type test is on the value's class name. If several string columns qualify, the
          // last one becomes the key, and a row with none uses the empty string.
          if ((column.get("COLUMN_DATA").getClass().toString().contains("String")) && 
            (!column.getString("COLUMN_DATA").equalsIgnoreCase("-")))
          {
            id = column.getString("COLUMN_DATA");
          }
          else {
            if (rowData == null)
              rowData = new JSONObject();
            rowData.put(column.getString("COLUMN_DISPLAY_NAME"), column.get("COLUMN_DATA"));
          } }
        // On a repeated key, values from the earlier row overwrite same-named values in this row,
        // and the merged object then replaces the map entry.
        if (hm.containsKey(id))
        {
          JSONObject old = hm.get(id);
          
          Iterator<String> oldIt = old.keys();
          while (oldIt.hasNext())
          {
            String nxt = oldIt.next();
            rowData.put(nxt, old.get(nxt));
          }
        }
        if ((id != null) & (rowData != null)) {
          hm.put(id, rowData);
        }
      }
      JSONArray upns = new JSONArray();
      JSONArray sc = new JSONArray();
      JSONArray rc = new JSONArray();
      upns.put("Title");
      sc.put(rb.getString("o365.reports.col_name.sent_count"));
      rc.put(rb.getString("o365.reports.col_name.received_count"));
      
      Set<String> keys = hm.keySet();
      Iterator<String> itr = keys.iterator();
      
      while (itr.hasNext())
      {
        String key = itr.next();
        
        upns.put(key);
        JSONObject obj = hm.get(key);
        
        // Missing or - counts become 0; the lookups use the raw key names as the column display
        // names.
        sc.put((obj.has("o365.reports.col_name.sent_count")) && (!obj.get("o365.reports.col_name.sent_count").toString().equalsIgnoreCase("-")) ? obj.get("o365.reports.col_name.sent_count") : Integer.valueOf(0));
        
        rc.put((obj.has("o365.reports.col_name.received_count")) && (!obj.get("o365.reports.col_name.received_count").toString().equalsIgnoreCase("-")) ? obj.get("o365.reports.col_name.received_count") : Integer.valueOf(0));
      }
      
      HCCols.put(upns);
      HCCols.put(sc);
      HCCols.put(rc);
      if (HCCols.length() > 0)
      {
        int innlen = HCCols.getJSONArray(0).length();
        JSONArray sums = new JSONArray();
        // sums[i-1] is the sent-plus-received total of the entity in slot i, since slot 0 holds
        // the header.
        for (int i = 1; i < innlen; i++)
        {
          long suma = 0L;
          for (int j = 1; j < HCCols.length(); j++)
          {
            suma += HCCols.getJSONArray(j).getLong(i);
          }
          sums.put(suma);
        }
        // Descending bubble sort on the totals. Swapping sums j-1 and j swaps slots j and j+1 in
        // all three columns, so the header stays at 0. For example, totals 5 then 9 are swapped
        // and the entity with 9 comes first; equal totals keep the map's iteration order.
        for (int i = sums.length() - 1; i >= 0; i--)
        {
          for (int j = 1; j <= i; j++)
          {
            if (sums.getLong(j - 1) < sums.getLong(j))
            {
              long tmp = sums.getLong(j - 1);
              sums.put(j - 1, sums.getLong(j));
              sums.put(j, tmp);
              
              for (int k = 0; k < HCCols.length(); k++)
              {
                Object temp = HCCols.getJSONArray(k).get(j);
                HCCols.getJSONArray(k).put(j, HCCols.getJSONArray(k).get(j + 1));
                HCCols.getJSONArray(k).put(j + 1, temp);
              }
            }
          }
        }
      }
      
      for (int i = 0; i < HCCols.length(); i++)
      {
        JSONArray inte = HCCols.getJSONArray(i);
        JSONArray tmp = new JSONArray();
        // Slots 0 to 10 are copied: the header or series name plus the ten largest entities.
        for (int j = 0; j <= 10; j++)
        {
          if (j < inte.length()) {
            tmp.put(j, inte.get(j));
          }
        }
        fin.put(i, tmp);
      }
    }
    
    return fin;
  }
}
