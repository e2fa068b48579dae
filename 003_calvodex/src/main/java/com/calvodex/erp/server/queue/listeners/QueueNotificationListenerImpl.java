/*
 * Relays a queue notification to cached objects: each ADObject in the data list updates the named
 * cache, and newList is ignored.
 */
package com.calvodex.erp.server.queue.listeners;

import com.calvodex.erp.server.model.ADObject;
import com.calvodex.erp.server.model.QueueNotificationListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QueueNotificationListenerImpl implements QueueNotificationListener {

	public void actionPerformed(ArrayList newList, Object data, String cacheName) {
		
		// An empty list does nothing; non-List data throws ClassCastException.
		List<ADObject> adObjects = (List<ADObject>) data;
		Iterator<ADObject> adoIterator = adObjects.iterator();
		while(adoIterator.hasNext()) {
			ADObject adObject = adoIterator.next();
			adObject.updateCache(cacheName);
		}//while
		
	}

}
