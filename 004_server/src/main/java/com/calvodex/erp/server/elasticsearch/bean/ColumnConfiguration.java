/*
 * Holds the settings of one column as a mutable bean: ids and position, display text and styling,
 * search and sort switches, and Elasticsearch script and aggregation settings. Each field is read
 * and written only through plain getters and setters, and no method checks, converts or derives a
 * value, so whatever a caller stores comes back unchanged. The three constructors differ only in
 * how many fields they fill, and every other field keeps its Java default until a setter is
 * called.
 */
package com.calvodex.erp.server.elasticsearch.bean;

import com.calvodex.erp.server.elasticsearch.ESConstants;

/**
 * No equals or hashCode override exists, so two configurations with identical fields are still
 * distinct keys in a hash map or set, and nothing here synchronizes access between threads.
 */
public class ColumnConfiguration {
    /**
     * The three id and index fields are primitive longs, so an unset value reads back as 0 rather
     * than null, and a caller cannot tell a missing value from a real 0.
     */
    private long columnConfId;
    private long cvId;
    private long columnIndex;
    private String columnName;
    private String columnAlias;
    private String displayName;
    /**
     * Stored as an int rather than a boolean; the bean imposes no range, so any integer set here
     * is returned as is, and a fresh instance reports 0.
     */
    private int visible;
    /**
     * The boolean flags all start false; the setters for the is-prefixed flags take a parameter
     * named without the prefix and assign it directly.
     */
    private boolean isSortEnabled;
    private String transformer;
    private String aggregateFunction;
    private String actionName;
    private boolean isSearchEnabled;
    private String defaultText;
    private String dateFormat;
    /**
     * Defaults to 0 when never set, and the setter accepts negative lengths as well.
     */
    private long trimLength;
    private String trimMsgLink;
    private String prefixText;
    private String suffixText;
    private String suffixIcon;
    private String icon;
    private String tableAlias;
    private String viewName;
    private String staticText;
    private boolean isNullable;
    private String cssClass;
    private String menuId;
    private boolean isHeaderVisible;
    private boolean autoLink;
    private String replaceText;
    private String replaceIcon;
    private String headerCss;
    private String actionInvokingStyle;
    private boolean isHtml;
    /**
     * Typed by ESConstants.Operator, the only import of this class; it stays null until
     * setAggregationType is called.
     */
    private ESConstants.Operator aggregationType;
    private boolean isES;
    private String transformerAttribute;
    /**
     * Primitive int, so an unset order reads as 0, the same value as an explicit 0.
     */
    private int esAggregateOrder;
    private String esScript;
    private boolean isESAgg;
    private String esSearchField;
    private String multiSearch;

    private String additionalColumn;
    private String additionalColumnAlias;
    private String additionalOperation;

    /**
     * Boxed Long, unlike the other ids, so it can be null; unboxing getLinkReportId into a long
     * when it was never set throws NullPointerException.
     */
    private Long linkReportId;

    /**
     * Returns the boxed cvIndex field declared below; Java lets methods use a field declared after
     * them. An unset value comes back as null, and assigning that result to an int throws
     * NullPointerException.
     */
    public Integer getCvIndex() {
        return cvIndex;
    }

    public void setCvIndex(Integer cvIndex) {
		this.cvIndex = cvIndex;
	}
	
    private Integer cvIndex;
    
    /**
     * Leaves every field at its default: null for objects, 0 for numbers and false for flags.
     */
    public ColumnConfiguration() {
	}

	/**
	 * Fills only the name and alias; isES stays false and esScript null, so a scripted column
	 * needs the four-argument form or later setter calls.
	 */
	public ColumnConfiguration(String columnName, String columnAlias) {
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    /**
     * Sets the same pair as the two-argument constructor plus isES and esScript; passing false
     * with a script still stores the script, since nothing ties the two together.
     */
    public ColumnConfiguration(String columnName,String columnAlias,boolean isES,String esScript) {
        this.columnName=columnName;
        this.columnAlias=columnAlias;
        this.isES = isES;
        this.esScript=esScript;
    }

    public long getColumnConfId() {
        return columnConfId;
    }

    public void setColumnConfId(long columnConfId) {
        this.columnConfId = columnConfId;
    }

    public long getCvId() {
        return cvId;
    }

    public void setCvId(long cvId) {
        this.cvId = cvId;
    }

    public long getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(long columnIndex) {
        this.columnIndex = columnIndex;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public boolean isSortEnabled() {
        return isSortEnabled;
    }

    public void setSortEnabled(boolean sortEnabled) {
        isSortEnabled = sortEnabled;
    }

    public String getTransformer() {
        return transformer;
    }

    public void setTransformer(String transformer) {
        this.transformer = transformer;
    }

    public String getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(String aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public boolean isSearchEnabled() {
        return isSearchEnabled;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        isSearchEnabled = searchEnabled;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public long getTrimLength() {
        return trimLength;
    }

    public void setTrimLength(long trimLength) {
        this.trimLength = trimLength;
    }

    public String getPrefixText() {
        return prefixText;
    }

    public void setPrefixText(String prefixText) {
        this.prefixText = prefixText;
    }

    public String getSuffixText() {
        return suffixText;
    }

    public void setSuffixText(String suffixText) {
        this.suffixText = suffixText;
    }

    public String getSuffixIcon() {
        return suffixIcon;
    }

    public void setSuffixIcon(String suffixIcon) {
        this.suffixIcon = suffixIcon;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getStaticText() {
        return staticText;
    }

    public void setStaticText(String staticText) {
        this.staticText = staticText;
    }

    public boolean isNullable() {
        return isNullable;
    }

    public void setNullable(boolean nullable) {
        isNullable = nullable;
    }

    public String getCssClass() {
        return cssClass;
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    /**
     * Reads the same field as isHeaderVisible, and setIsHeaderVisible writes the same field as
     * setHeaderVisible, so the two pairs always agree and either can be used.
     */
    public boolean getIsHeaderVisible() {
        return isHeaderVisible;
    }

    public void setIsHeaderVisible(boolean isHeaderVisible) {
        this.isHeaderVisible = isHeaderVisible;
    }

    /**
     * getAutoLink and isAutoLink both return the one autoLink field; setAutoLink is its only
     * setter.
     */
    public boolean getAutoLink() {
        return autoLink;
    }

    public void setAutoLink(boolean autoLink) {
        this.autoLink = autoLink;
    }

    public String getReplaceIcon() {
        return replaceIcon;
    }

    public void setReplaceIcon(String replaceIcon) {
        this.replaceIcon = replaceIcon;
    }

    public String getHeaderCss() {
        return headerCss;
    }

    public void setHeaderCss(String headerCss) {
        this.headerCss = headerCss;
    }

    public String getActionInvokingStyle() {
        return actionInvokingStyle;
    }

    public void setActionInvokingStyle(String actionInvokingStyle) {
        this.actionInvokingStyle = actionInvokingStyle;
    }

    public boolean isHtml() {
        return isHtml;
    }

    public void setHtml(boolean html) {
        isHtml = html;
    }

    public String getTrimMsgLink() {
        return trimMsgLink;
    }

    public void setTrimMsgLink(String trimMsgLink) {
        this.trimMsgLink = trimMsgLink;
    }

    public boolean isHeaderVisible() {
        return isHeaderVisible;
    }

    public void setHeaderVisible(boolean headerVisible) {
        isHeaderVisible = headerVisible;
    }

    public boolean isAutoLink() {
        return autoLink;
    }

    public String getReplaceText() {
        return replaceText;
    }

    public void setReplaceText(String replaceText) {
        this.replaceText = replaceText;
    }

    public ESConstants.Operator getAggregationType() {
        return aggregationType;
    }

    public void setAggregationType(ESConstants.Operator aggregationType) {
        this.aggregationType = aggregationType;
    }

    /**
     * The four-argument constructor is the only constructor that sets this flag; otherwise it
     * changes only through setES.
     */
    public boolean isES() {
        return isES;
    }

    public void setES(boolean isES) {
        this.isES = isES;
    }

    public int getEsAggregateOrder() {
        return esAggregateOrder;
    }

    public void setEsAggregateOrder(int esAggregateOrder) {
        this.esAggregateOrder = esAggregateOrder;
    }

    public String getEsScript() {
        return esScript;
    }

    public void setEsScript(String esScript) {
        this.esScript = esScript;
    }

    /**
     * isESAgg and isES are separate fields, so setting one never changes the other.
     */
    public boolean isESAgg() {
        return isESAgg;
    }

    public String getTransformerAttribute() {
        return transformerAttribute;
    }

    public void setTransformerAttribute(String transformerAttribute) {
        this.transformerAttribute = transformerAttribute;
    }

    public void setESAgg(boolean isEsAgg) {
        this.isESAgg = isEsAgg;
    }

    public String getEsSearchField() {
        return esSearchField;
    }

    public void setEsSearchField(String esSearchField) {
        this.esSearchField = esSearchField;
    }

    public Long getLinkReportId() {
        return linkReportId;
    }

    public void setLinkReportId(Long linkReportId) {
        this.linkReportId = linkReportId;
    }

    /**
     * Here multiSearch is a String, while ESQuery keeps a boolean of the same name; no code in
     * either class links the two.
     */
    public String getMultiSearch() {
        return multiSearch;
    }

    public void setMultiSearch(String multiSearch) {
        this.multiSearch = multiSearch;
    }

    /**
     * The three additional-column fields are independent strings that default to null; nothing
     * requires the alias or operation to be set when the column is.
     */
    public String getAdditionalColumn() {
        return additionalColumn;
    }

    public void setAdditionalColumn(String additionalColumn) {
        this.additionalColumn = additionalColumn;
    }

    public String getAdditionalColumnAlias() {
        return additionalColumnAlias;
    }

    public void setAdditionalColumnAlias(String additionalColumnAlias) {
        this.additionalColumnAlias = additionalColumnAlias;
    }

    public String getAdditionalOperation() {
        return additionalOperation;
    }

    public void setAdditionalOperation(String additionalOperation) {
        this.additionalOperation = additionalOperation;
    }
}
