/*
 * Abstract base for a group of layout components. A group holds its components and child groups,
 * so groups form a tree; parentFieldGroupId defaults to -1. Subclasses supply the init overloads,
 * the JSON and value-map output, and account assignment.
 */
package com.calvodex.o365.server.management.components;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LayoutComponentGroups implements LayoutConstants
{
	public Long fieldGroupId;
	public Long parentFieldGroupId=-1L;
	public String displayName;
	public boolean isEnabled ;
	public Long priority;
	public ArrayList<AbstractComponent> components=new ArrayList<AbstractComponent>();
	public ArrayList<LayoutComponentGroups> childComponentGroups=new ArrayList<>();
	public long userId=-1;
	public Long accountId;
	public abstract void init(JSONObject field);

	@Override
	public abstract String toString();

	public abstract void init(Long fieldId);

	public abstract JSONObject toJSON();

	public abstract JSONArray getValueMap();

	public abstract void init(Long fieldId, Long fieldGroupId);

	public abstract void setAccountId(Long accountId);
}
