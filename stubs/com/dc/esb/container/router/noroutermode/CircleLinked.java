/*
 * Stand-in for the ESB container's CircleLinked (com.dc.esb.container.router.noroutermode), which
 * is not available: a fixed ring of elements handed out in turn.
 */
package com.dc.esb.container.router.noroutermode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CircleLinked<T> {
	private final List<T> elements = new CopyOnWriteArrayList<T>();
	private final AtomicInteger index = new AtomicInteger();

	public void add(T t) {
		elements.add(t);
	}

	public int getSize() {
		return elements.size();
	}

	/**
	 * The elements in turn, starting again at the first after the last. Null when the ring is
	 * empty.
	 */
	public T next() {
		int size = elements.size();
		if (size == 0) {
			return null;
		}
		int i = (index.getAndIncrement() & Integer.MAX_VALUE) % size;
		return elements.get(i);
	}
}
