/*
 * Renders a layout as a JSP tag and keeps its settings in attributesValue, a map whose defaults
 * come from the layout.tld tag entry that matches layoutType. Setters write tag attributes into
 * the map, and getters read them through getAttribute, which first loads the defaults if the map
 * is empty. doStartTag fetches the layout from LayoutBean and gives its attribute set a numeric id
 * shared across requests. It then writes a script call that loads the layout in the browser and
 * stores a copy of the tag in the session. Two static maps, guarded by the class monitor, link
 * each distinct attribute set to its id and to a snapshot that getLayoutTag wraps.
 */
package com.calvodex.ads.fw.taglib;

import com.calvodex.ads.fw.layout.LayoutBean;

import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LayoutTag extends TagSupport {
  private Long userId = null;
  private static Logger out = Logger.getLogger("ADSLogger");
  /**
   * Holds the last id handed out. Ids start at 1 and go up by one for each distinct attribute set,
   * and every instance shares this counter.
   */
  private static Long lastGeneratedUniqueId = 0l;

  private JSONObject params = null;
  private String layoutName = null;

  private String layoutType = "normal";
  /**
   * Maps attribute names to values. An empty map means the defaults have not been loaded yet, and
   * getAttribute and setUserId rely on that.
   */
  private HashMap attributesValue = new HashMap();

  private Long layoutId = 0l;
  /**
   * Stays 1 until doStartTag assigns an id from getUniqueLayoutTagId.
   */
  private Long layoutTagId = 1l;

  /**
   * Maps each id to a copy of the attribute map taken when that id was first issued.
   */
  private static HashMap<Long, HashMap> attributeMap = new HashMap<Long, HashMap>();
  /**
   * Maps each attribute map, as printed by toString, to its id, so tags with equal attributes
   * share one id. Neither static map ever removes entries.
   */
  private static HashMap<String, Long> attributeIdMap = new HashMap<String, Long>();

  public LayoutTag() {}

  /**
   * Builds the snapshot instances and uses the given map as it is, without copying it.
   */
  private LayoutTag(HashMap attributesValue) {
    this.attributesValue = attributesValue;
  }

  @Override
  public int doStartTag() throws JspException {
    try {
      if (params == null) {
        params = new JSONObject();
      }

      // LAYOUT_ID is put into the map before the id is issued, so it becomes part of the key that
      // getUniqueLayoutTagId compares. A missing LAYOUT_ID makes getString throw.
      JSONObject layoutDataModel = new LayoutBean((HttpServletRequest) pageContext.getRequest())
          .getLayout(userId, layoutName);
      attributesValue.put("layoutId",
          layoutDataModel.getString("LAYOUT_ID"));
      layoutTagId = getUniqueLayoutTagId();
      params.put("userId", userId);
      params.put("layoutTagId", layoutTagId);
      params.put("layoutName", layoutName);
      pageContext.getOut().print("<script>LayoutUtil.triggerFunction('LoadLayout', '"
          + params.toString().replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003c")
          + "')</script>");
      // A separate instance with its own copies of the map and params goes into the session, so
      // later changes to this handler object do not alter the stored one.
      LayoutTag sessionTag = new LayoutTag(new HashMap(attributesValue));
      sessionTag.userId = userId;
      sessionTag.params = new JSONObject(params.toString());
      sessionTag.layoutName = layoutName;
      sessionTag.layoutType = layoutType;
      sessionTag.layoutId = layoutId;
      sessionTag.layoutTagId = layoutTagId;
      pageContext.getSession().setAttribute("layoutTag", sessionTag);
      return SKIP_BODY;
    } catch (Exception ex) {
      throw new JspTagException("LayoutTag: " + ex.getMessage());
    }
  }

  public void setLayoutName(String layoutName) {
    this.layoutName = layoutName;
  }

  public Long getLayoutId() {
    return layoutId;
  }

  public void setLayoutId(Long layoutId) {
    this.layoutId = layoutId;
    attributesValue.put("layoutId", layoutId);
  }

  /**
   * Keeps the values that differ from the current type's defaults while switching to the new
   * type's defaults. For example, if disableRHS defaults to "false" and was set to "true", it
   * survives the switch, but if it was set to "false", the new type's default replaces it. Keys
   * the new type does not declare keep their old values, because loading only adds or overwrites
   * entries.
   */
  public void setLayoutType(String layoutType) {
    LayoutTag defaults = new LayoutTag();
    defaults.layoutType = this.layoutType;
    defaults.loadConfiguration();
    HashMap explicitValues = new HashMap(attributesValue);
    // Removing the default entries, matched on both key and value, leaves only the values that
    // differ from the defaults.
    explicitValues.entrySet().removeAll(defaults.attributesValue.entrySet());
    this.layoutType = layoutType;
    loadConfiguration(true);
    attributesValue.putAll(explicitValues);
    attributesValue.put("layoutType", layoutType);
  }

  public void setUserId(Long userId) {
    // Fills in the defaults before the user id is stored, if no attribute has been set yet.
    loadConfiguration();
    this.userId = userId;
  }

  public void setParams(JSONObject params) {
    this.params = params;
  }

  public void setCustomizationOptions(String options) {
    attributesValue.put("customizationOptions", options);
  }

  public void setResourceBundleBaseName(String baseName) {
    attributesValue.put("resourceBundleBaseName", baseName);
  }

  public void setDisableRHS(String flag) {
    attributesValue.put("disableRHS", flag);
  }

  public void setDisableLayoutHeader(String flag) {
    attributesValue.put("disableLayoutHeader", flag);
  }

  public void setHideContainerOptions(String flag) {
    attributesValue.put("hideContainerOptions", flag);
  }

  public void setIsCustomizable(String flag) {
    attributesValue.put("isCustomizable", flag);
  }

  public void setLhsSrc(String src) {
    attributesValue.put("lhsSrc", src);
  }

  public void setRhsSrc(String src) {
    attributesValue.put("rhsSrc", src);
  }

  public void setTabsSrc(String src) {
    attributesValue.put("tabsSrc", src);
  }

  public void setTabsRHSSrc(String src) {
    attributesValue.put("tabsRHSSrc", src);
  }

  public void setLhsContainersSrc(String src) {
    attributesValue.put("lhsContainersSrc", src);
  }

  public void setContainerSrc(String src) {
    attributesValue.put("containerSrc", src);
  }

  public void setContainerMenusSrc(String src) {
    attributesValue.put("containerMenusSrc", src);
  }

  public void setContainerOptionsSrc(String src) {
    attributesValue.put("containerOptionsSrc", src);
  }

  public void setContainerComponentsSrc(String src) {
    attributesValue.put("containerComponentsSrc", src);
  }

  public void setLhsHeaderSrc(String src) {
    attributesValue.put("lhsHeaderSrc", src);
  }

  public void setCustomWidgetOptionsSrc(String src) {
    attributesValue.put("customWidgetOptionsSrc", src);
  }

  public void setLhsFooterSrc(String src) {
    attributesValue.put("lhsFooterSrc", src);
  }

	public void setRhsHeaderSrc(String src) {
		attributesValue.put("rhsHeaderSrc", src);
	}

	public void setRhsFooterSrc(String src) {
		attributesValue.put("rhsFooterSrc", src);
	}

  public boolean isRHSDisabled() {
    return Boolean.parseBoolean(getAttribute("disableRHS"));
  }

  public boolean isLayoutHeaderDisabled() {
    return Boolean.parseBoolean(getAttribute("disableLayoutHeader"));
  }

  public boolean isLayoutCustomizable() {
    return Boolean.parseBoolean(getAttribute("isCustomizable"));
  }

  public boolean isContainerOptionsHidden() {
    return Boolean.parseBoolean(getAttribute("hideContainerOptions"));
  }

  public Long getUserId() {
    return userId;
  }

  public JSONObject getParams() {
    return params;
  }

  public String getResourceBundleBaseName() {
    return getAttribute("resourceBundleBaseName");
  }

  public String getLhsSrc() {
    return getAttribute("lhsSrc");
  }

  public String getRhsSrc() {
    return getAttribute("rhsSrc");
  }

  public String getTabsSrc() {
    return getAttribute("tabsSrc");
  }

  public String getTabsRHSSrc() {
    return getAttribute("tabsRHSSrc");
  }

  public String getLayoutType() {
    return getAttribute("layoutType");
  }

  public String getLhsContainersSrc() {
    return getAttribute("lhsContainersSrc");
  }

  public String getContainerSrc() {
    return getAttribute("containerSrc");
  }

  public String getContainerMenusSrc() {
    return getAttribute("containerMenusSrc");
  }

  public String getContainerOptionsSrc() {
    return getAttribute("containerOptionsSrc");
  }

  public String getContainerComponentsSrc() {
    return getAttribute("containerComponentsSrc");
  }

  public String getLhsHeaderSrc() {
    return getAttribute("lhsHeaderSrc");
  }

  public String getLhsFooterSrc() {
    return getAttribute("lhsFooterSrc");
  }

  public String getRhsHeaderSrc() {
    return getAttribute("rhsHeaderSrc");
  }

  public String getRhsFooterSrc() {
    return getAttribute("rhsFooterSrc");
  }

  public String getCustomizationOptions() {
    return getAttribute("customizationOptions");
  }

  public String getCustomWidgetOptionsSrc() {
    return getAttribute("customWidgetOptionsSrc");
  }

  /**
   * Loads the defaults on first use, so a getter works even when no setter has run.
   */
  private String getAttribute(String attribute) {
    loadConfiguration();
    return (String) attributesValue.get(attribute);
  }

  /**
   * Reads layout.tld from the class path and puts each attribute's default-value, or null when it
   * has none, under its name. It runs only when the map is empty or the first flag is true, and it
   * overwrites existing keys, so setLayoutType saves its explicit values before calling it.
   */
  public void loadConfiguration(boolean... flags) {
    try {
      if (attributesValue.isEmpty() || (flags.length >= 1 && flags[0])) {
        InputStream is = this.getClass().getClassLoader()
            .getResourceAsStream("com/calvodex/ads/fw/taglib/layout.tld");
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        Element ele = docFactory.newDocumentBuilder().parse(is).getDocumentElement();
        NodeList layoutList = ele.getElementsByTagName("tag");
        Element attribs = null;
        for (int i = 0; i < layoutList.getLength(); i++) {
          Element layoutElements = (Element) layoutList.item(i);
          // When several tag entries have the matching type, the last one wins.
          if (layoutElements.getAttribute("type").equals(layoutType)) {
            attribs = layoutElements;
          }
        }
        NodeList attributes = attribs.getElementsByTagName("attribute");
        for (int i = 0; i < attributes.getLength(); i++) {
          Node attribute = attributes.item(i);
          NodeList nameNode = ((Element) attribute).getElementsByTagName("name");
          NodeList defValNode = ((Element) attribute).getElementsByTagName("default-value");
          String name =
              nameNode.getLength() > 0 ? nameNode.item(0).getFirstChild().getNodeValue() : null;
          String defaultVal =
              defValNode.getLength() > 0 ? defValNode.item(0).getFirstChild().getNodeValue() : null;
          if (name != null) {
            attributesValue.put(name, defaultVal);
          }
        }
      }
    } catch (Exception e) {
      // Any failure, such as no tag entry for the layout type, is logged at INFO and leaves the
      // map holding whatever was put in so far.
      out.log(Level.INFO, " ", e);
    }
  }

  @Override
  public int doEndTag() {
    return EVAL_PAGE;
  }

  /**
   * Locks the class, the same monitor that getUniqueLayoutTagId takes, so a lookup never sees an
   * id whose snapshot is not yet stored. The returned tag wraps the stored map itself, so changes
   * made through its setters reach the shared snapshot.
   */
  public static synchronized LayoutTag getLayoutTag(Long layoutUniqueId) {
    return new LayoutTag(attributeMap.get(layoutUniqueId));
  }

  /**
   * Assigns ids by map contents. The first distinct set gets 1 and a different set gets 2. A later
   * tag whose map prints the same as the first gets 1 again, and no new snapshot is taken.
   */
  public Long getUniqueLayoutTagId() {
    synchronized (LayoutTag.class) {
      String key = this.toString();
      if (attributeIdMap.containsKey(key)) {
        return attributeIdMap.get(key);
      }
      lastGeneratedUniqueId++;
      attributeIdMap.put(key, lastGeneratedUniqueId);
      attributeMap.put(lastGeneratedUniqueId, new HashMap(attributesValue));
      return lastGeneratedUniqueId;
    }
  }

  @Override
  public String toString() {
    // The printed map is the key in attributeIdMap, so changing this format changes which tags
    // share an id. The text follows HashMap iteration order.
    return "LayoutTag [attributesValue=" + attributesValue + "]";
  }

  public Long getLayoutTagId() {
    return layoutTagId;
  }

  public void setLayoutTagId(Long layoutTagId) {
    this.layoutTagId = layoutTagId;
  }

}
