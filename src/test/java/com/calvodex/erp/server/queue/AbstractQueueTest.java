package com.calvodex.erp.server.queue;

import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import com.calvodex.erp.server.gathering.DistributionGroupMember;
import com.calvodex.erp.server.model.QueuePrePostInvoke;
import com.calvodex.erp.server.queue.statusupdate.QueueStatusUpdateImpl;

public class AbstractQueueTest {

	/**
	 * A group member that DLListener adds while a DL queue batch runs is counted for its
	 * registration only as an item a batch processes: the registration completes, after the
	 * member is processed (it waited forever when the batch drained the member before its count).
	 */
	@Test
	public void memberAddedDuringABatchCompletesItsRegistration() throws Exception {
		DLQueue queue = new DLQueue();
		queue.registerQueueStatusUpdate(new QueueStatusUpdateImpl());
		Set<Long> processed = ConcurrentHashMap.newKeySet();
		queue.registerPreInvoke(new QueuePrePostInvoke() {
			public void preinvoke(Hashtable info, Long id) {
			}

			public Hashtable getPreInvokeInfo(Long id) {
				processed.add(id);
				return new Hashtable();
			}

			public void postinvoke(Long id, boolean cleanUpOnly, String table) {
			}
		});
		Long id = queue.register();
		DistributionGroupMember member = new DistributionGroupMember();
		member.setRegistrationID(id);
		Thread listener = new Thread(() -> queue.updateData(id, member));
		// Holding the monitors the queue's thread takes keeps its own batches out; the add waits on
		// the queue's monitor while a batch runs.
		synchronized (queue.obj) {
			synchronized (queue) {
				listener.start();
				while (listener.getState() != Thread.State.BLOCKED) {
					Thread.sleep(10);
				}
				queue.checkAndProcess();
			}
		}
		listener.join();
		long end = System.currentTimeMillis() + 5000;
		while (!queue.isCompleted(id) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		boolean completed = queue.isCompleted(id);
		queue.shutDown();
		assertTrue("registration completed", completed);
		assertTrue("member processed", processed.contains(id));
	}
}
