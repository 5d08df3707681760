/*
 * A FIFO queue of bounded size that never rejects an insert: when full, the oldest element is
 * dropped to make room. Every Queue operation delegates to an internal LinkedList, and all three
 * insert paths, offer, add and addAll, go through offer so the bound holds for each of them.
 */
package com.baidu.hi.utils;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * limit is not validated: with a limit of 0 or less the eviction runs on every offer, so the queue
 * holds at most one element, the latest.
 */
public class BoundedQueue<E> implements Queue<E> {
    private final Queue<E> queue = new LinkedList<>();
    private final int limit;

    public BoundedQueue(int limit) {
        this.limit = limit;
    }

    /**
     * 队列已满时先移除队头元素再加入
     */
    @Override
    public boolean offer(E e) {
        // Example with limit 3 holding [a, b, c]: offer(d) polls a and leaves [b, c, d]. Eviction
        // happens before the insert, and the evicted element is not returned to the caller.
        if (queue.size() >= limit) {
            queue.poll();
        }

        return queue.offer(e);
    }

    @Override
    public E poll() {
        return queue.poll();
    }

    @Override
    public boolean add(E e) {
        // Routed through offer, so add evicts instead of failing when the queue is full.
        return offer(e);
    }

    @Override
    public E element() {
        return queue.element();
    }

    @Override
    public E peek() {
        return queue.peek();
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public int size() {
        return queue.size();
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends E> c) {
        boolean changed = false;
        for (E e : c) {
            // Each element goes through offer, so adding more than limit elements keeps only the
            // last limit of them; an empty collection returns false.
            changed |= offer(e);
        }
        return changed;
    }

    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public boolean contains(Object o) {
        return queue.contains(o);
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> c) {
        return queue.containsAll(c);
    }

    @NonNull
    @Override
    public Iterator<E> iterator() {
        return queue.iterator();
    }

    @Override
    public E remove() {
        return queue.remove();
    }

    @Override
    public boolean remove(Object o) {
        return queue.remove(o);
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> c) {
        return queue.removeAll(c);
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> c) {
        return queue.retainAll(c);
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return queue.toArray();
    }

    @NonNull
    @Override
    public <T> T[] toArray(@NonNull T[] a) {
        return queue.toArray(a);
    }
}
