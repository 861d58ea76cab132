package com.melsania.utils;

import java.util.LinkedList;

/**
 * A linked list whose operations all lock the list, so that one thread may add while another
 * removes.
 */
public class SynchronizedLinkedList
{
	private final LinkedList list = new LinkedList();

	public synchronized void add(Object object)
	{
		list.add(object);
	}

	public synchronized boolean isEmpty()
	{
		return list.isEmpty();
	}

	public synchronized Object removeFirst()
	{
		return list.removeFirst();
	}
}
