/*
 * Keeps one shared, lazily created cache of popup lookup data: popup selections by popup id, class
 * names by object type id, and view model details by view id. A popup selection missing from the
 * cache is built and initialised once, then reused. A missing type or view id makes the code
 * reload its whole database table into the cache and try the lookup again.
 */
package com.calvodex.erp.server.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;

public class PopupSingleton {

	/**
	 * volatile makes the double-checked locking in getInstance work, so other threads see a fully
	 * built instance and not a half-constructed one.
	 */
	private static volatile PopupSingleton popup = null;
	private Hashtable popupConfigData = null;
	private Hashtable objectViewModelInfo = null;
	private Hashtable objectTypeInfo = null;
	private PopupSingleton() {
		popupConfigData = new Hashtable();
		objectViewModelInfo = new Hashtable();
		objectTypeInfo = new Hashtable();
	}
	
	
	
	// Creates the shared instance on first use
	public static PopupSingleton getInstance() {
		if ( popup == null) {
			synchronized ( PopupSingleton.class ) {
				// Checked again inside the lock, so two threads that both passed the first check
				// cannot each create an instance.
				if ( popup == null ) {
					popup= new PopupSingleton();
				}
			}
		}
		return popup;
	}

	/**
	 * The first call for an id creates the PopupSelection and runs init on it. Later calls return
	 * that same object.
	 */
	public PopupSelection getPopupSelection ( Long popupId ) {
		PopupSelection pop = (PopupSelection) popupConfigData.get ( popupId );
		if ( pop == null ) {
			pop = new PopupSelection();
			pop.init( popupId );
			popupConfigData.put ( popupId, pop );
		}
		return pop;
	}

	
	public String getObjectTypeInfo ( Integer objectTypeId ) {
		String clsName = (String) objectTypeInfo.get ( objectTypeId );
		if ( clsName == null ) {
			// On a miss the whole ERPObjectType table is reloaded, not just this id. An id that is
			// still absent returns null, and every later request for it queries the table again.
			initObjectTypeInfo();
			clsName = (String) objectTypeInfo.get ( objectTypeId );
		}
		return clsName;
	}
	
	/**
	 * Rows are put over existing keys, so rows deleted from the table stay cached. On any
	 * exception the trace is printed and rows already read stay in the cache.
	 */
	public void initObjectTypeInfo () {
		try {
			SelectQuery query = new SelectQueryImpl ( Table.getTable( "ERPObjectType" ) );
			query.addSelectColumn( new Column ( null, "*") );
			DataObject dataObj = DataAccess.get( query );
			Iterator itr = dataObj.getRows( "ERPObjectType" );
			while ( itr.hasNext() ) {
				Row r = (Row) itr.next();
				String className = (String) r.get( "CLASS_NAME" );
				// The cache key is the row's own value, so an Integer lookup matches only when
				// that value equals the Integer.
				objectTypeInfo.put ( r.get("OBJECT_TYPE_ID"), className );
			}
		} catch (Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the cached inner Hashtable itself, so any change a caller makes to it also changes
	 * the cache.
	 */
	public Hashtable getObjectViewModelInfo ( Integer objectViewId ) {
		Hashtable viewModelInfo = (Hashtable) objectViewModelInfo.get ( objectViewId );
		if ( viewModelInfo == null ) {
			initViewModelInfo();
			viewModelInfo = (Hashtable) objectViewModelInfo.get ( objectViewId );
		}
		return viewModelInfo;
	}
	
	public void initViewModelInfo () {
		try {
			SelectQuery query = new SelectQueryImpl ( Table.getTable( "ERPObjectViewModel" ) );
			query.addSelectColumn( new Column ( null, "*") );
			DataObject popupDO = DataAccess.get( query );
			Iterator itr = popupDO.getRows( "ERPObjectViewModel" );
			while ( itr.hasNext() ) {
				Row r = (Row) itr.next();
				// Each view row becomes a map with four keys named after its columns, keyed in the
				// cache by VIEW_MODEL_ID.
				Hashtable hash = new Hashtable();
				Integer viewModelId = (Integer) r.get( "VIEW_MODEL_ID" );
				hash.put ( "VIEW_MODEL_ID", viewModelId );
				hash.put ( "VIEW_NAME", (String) r.get("VIEW_NAME") );
				hash.put ( "CLASS_NAME", (String) r.get("CLASS_NAME") );
				hash.put ( "TILE_NAME", (String) r.get( "TILE_NAME" ) );
				objectViewModelInfo.put ( viewModelId, hash );
			}
		} catch (Exception e ) {
			e.printStackTrace();
		}
	}
}
