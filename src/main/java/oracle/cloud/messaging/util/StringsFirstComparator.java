package oracle.cloud.messaging.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A <code>Comparator</code> per {@link java.util.Comparator Comparator}
 * which places given strings first, in order, and sorts the rest.
 */
public class StringsFirstComparator implements Comparator<String>, Serializable {

    private static final long serialVersionUID = 1000000L;

    private String[] firstStrings = null;

    /**
     * Constructor. The strings in firstStrings will go to the front of a sort
     * in the order given; all other strings follow in natural order.
     *
     * @param   firstStrings the given strings to place first.
     */
    public StringsFirstComparator(String ...firstStrings) {
        this.firstStrings = firstStrings;
    }

    @Override
    public int compare(String s1, String s2) {
        // The equals check comes first so that equal strings in firstStrings compare as 0, not -1.
        // A null s1 throws NullPointerException.
        if (s1.equals(s2)) {
            return 0;
        }
        // Earlier entries win: whichever argument first matches an entry sorts first. A null
        // firstStrings array throws here.
        for (String s: firstStrings) {
            if (s1.equals(s)) {
                return -1;
            } else if (s2.equals(s)) {
                return 1;
            }
        }
        return s1.compareTo(s2);
    }

}
