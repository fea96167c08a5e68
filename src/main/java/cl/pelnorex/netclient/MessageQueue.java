package cl.pelnorex.netclient;

import java.util.ArrayList;
import java.util.List;

/** Synchronized queue.
 */
final class MessageQueue {
  /** Nothing happened during the designated timeout period.
   */
  static final Object NOTHING = new Object();

  /** Wakeup marker; at most one is queued at a time.
   */
  static final Object WAKEUP = new Object();

  private final List<Object> items = new ArrayList<Object>();
  private boolean wakeupPending = false;

  /** Adds an item, or a WAKEUP if none is pending, and notifies a waiting reader.
   */
  final synchronized void add(final Object item) {
    if(item == WAKEUP) {
      // A second WAKEUP is dropped while one is still queued, so repeated wakeups collapse into
      // one marker.
      if(wakeupPending) return;
      wakeupPending = true;
    }
    items.add(item);
    this.notify();
  }

  /** Removes the next item, waiting for one; returns NOTHING when a positive timeout passes with the queue empty.
   */
  final synchronized Object poll(final long timeoutMS) {
    for(;;) {
      if(0 != items.size()) {
        Object result = items.remove(0);
        // Clearing the flag here lets the next WAKEUP be queued again.
        if(result == WAKEUP) wakeupPending = false;
        return result;
      } else try {
        // A timeout of 0 waits until notified.
        this.wait(timeoutMS);
      } catch(final InterruptedException e) {
        // Restore the interrupt flag before wrapping so callers can still see it.
        Thread.currentThread().interrupt();
        throw new NetException(e);
      }
      // With a timeout of 0 this never returns NOTHING; the loop keeps waiting.
      if(0 < timeoutMS && 0 == items.size()) {
        return NOTHING;
      }
    }
  }

  /** Clear the queue.
   */
  final synchronized void clear() {
    items.clear();
    wakeupPending = false;
  }
}
