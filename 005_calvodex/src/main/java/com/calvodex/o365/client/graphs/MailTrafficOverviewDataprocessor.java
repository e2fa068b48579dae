/*
 * Reduces merged mail traffic columns to one row of unique dates plus four count series: good and
 * spam mail, each inbound and outbound. Each input column is a JSON array whose first element is
 * its header. Columns are found by comparing headers with translated names, and each data row is
 * summed into the date slot it matches.
 */
package com.calvodex.o365.client.graphs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import org.json.JSONArray;

public class MailTrafficOverviewDataprocessor
{
  public MailTrafficOverviewDataprocessor() {}
  
  public JSONArray getProcessedData(JSONArray mergedData)
    throws Exception
  {
    ADSResourceBundle rb = I18N.getInstance().getBundle();
    int domainIndex = -1;
    int countIndex = -1;
    int eventIndex = -1;
    int directionIndex = -1;
    int dateIndex = -1;
    // Header matching is case-insensitive; if a header appears more than once the last column
    // wins, and a column that is not found leaves its index at -1.
    for (int i = 0; i < mergedData.length(); i++)
    {
      if (mergedData.getJSONArray(i).getString(0).equalsIgnoreCase("o365.reports.col_name.date"))
        dateIndex = i;
      if (mergedData.getJSONArray(i).getString(0).equalsIgnoreCase(rb.getString("o365.reports.col_name.direction")))
        directionIndex = i;
      if (mergedData.getJSONArray(i).getString(0).equalsIgnoreCase(rb.getString("o365.reports.col_name.event_type")))
        eventIndex = i;
      if (mergedData.getJSONArray(i).getString(0).equalsIgnoreCase(rb.getString("o365.reports.col_name.message_count")))
        countIndex = i;
      if (mergedData.getJSONArray(i).getString(0).equalsIgnoreCase(rb.getString("o365.reports.col_name.domain")))
        domainIndex = i;
    }
    JSONArray tS = new JSONArray();
    if (mergedData.length() > 0) {
      // Column 0 is taken as the date column, and its header stays as element 0 of the unique
      // list, so date slots line up with series slots whose element 0 is the series name.
      JSONArray dates = mergedData.getJSONArray(0);
      JSONArray uDates = new JSONArray();
      // Dates are deduplicated case-insensitively in first-seen order; for example d1, d2, d1
      // gives d1, d2 after the header.
      for (int i = 0; i < dates.length(); i++)
      {
        boolean pre = false;
        for (int j = 0; j < uDates.length(); j++) {
          if (dates.getString(i).equalsIgnoreCase(uDates.getString(j))) {
            pre = true;
            break;
          }
        }
        if (!pre)
        {
          uDates.put(dates.get(i));
        } }
      tS.put(uDates);
      
      JSONArray gIn = new JSONArray();
      gIn.put(rb.getString("o365.charts.series_name.good_in"));
      JSONArray gOut = new JSONArray();
      gOut.put(rb.getString("o365.charts.series_name.good_out"));
      JSONArray sIn = new JSONArray();
      sIn.put(rb.getString("o365.charts.series_name.spam_in"));
      JSONArray sOut = new JSONArray();
      sOut.put(rb.getString("o365.charts.series_name.spam_out"));
      tS.put(gIn);
      tS.put(gOut);
      tS.put(sIn);
      tS.put(sOut);
      
      // Every series is padded with zeros to the length of the date row, so the later getLong
      // calls find a number in each slot.
      for (int l = 0; l < tS.length(); l++)
      {
        JSONArray inn = tS.getJSONArray(l);
        for (int j = 0; j < tS.getJSONArray(0).length(); j++)
          if (inn.isNull(j)) {
            inn.put(j, 0);
          }
      }
      // Row 0 is the header and is skipped. Each other row adds its message count to the slot
      // whose date matches, and rows whose domain is - are left out.
      for (int i = 1; i < mergedData.getJSONArray(0).length(); i++)
        for (int j = 0; j < tS.getJSONArray(0).length(); j++) {
          if ((tS.getJSONArray(0).getString(j).equalsIgnoreCase(mergedData.getJSONArray(0).get(i).toString())) && 
            (!mergedData.getJSONArray(domainIndex).get(i).toString().equalsIgnoreCase("-")))
          {
            if ((mergedData.getJSONArray(directionIndex).get(i).toString().equalsIgnoreCase("inbound")) && 
              (mergedData.getJSONArray(eventIndex).get(i).toString().equalsIgnoreCase("goodmail")))
            {
              tS.getJSONArray(1).put(j, tS.getJSONArray(1).getLong(j) + mergedData.getJSONArray(countIndex).getLong(i));
            }
            else if ((mergedData.getJSONArray(directionIndex).get(i).toString().equalsIgnoreCase("outbound")) && 
              (mergedData.getJSONArray(eventIndex).get(i).toString().equalsIgnoreCase("goodmail")))
            {
              tS.getJSONArray(2).put(j, tS.getJSONArray(2).getLong(j) + mergedData.getJSONArray(countIndex).getLong(i));
            }
            else if ((mergedData.getJSONArray(directionIndex).get(i).toString().equalsIgnoreCase("inbound")) && 
              (mergedData.getJSONArray(eventIndex).get(i).toString().regionMatches(true, 0, "spam", 0, 4)) && (!mergedData.getJSONArray(eventIndex).get(i).toString().regionMatches(true, 0, "spam_", 0, 5)))
            {
              tS.getJSONArray(3).put(j, tS.getJSONArray(3).getLong(j) + mergedData.getJSONArray(countIndex).getLong(i));
            }
            else if ((mergedData.getJSONArray(directionIndex).get(i).toString().equalsIgnoreCase("outbound")) && 
              (mergedData.getJSONArray(eventIndex).get(i).toString().regionMatches(true, 0, "spam", 0, 4)) && (!mergedData.getJSONArray(eventIndex).get(i).toString().regionMatches(true, 0, "spam_", 0, 5)))
            {
              tS.getJSONArray(4).put(j, tS.getJSONArray(4).getLong(j) + mergedData.getJSONArray(countIndex).getLong(i)); }
          }
        }
    }
    return tS;
  }
}
