/*
 * A daemon thread takes MulticastTasks from its queue and hands each message, with its multicast
 * name, to the task's listener. Listener exceptions are swallowed, so one failing listener cannot
 * stop delivery. shutdown drops pending work and queues a stop sentinel.
 */
package cl.pelnorex.netclient;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 
 * MulticastDispatcher.
 * 
 * The multicast dispatcher.
 * 
 */

final class MulticastDispatcher extends Thread {

	final LinkedBlockingQueue<MulticastTask> queue;
	private final MulticastTask stopTask;
	private final Object lock;

	MulticastDispatcher(Object mcastLock) {

		super();
		if (mcastLock == null) {
			throw new NullPointerException("mcastLock is null");
		}
		String s;
		s = currentThread().getName();
		if (s == null) {
			s = "";
		}
		if (!s.isEmpty()) {
			s += " ";
		}
		s += "ClientSlot MulticastDispatcher";
		setName(s);
		setDaemon(true);
		this.queue = new LinkedBlockingQueue<>();
		// The sentinel is matched by identity, so no caller-built task can stop the loop.
		this.stopTask = new MulticastTask(null, null);
		this.lock = mcastLock;
	}

	@Override
	public final void run() {

		MulticastTask task;
		MulticastListener listener;
		Message message;
		while (true) {
			try {
				task = queue.take();
			} catch (InterruptedException e) {
				break;
			}
			if (task == stopTask) {
				break;
			}
			// Task fields are read under the lock shared with the owner, who passed it in.
			synchronized (lock) {
				listener = task.listener;
				message = task.message;
			}
			try {
				listener.processMulticast(message.getMulticastName(), message);
			} catch (Throwable e) {
				// listener errors are ignored
			}
		}
	}

	final void shutdown() {

		// Clearing first makes the sentinel the next task taken.
		queue.clear();
		queue.offer(stopTask);
	}

}
