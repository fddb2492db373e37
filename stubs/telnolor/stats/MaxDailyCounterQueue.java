// Stand-in for the host server's queue of daily maxima: one value per day, that day's maximum, for
// at most the given number of days.
package telnolor.stats;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Optional;

public class MaxDailyCounterQueue<E extends Number & Comparable<E>> {

	private final int maxDays;
	private final Deque<E> days = new ArrayDeque<>();
	private LocalDate lastDay;

	public MaxDailyCounterQueue(int maxDays) {
		this.maxDays = maxDays;
	}

	public synchronized void add(E value) {
		LocalDate today = LocalDate.now();
		if (!today.equals(lastDay)) {
			lastDay = today;
			days.addLast(value);
			if (days.size() > maxDays) {
				days.removeFirst();
			}
		} else if (value.compareTo(days.getLast()) > 0) {
			days.removeLast();
			days.addLast(value);
		}
	}

	/** The maximum of the last n days; empty before any value. */
	public synchronized Optional<E> getMaxValueInRange(int n) {
		E max = null;
		Iterator<E> it = days.descendingIterator();
		for (int i = 0; i < n && it.hasNext(); i++) {
			E value = it.next();
			if (max == null || value.compareTo(max) > 0) {
				max = value;
			}
		}
		return Optional.ofNullable(max);
	}

	@Override
	public synchronized String toString() {
		return days.toString();
	}
}
