package oracle.cloud.messaging.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An {@code Enumeration} over the elements of an array, in index order. The array is not copied.
 *
 * @param <E> The element type.
 */
public class ArrayEnumeration<E> implements Enumeration<E> {

    /**
     * The array enumerated.
     */
    private final E[] array;

    /**
     * The index of the next element to return.
     */
    private int index = 0;

    /**
     * Creates an enumeration over the elements of {@code array}.
     *
     * @param array The array.
     *
     * @throws IllegalArgumentException If {@code array} is {@code null}.
     */
    public ArrayEnumeration(E[] array) {
        // Checked here so that a null array fails at construction, not at the first
        // hasMoreElements call.
        if (array == null) {
            throw new IllegalArgumentException("array == null");
        }
        // The array is held, not copied, so writes to it show up in elements not yet returned.
        this.array = array;
    }

    /**
     * Tells whether more elements remain.
     *
     * @return {@code true} if {@link #nextElement()} will return an element.
     */
    public boolean hasMoreElements() {
        return index < array.length;
    }

    /**
     * Returns the next element.
     *
     * @return The next element.
     *
     * @throws NoSuchElementException If no elements remain.
     */
    public E nextElement() {
        if (index >= array.length) {
            throw new NoSuchElementException();
        }
        // Post-increment returns array[index] and then advances; an empty array yields nothing.
        return array[index++];
    }
}
