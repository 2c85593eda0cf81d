/*
 * Reads the ring's buffer, head and size directly, counting positions from head.
 */
package co.garlador.garlador;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates a RingBuffer from its oldest element to its newest.
 */
class RingBufferIterator<T> implements Iterator<T> {
    private final RingBuffer<T> ring;
    private int index = 0;

    RingBufferIterator(RingBuffer<T> ring) {
        this.ring = ring;
    }

    @Override
    public boolean hasNext() {
        return index < ring.size;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // The position wraps by the array length. Example: length 4, head 3 and size 3 read slots
        // 3, 0, 1.
        return ring.buffer[(ring.head + index++) % ring.buffer.length];
    }
}
