/*
 * Stand-in, not the real thing: the card slot of a stand-in reader. A card operation waits for the
 * card the run swipes (system property reader.card), until its time runs out or it is cancelled.
 * Shared by the reader stand-ins (com.itron.*).
 */
package standin;

public final class CardSlot {
	/** a card operation is waiting for the swipe */
	private boolean waiting;
	private boolean cancelled;

	/**
	 * Waits up to timeout seconds for a card.
	 * @return the card number; null when the time ran out or the wait was cancelled (see wasCancelled)
	 */
	public synchronized String await(int timeout) {
		String card = null;
		waiting = true;
		cancelled = false;
		long end = System.currentTimeMillis() + timeout * 1000L;
		try {
			while (!cancelled && (card = prop("reader.card")) == null) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					break;
				wait(Math.min(left, 100));
			}
		} catch (InterruptedException e) {
			cancelled = true;
		}
		waiting = false;
		return cancelled ? null : card;
	}

	/** true when the last wait ended by cancel() */
	public synchronized boolean wasCancelled() {
		return cancelled;
	}

	/** Ends a waiting card operation. */
	public synchronized void cancel() {
		if (waiting) {
			cancelled = true;
			notifyAll();
		}
	}

	/** A system property, null when absent or empty. */
	public static String prop(String name) {
		String v = System.getProperty(name);
		return v == null || v.isEmpty() ? null : v;
	}
}
