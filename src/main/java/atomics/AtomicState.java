/*
 * Holds one value that threads replace atomically: compareAndSet swaps it through the static field
 * updater only while the current value is the expected reference.
 */
package atomics;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/** A value that is swapped atomically through UPDATER. */
public class AtomicState {
  public static final AtomicReferenceFieldUpdater<AtomicState, Object> UPDATER =
      AtomicReferenceFieldUpdater.newUpdater(AtomicState.class, Object.class, "value");

  public volatile Object value;

  public AtomicState(Object value) {
    this.value = value;
  }

  public boolean compareAndSet(Object expected, Object update) {
    return UPDATER.compareAndSet(this, expected, update);
  }
}
