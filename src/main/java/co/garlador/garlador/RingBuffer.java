package co.garlador.garlador;

import java.util.Iterator;

/**
 * Simple ring buffer implementation that keeps a fixed number of elements in memory.
 */
final class RingBuffer<T> implements Iterable<T> {

    /**
     * Invariant: 0 <= size <= buffer.length. Elements run from head up to tail - 1, wrapping
     * round; when the buffer is full, head == tail.
     */
    int size = 0;
    int head = 0;
    private int tail = 0;
    final T[] buffer;

    /**
     * Create a ring buffer with the specified capacity.
     * @param capacity the number of elements to store in the buffer.
     */
    @SuppressWarnings("unchecked")
    RingBuffer(int capacity) {
        // Disabling warnings here since we know this is going to be safe.
        buffer = (T[]) new Object[capacity];
    }

    /**
     * Returns whether the buffer is empty.
     * @return True if empty.
     */
    boolean isEmpty() {
        return size == 0;
    }

    /**
     * Returns the number of items currently in the buffer.
     * @return number of items, less than or equal to the capacity.
     */
    public int getSize() {
        return size;
    }

    /**
     * Write an element to the buffer. If the buffer is full, an element will be overwritten.
     * @param t the element to write.
     */
    public void add(T t) {
        // When full, tail equals head, so this write overwrites the oldest element.
        buffer[tail] = t;
        tail = (tail + 1) % buffer.length;
        // e.g. capacity 3 holding a, b, c: adding d overwrites a, head moves to b, and size stays
        // 3.
        if (size == buffer.length) {
            // The buffer is full and the oldest element was overwritten, so advance the head.
            head = (head + 1) % buffer.length;
        }

        size = Math.min(size + 1, buffer.length); // Only increase size if we haven't reached the max
    }

    /**
     * Read an element from the buffer.
     * @return an element from the buffer.
     */
    T poll() {
        // An empty buffer throws instead of returning null, so check isEmpty first.
        if (isEmpty()) {
            throw new RuntimeException("Ring buffer underflow");
        } else {
            T x = buffer[head];
            // Clears the slot so the buffer no longer references the polled element.
            buffer[head] = null;
            size--;
            head = (head + 1) % buffer.length;
            return x;
        }
    }

    /**
     * Return a snapshot of the buffer's contents as an array.
     * @return an array containing all items in the buffer.
     */
    @SuppressWarnings("unchecked")
    T[] toArray() {
        // The array's runtime type is Object[]; assigning it to a narrower array type such as
        // String[] throws ClassCastException.
        T[] arr = (T[]) new Object[size];
        int i = 0;
        for (T t : this) {
            arr[i++] = t;
        }
        return arr;
    }

    /**
     * Return an iterator over all the items in the buffer.
     * @return iterator.
     */
    @Override
    public Iterator<T> iterator() {
        return new RingBufferIterator<>(this);
    }
}
