package oracle.cloud.messaging.util;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class <code>StringDAG</code> represents a string
 * set internally as a directed-acyclic graph to
 * spare memory and access time. This class
 * is immutable and hence thread-safe.
 */
public class StringDAG {

    /**
     * The case mode to use when making a <code>StringDAG</code>.
     */
    public static enum CaseMode {
        /**
         * Do take case into account.
         */
        SENSITIVE,
        /**
         * Do not take case into account.
         */
        INSENSITIVE ;
    };

    /**
     * Children are collected here in char order while the DAG is built; postProcess turns them
     * into the sorted edge/nextDAG arrays and then discards the map.
     */
    private TreeMap<Character, StringDAG> map = new TreeMap<Character, StringDAG>();
    /**
     * Sorted ascending because it is filled from a TreeMap, which is what lets the lookups use
     * Arrays.binarySearch; edge[i] leads to nextDAG[i].
     */
    private char[] edge = null;
    private StringDAG[] nextDAG = null;
    /**
     * True when some input string ends at this node; a node can be terminal and still have
     * outgoing edges, e.g. for "ab" and "abc".
     */
    private boolean terminal = false;

    private StringDAG() {
        // Only to be used by makeStringDAG
    }

    /**
     * Flattens the map of this node and every node below it into the parallel arrays. A node
     * reached twice, as happens with the two case variants in INSENSITIVE mode, finds its map
     * already null and returns at once.
     */
    private void postProcess() {
        if (map == null) {
            return;
        }
        int len = map.size();
        edge = new char[len];
        nextDAG = new StringDAG[len];
        int arrayIndex = 0;
        for (Map.Entry<Character, StringDAG> entry: map.entrySet()) {
            edge[arrayIndex] = entry.getKey().charValue();
            StringDAG d = entry.getValue();
            nextDAG[arrayIndex] = d;
            // Recursion depth equals the length of the longest input string.
            d.postProcess();
            arrayIndex++;
        }
        // Nulling the map marks the node as processed and makes later lookups depend on the arrays
        // alone.
        map = null;
    }

    /**
     * Make a string DAG from a collection of strings.
     *
     * @param   cmode case mode to determine case sensitivity
     *          of the resulting <code>StringDAG</code>.
     * @param   ss the objects to make into a DAG.
     *
     * @return  a <code>StringDAG</code> representing the union of
     *          all the strings in ss.
     *
     * @throws  IllegalArgumentException if cmode is null.
     */
    public static StringDAG makeStringDAG(CaseMode cmode, String ...ss) {
        if (cmode == null) {
            throw new IllegalArgumentException("cmode == null");
        }
        StringDAG source = new StringDAG();
        // A null ss yields a DAG with no edges; a null element inside ss throws
        // NullPointerException at s.length().
        if (ss != null) {
            for (String s: ss) {
                StringDAG d = source;
                for (int i=0; i<s.length(); i++) {
                    char c = s.charAt(i);
                    // The lookup uses the raw char, and in INSENSITIVE mode both case variants are
                    // already keys, so "Ab" after "ab" reuses the existing nodes.
                    if (d.map.containsKey(c)) {
                        d = d.map.get(c);
                        continue;
                    }
                    StringDAG sd = new StringDAG();
                    switch (cmode) {
                    case SENSITIVE:
                        d.map.put(c, sd);
                        break;
                    case INSENSITIVE:
                        // Both case variants point at the same child node, which is why the
                        // structure is a DAG and not a tree. When a char has no case, both puts
                        // use one key.
                        d.map.put(Character.toLowerCase(c), sd);
                        d.map.put(Character.toUpperCase(c), sd);
                        break;
                    }
                    d = sd;
                }
                // The empty string marks the root itself as terminal, so afterwards every query on
                // an empty range matches.
                d.terminal = true;
            }
        }
        source.postProcess();
        return source;
    }

    /**
     * Test if a <code>StringDAG</code> contains an exact match
     * for a particular <code>CharSequence</code>.
     *
     * @param   s the <code>CharSequence</code> to match.
     *
     * @return  true iff s exactly matches one of the strings
     *          previously passed to makeStringDAG.
     *
     * @throws  IllegalArgumentException if s is null.
     */
    public boolean contains(CharSequence s) {
        if (s == null) {
            throw new IllegalArgumentException("s == null");
        }
        return contains(s, 0, s.length());
    }

    /**
     * Test if a <code>StringDAG</code> contains an exact match
     * for the characters in a particular range in a particular <code>CharSequence</code>.
     *
     * @param   s the <code>CharSequence</code> from which to get the range to match.
     * @param   start the index at which to start the match.
     * @param   end the index at which to end the match. start &le; end.
     *
     * @return  true iff the characters in s between start and end
     *          exactly match one of the strings previously passed to makeStringDAG.
     *
     * @throws  IllegalArgumentException if s is null.
     */
    public boolean contains(CharSequence s, int start, int end) {
        if (s == null) {
            throw new IllegalArgumentException("s == null");
        }
        StringDAG d = this;
        // No bounds check is made; start and end must lie within s, or charAt throws.
        for (int index=start; index<end; index++) {
            char c = s.charAt(index);
            int cindex = Arrays.binarySearch(d.edge, 0, d.edge.length, c);
            if (cindex < 0) {
                return false;
            }
            d = d.nextDAG[cindex];
        }
        // A node with no edges ends some string, so it counts as a match even though its terminal
        // flag is not checked here. The case that returns true this way is the root of a DAG built
        // from no strings.
        return d.terminal || (d.edge.length == 0);
    }

    /**
     * Test if a <code>StringDAG</code> contains a prefix match
     * for a particular <code>CharSequence</code>,
     * where a prefix match can mean either an exact match or
     * a match up to the length of one of the strings previously
     * passed to makeStringDAG.
     *
     * @param   s the <code>CharSequence</code> to match.
     *
     * @return  true iff the characters s
     *          match one of the strings, or a prefix up to the length
     *          of one of the strings, previously passed to makeStringDAG.
     *
     * @throws  IllegalArgumentException if s is null.
     */
    public boolean containsPrefix(CharSequence s) {
        if (s == null) {
            throw new IllegalArgumentException("s == null");
        }
        return containsPrefix(s, 0, s.length());
    }

    /**
     * Test if a <code>StringDAG</code> contains a prefix match
     * for the characters in a particular range in a particular <code>CharSequence</code>,
     * where a prefix match can mean either an exact match or
     * a match up to the length of one of the strings previously
     * passed to makeStringDAG.
     *
     * @param   s the <code>CharSequence</code> from which to get the range to match.
     * @param   start the index at which to start the match.
     * @param   end the index at which to end the match. start &le; end.
     *
     * @return  true iff the characters in s between start and end
     *          match one of the strings, or a prefix up to the length
     *          of one of the strings, previously passed to makeStringDAG.
     *
     * @throws  IllegalArgumentException if s is null.
     */
    public boolean containsPrefix(CharSequence s, int start, int end) {
        if (s == null) {
            throw new IllegalArgumentException("s == null");
        }
        // True once a terminal node is reached within the range or at its end. With "ab" stored,
        // "abc" and "ab" match, and "a" does not.
        StringDAG d = this;
        for (int index=start; index<end; index++) {
            if (d.terminal) {
                return true;
            }
            char c = s.charAt(index);
            int cindex = Arrays.binarySearch(d.edge, 0, d.edge.length, c);
            if (cindex < 0) {
                return false;
            }
            d = d.nextDAG[cindex];
        }
        return d.terminal;
    }

    /**
     * Test if a <code>StringDAG</code> contains a extension match
     * for a particular <code>CharSequence</code>, where an extension match
     * can mean either an exact match or an extension of one of the strings
     * previously passed to makeStringDAG.
     *
     * @param   s the <code>CharSequence</code> to match.
     *
     * @return  true iff the characters s
     *          match one of the strings, or an extension
     *          of one of the strings, previously passed to makeStringDAG.
     *
     * @throws  IllegalArgumentException if s is null.
     */
    public boolean containsExtension(CharSequence s) {
        if (s == null) {
            throw new IllegalArgumentException("s == null");
        }
        return containsExtension(s, 0, s.length());
    }

    /**
     * Test if a <code>StringDAG</code> contains an extension match
     * for the characters in a particular range in a particular <code>CharSequence</code>,
     * where an extension match can mean either an exact match or
     * an extension of one of the strings previously passed to makeStringDAG.
     *
     * @param   s the <code>CharSequence</code> from which to get the range to match.
     * @param   start the index at which to start the match.
     * @param   end the index at which to end the match. start &le; end.
     *
     * @return  true iff the characters in s between start and end
     *          match one of the strings, or an extension
     *          of one of the strings, previously passed to makeStringDAG.
     *
     * @throws  IllegalArgumentException if s is null.
     */
    public boolean containsExtension(CharSequence s, int start, int end) {
        if (s == null) {
            throw new IllegalArgumentException("s == null");
        }
        StringDAG d = this;
        // Any range that walks the edges matches, whether or not a stored string ends there. With
        // "abc" stored, "ab" is true, and an empty range is always true.
        for (int index=start; index<end; index++) {
            char c = s.charAt(index);
            int cindex = Arrays.binarySearch(d.edge, 0, d.edge.length, c);
            if (cindex < 0) {
                return false;
            }
            d = d.nextDAG[cindex];
        }
        return true;
    }

}
