/*
 * Holds items in first-in, first-out order in a singly linked chain of nodes. add and offer append
 * at the tail, while poll and remove take from the head. The count field tracks the chain length
 * for size and toArray. The bulk, search, iteration and typed-array methods of Queue throw
 * UnsupportedOperationException.
 */
package com.jalvivio.client.android.app.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;

public class WorkQueue<T> implements Queue<T> {
	
	/**
	 * Each node holds one queued item and a link to the node added after it; the last node's next
	 * stays null.
	 */
	private class Node<T> {
		public Node<T> next;
		public T obj;
	}
	
	private int count;
	private Node<T> head;
	private Node<T> tail;
	
	public WorkQueue() {
		clear();
		count = 0;
	}

	public boolean addAll(Collection c) {
		throw new UnsupportedOperationException();
	}
	
	public void clear() {
		tail = head = null;
		count = 0;
	}

	public boolean contains(Object arg0) {
		throw new UnsupportedOperationException();
	}

	public boolean containsAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Emptiness is judged by head alone, so tail may still point at an already removed node once
	 * the queue drains; add then resets both ends.
	 */
	public boolean isEmpty() {
		return head == null;
	}

	public Iterator<T> iterator() {
		throw new UnsupportedOperationException();
	}

	public boolean remove(Object arg0) {
		throw new UnsupportedOperationException();
	}

	public boolean removeAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	public boolean retainAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	public int size() {
		return count;
	}

	public Object[] toArray() {
		Object[] o = new Object[count];
		Node<T> node = head;
		// Loops count times rather than until a null link, so count must match the linked nodes;
		// e.g. after adding a and b and polling once, count is 1 and the array holds only b.
		for (int i = 0; i < count; i++)
		{
			o[i] = node.obj;
			node = node.next;
		}
		return o;
	}

	public Object[] toArray(Object[] arg0) {
		throw new UnsupportedOperationException();
	}

	public boolean add(T object) {
		
		
		Node<T> node = new Node<T>();
		node.obj = object;
		if (isEmpty())
		{
			head = tail = node;
			count++;
		}
		else
		{
			tail.next = node;
			tail = tail.next;
			count++;
		}

		return true;
	}

	public T element() {
		if (isEmpty())
		{
			throw new NoSuchElementException();
		}
		return head.obj;
	}

	public boolean offer(T object) {
		return add(object);
	}

	/**
	 * Unlike element, this returns null on an empty queue instead of throwing.
	 */
	public T peek() {
		return (isEmpty() ? null : head.obj);
	}

	/**
	 * Returns null when empty, so a queued null item can't be told apart from an empty queue here.
	 */
	public T poll() {
		return isEmpty() ? null : removeHead();
	}

	public T remove() {
		if (isEmpty())
		{
			throw new NoSuchElementException();
		}

		return removeHead();
	}

	private T removeHead()
	{
		Node<T> node = head;
		// The old head's link is cleared once head moves on, so it no longer references the rest
		// of the chain.
		head = head.next;
		node.next = null;
		count--;
		return node.obj;
	}
	
}
