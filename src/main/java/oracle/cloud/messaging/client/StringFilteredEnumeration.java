package oracle.cloud.messaging.client;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An Enumeration over the String and null elements of another Enumeration; other elements are skipped.
 */
public class StringFilteredEnumeration implements Enumeration<String>
{
    /**
     * Enumeration.
     */
    private Enumeration e = null;

    /**
     * True when there is a lookahead element.
     */
    private boolean gotLookahead = false;

    /**
     * The lookahead element, if there is one
     */
    private String lookahead = null;

    /**
     * Constructor.
     *
     * @param e Enumeration.
     */
    public StringFilteredEnumeration(Enumeration e)
    {
        if (e == null) {
            throw new IllegalArgumentException("e == null");
        }

        this.e = e;
    }

    /**
     * Ensures a lookahead (if possible).
     */
    private void lookAhead()
    {
        // Elements that are neither null nor a String are consumed and dropped. A null element
        // counts as a real element, which is why the flag is tracked apart from the value.
        while (!gotLookahead && e.hasMoreElements()) {
            Object o = e.nextElement();
            if (o == null || o instanceof String) {
                lookahead = (String) o;
                gotLookahead = true;
            }
        }
    }

    /**
     * Returns whether there are more elements.
     *
     * @return whether there are more elements.
     */
    public boolean hasMoreElements()
    {
        lookAhead();
        return gotLookahead;
    }

    /**
     * Returns the next element.
     *
     * @return the next element.
     *
     * @throws NoSuchElementException if there is no more such element.
     */
    public String nextElement()
    {
        lookAhead();
        if (gotLookahead) {
            // Clearing the flag makes the next call fetch a new element. Calling hasMoreElements
            // repeatedly does not skip anything.
            gotLookahead = false;
            return lookahead;
        } else {
            throw new NoSuchElementException();
        }
    }
}
