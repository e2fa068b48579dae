/*
 * Changes and removes O365 accounts on top of O365CredentialProvider, and provides a generic
 * two-key table with a locking wrapper. An update either returns the current credential or deletes
 * the old one by username and creates a new one, which then gets a new unique id. Deleting a
 * credential first takes it out of the provider's cache and then passes it to
 * PSNativeHandler.removeRunspaceForCredential. Table stores values by row key and column key in
 * nested maps, and SynchronizedTable delegates each call to a wrapped Table while holding its own
 * monitor.
 */
package com.calvodex.o365.server.powershell;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class O365SessionHandler {
	
	/**
	 * Reads the stored username and password for the id as the old values, throwing
	 * InvalidCredentialException when the id is unknown; the credential returned by the update is
	 * discarded.
	 */
	public static void updateO365Account(Long uniqueId, String newUsername, String newPassword)
	{
		O365CredentialProvider.O365Credential credential = O365CredentialProvider.getCredentialForUniqueId(uniqueId);
		updateO365Account(credential.getUsername(), credential.getPassword(), newUsername, newPassword);
	}
	
	/**
	 * Example: user a with password p updated to a with password q is not unchanged, so the old
	 * credential is deleted and a new one for a gets a new id. When both values match, nothing is
	 * deleted and the cached credential is returned, or created if absent. A null old username or
	 * password throws NullPointerException at equals.
	 */
	public static O365CredentialProvider.O365Credential updateO365Account(String oldUserName,String oldPassword,String newUserName,String newPassword) {
		
		if(oldUserName.equals(newUserName) && oldPassword.equals(newPassword)) {
			return O365CredentialProvider.getO365Credential(oldUserName, oldPassword);
		}
		
		// Deleting before creating matters because getO365Credential returns any cached credential
		// for the name, so an update that keeps the username would otherwise hand back the old
		// password.
		deleteO365Account(oldUserName);
		return O365CredentialProvider.getO365Credential(newUserName, newPassword);
		
	}
	/**
	 * An unknown username does nothing, so a second delete of the same name has no effect.
	 */
	public static void deleteO365Account(String userName) {
		
		final O365CredentialProvider.O365Credential credential = O365CredentialProvider.getCredentialForUserName(userName);
		if(credential != null) {
			deleteO365Account(credential);
		}
	}
	public static void deleteO365Account(O365CredentialProvider.O365Credential credential) {
		
		// Cache removal comes first, so from then on requests for this username build a new
		// credential rather than reuse this one.
		O365CredentialProvider.deleteCredentialCache(credential);
		PSNativeHandler.removeRunspaceForCredential(credential);
	}
	
	 /**
	  * Rows live in a plain HashMap while each row is a ConcurrentHashMap, so adding and removing
	  * rows is unsynchronized but values inside one row can be changed concurrently;
	  * synchronizedTable returns a wrapper that puts every data call under one lock.
	  */
	 public static class Table<R,C,V>
     {
          public Map<R, ConcurrentHashMap<C, V>> tableMap;

          public Table()
          {
              this.tableMap = new HashMap<R, ConcurrentHashMap<C,V>>();
          }

          public SynchronizedTable<R, C, V> synchronizedTable()
          {
              return new SynchronizedTable<R, C, V>(this);
          }

          public boolean hasRow(R rowKey)
          {
              return getRow(rowKey) != null;
          }

          public Map<C,V>  getRow(R rowKey)
          {
              return tableMap.get(rowKey);
          }

          public Map<C,V>  removeRow(R rowKey)
          {
        	  Objects.requireNonNull(rowKey);
              return tableMap.remove(rowKey);
          }

          public V get(R rowKey, C columnKey)
          {
        	  Objects.requireNonNull(rowKey);
        	  Objects.requireNonNull(columnKey);
              ConcurrentHashMap<C, V> row = (ConcurrentHashMap<C, V>)getRow(rowKey);
              if(row == null)
                  return null;

              return row.get(columnKey);
          }

          /**
           * Creates the row on first use even when the value is null; a null value removes the
           * column instead of storing it, and the return is the passed value, not the previous
           * one. Example: put(r, c, null) on an empty table leaves an empty row r.
           */
          public V put(R rowKey, C columnKey, V value)
          {
        	  Objects.requireNonNull(rowKey);
        	  Objects.requireNonNull(columnKey);
              ConcurrentHashMap<C, V> row = (ConcurrentHashMap<C, V>)getRow(rowKey);
              if(row == null)
              {
                  row = new ConcurrentHashMap<C, V>();
                  tableMap.put(rowKey, row);
              }
              if(value != null)
                  row.put(columnKey, value); 
              else
                  row.remove(columnKey);

              return value;
          }
          
          public boolean hasValueAt(R rowKey, C columnKey)
          {
              // The containsKey check guards the getRow call, so an absent row gives false instead
              // of NullPointerException.
              return tableMap.containsKey(rowKey) && getRow(rowKey).containsKey(columnKey);
          }

          public V remove(R rowKey, C columnKey)
          {
        	  Objects.requireNonNull(rowKey);
        	  Objects.requireNonNull(columnKey);
              ConcurrentHashMap<C, V> row = (ConcurrentHashMap<C, V>)getRow(rowKey);
              if(row == null)
                  return null;

              return row.remove(columnKey);
          }

          public Iterator<Map.Entry<R, ConcurrentHashMap<C, V>>> getRowIterator()
          {
              return tableMap.entrySet().iterator();
          }

          /**
           * Asking for an absent row creates and stores an empty one, so this read also changes
           * the table.
           */
          public Iterator<Map.Entry<C, V>> getColumnIterator(R rowKey)
          {
              ConcurrentHashMap<C, V> row = (ConcurrentHashMap<C, V>)getRow(rowKey);
              if(row == null)
              {
                  row = new ConcurrentHashMap<C, V>();
                  tableMap.put(rowKey, row);
              }
              return (row).entrySet().iterator();
          }
          public interface EntryConsumer<R,C,V>{
        	  void entry(R rowKey, C columnKey, V value);
          }
          /**
           * Calls the consumer once per stored value, row by row; row order follows HashMap
           * iteration and is not fixed.
           */
          public void forEach(EntryConsumer<R, C, V> entryConsumer){

        	   for(Map.Entry<R, ConcurrentHashMap<C, V>> rows : tableMap.entrySet()) {
        		   for(Map.Entry<C, V> column : rows.getValue().entrySet()) {
        			   entryConsumer.entry(rows.getKey(), column.getKey(), column.getValue());
        		   }
        	   }
          }
          @Override
          public String toString()
          {
              return tableMap.toString();
          }
     }
	 
     /**
      * The overridden methods never consult the inherited tableMap; all data lives in the wrapped
      * table, and the lock is this wrapper, so code that uses the wrapped table directly does not
      * take it.
      */
     public static class SynchronizedTable<RR,CC,VV> extends Table<RR,CC,VV>{
          private Table<RR,CC,VV> table;
          final Object mutex;

          public SynchronizedTable(Table<RR,CC,VV> table)
          {
              this.table = table;
              // Because the monitor is the wrapper itself, code synchronizing on the wrapper
              // excludes all of its calls and can group several into one step.
              this.mutex = this;
          }

          @Override
          public boolean hasRow(RR rowKey)
          {
              synchronized(mutex) {return table.getRow(rowKey) != null;}
          }

          @Override
          public Map<CC,VV> getRow(RR rowKey)
          {
              synchronized(mutex) {return table.getRow(rowKey);}
          }


          @Override
          public Map<CC,VV> removeRow(RR rowKey)
          {
              synchronized(mutex) {return table.removeRow(rowKey);}
          }

          @Override
          public VV get(RR rowKey, CC columnKey)
          {
              synchronized(mutex) {return table.get(rowKey, columnKey);}
          }

          @Override
          public VV put(RR rowKey, CC columnKey, VV value)
          {
              synchronized(mutex) {return table.put(rowKey, columnKey, value);}
          }

          @Override
          public boolean hasValueAt(RR rowKey, CC columnKey)
          {
              synchronized(mutex) {return table.hasValueAt(rowKey, columnKey);}
          }

          @Override
          public VV remove(RR rowKey, CC columnKey)
          {
              synchronized(mutex) {return table.remove(rowKey, columnKey);}
          }

          /**
           * Only creating the iterator happens under the lock; walking it afterwards runs without
           * the monitor, unlike forEach, which holds the lock for the whole traversal.
           */
          @Override
          public Iterator<Map.Entry<RR, ConcurrentHashMap<CC, VV>>> getRowIterator()
          {
              synchronized(mutex) {return table.getRowIterator();}
          }

          @Override
          public Iterator<Map.Entry<CC, VV>> getColumnIterator(RR rowKey)
          {
              synchronized(mutex) {return table.getColumnIterator(rowKey);}
          }

          @Override
          public String toString()
          {
              synchronized(mutex) {return table.toString();}
          }

          @Override
          public void forEach(EntryConsumer<RR, CC, VV> entryConsumer){
        	  synchronized(mutex) {
        		  table.forEach(entryConsumer);
        	  }
          		
          }
		
     }



}
