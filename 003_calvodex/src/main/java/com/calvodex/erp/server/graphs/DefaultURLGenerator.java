/*
 * Builds JavaScript links for clicks on pie, category and XY chart items. The constructor fixes
 * the action name, the two numeric ids and the optional FROM, TO and ObjectId strings from the
 * graph map. Each generateURL picks the clicked value (a pie key, a column key or an X value) and
 * chooses a method prefix. getLink then appends that value and the stored fields as six quoted
 * arguments.
 */
package com.calvodex.erp.server.graphs;

import com.calvodex.erp.server.util.CommonUtil;

import java.util.Map;

import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.chart.urls.PieURLGenerator;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;

public class DefaultURLGenerator implements PieURLGenerator, CategoryURLGenerator,XYURLGenerator
{
   private String actionName;
   private int cvId;
   private int graphOptId;
   private String from;
   private String to;
   private String objectId;
   public DefaultURLGenerator(Map<String,Object> graphMap)
   {
      this.actionName = (String)graphMap.get("actionName");
      // cvID and graphOptID must be present, and their text must parse as an int, or construction
      // throws.
      this.cvId = Integer.parseInt(graphMap.get("cvID").toString());
      this.graphOptId = Integer.parseInt(graphMap.get("graphOptID").toString());
      
      // Absent entries leave these fields null, and a null field prints as null in every link.
      if(graphMap.get("FROM") != null)
      {
         from = (String)graphMap.get("FROM");
      }
      
      if(graphMap.get("TO") != null)
      {
         to = (String)graphMap.get("TO");
      }
      
      if(graphMap.get("ObjectId") != null)
      {
         objectId = (String)graphMap.get("ObjectId");
      }
   }


   public String generateURL(PieDataset data, Comparable key,int pieIndex){
      String jsLink = null;
      String jsMethod = null;
      jsMethod = getJsMethod(actionName);
      jsLink = getLink(jsMethod,key.toString());
      return jsLink;
   }   

   public String generateURL(CategoryDataset data,int series,int category){
      Object columnKey=data.getColumnKey(category);
      String colName=columnKey.toString();
      String jsLink = null;
      String jsMethod = null;
      // A set FROM value marks a monitoring chart. Its handler is called on the parent frame,
      // giving javascript:parent.name( instead of javascript:name(.
      if(from==null){
         jsMethod = getJsMethod(actionName);  
      }
      else{
         jsMethod = getMonitorJsMethod(actionName);
      }
      jsLink = getLink(jsMethod,colName);
      return jsLink;
   }
   
   
   public String generateURL(XYDataset data,int series,int item){
      String jsLink = null;
      String jsMethod = null;
      jsMethod = getJsMethod(actionName);
      // The X value is formatted as a Double, so an X of 3 is passed as 3.0.
      jsLink = getLink(jsMethod,new Double(data.getXValue(series,item)).toString());
      return jsLink;
   }
   
   private String getJsMethod(String jsMethod) 
   {
      jsMethod = new String("javascript:"+jsMethod);
      return jsMethod;
   }
   
   private String getMonitorJsMethod(String jsMethod) {
      jsMethod = new String("javascript:parent."+jsMethod);
      return jsMethod;
   }
   
   /**
    * The argument order built here is the same for every generated call, whichever generateURL
    * built the prefix.
    */
   private String getLink(String jsMethod,String value)
   {
      // The clicked value is escaped the same way as the other string arguments.
      String[] ESCAPE_CHARACTERS = new String[]{"\\"} ;
      value = escapeArgument(value);
      StringBuffer jsLink = new StringBuffer(jsMethod)        ;
      // With action show, cvId 5, graphOptId 7, clicked value Q1 and no FROM, TO or ObjectId, the
      // result is javascript:show('Q1','5','7','null','null','null').
      jsLink.append("('").append(value).append("','")                .append(cvId).append("','")
      .append(graphOptId).append("','")
      .append(escapeArgument(from)).append("','")
      .append(escapeArgument(to)).append("','")
      .append(escapeArgument(objectId)).append("')");
      return jsLink.toString();
   }

   /**
    * Null stays null, and StringBuffer.append then writes the text null into the link. Apostrophe
    * and backslash become &#92; sequences, so O'Neil turns into O&#92;&#39;Neil, which HTML
    * decoding yields as O\'Neil inside the quoted argument.
    */
   private static String escapeArgument(String input)
   {
      if(input == null)
      {
         return null;
      }
      // Each character is handled on its own, so an input that already holds &amp; is escaped
      // again to &amp;amp;.
      StringBuilder result = new StringBuilder();
      for(int i = 0; i < input.length(); i++)
      {
         char c = input.charAt(i);
         switch(c)
         {
            case '&': result.append("&amp;"); break;
            case '"': result.append("&quot;"); break;
            case '<': result.append("&lt;"); break;
            case '>': result.append("&gt;"); break;
            case '\'': result.append("&#92;&#39;"); break;
            case '\\': result.append("&#92;&#92;"); break;
            case '\n': result.append("&#92;n"); break;
            case '\r': result.append("&#92;r"); break;
            default: result.append(c);
         }
      }
      return result.toString();
   }
}
