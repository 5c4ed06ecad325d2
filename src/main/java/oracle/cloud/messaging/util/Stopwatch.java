package oracle.cloud.messaging.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * <p>This class is a singleton which is used to record notable execution times of operations.  Each <tt>StopwatchToken</tt> is used to identify one timed operation and is returned by {@link #start}.</p>
 *
 * <p>Before taking timings, a new <tt>StopwatchToken</tt> must be started via {@link #start}. The token must eventually be passed to <tt>stop()</tt> in all cases, whether or not an error occurs during the timed operation.</p>
 *
 * <p>Operation executions can be differentiated by {@link String}s to more precisely control what kind of operations are used for timing.</p>
 *
 * <p>In addition to simple timing of executions, this class can also count operations and how many errors occur.</p>
 *
 */
public class Stopwatch {

    /**
     * <p>Allows us to bind together the data about a single operation, or set of similar operations.</p>
     *
     */
    public class StopwatchToken {

        private String tag = null;
        private long start = 0l;
        private boolean error = false;

        /**
         * The start time is taken when the token is built, so elapsed time is measured from
         * start() onward.
         */
        public StopwatchToken(String tag) {
            this.tag = tag;
            this.start = System.currentTimeMillis();
        }

        public String getTag() {
            return this.tag;
        }

        public long getStart() {
            return this.start;
        }

        public void setError(boolean error) {
            this.error = error;
        }

        public boolean getError() {
            return this.error;
        }

    }

    private Map<String, Integer> counts = null;
    private Map<String, Long> execTms = null;
    private Map<String, Integer> errors = null;

    private Stopwatch() {
        this.counts = new TreeMap<String, Integer>();
        this.execTms = new TreeMap<String, Long>();
        this.errors = new TreeMap<String, Integer>();
    }

    /**
     * The holder class makes the single instance created lazily and thread-safely on first use.
     */
    private static class StopwatchHolder {
        private static final Stopwatch INSTANCE = new Stopwatch();
    }

    public static Stopwatch getInstance() {
        return StopwatchHolder.INSTANCE;
    }

    /**
     * <p>Takes a snapshot of the current milliseconds, with some associated monitoring data.</p>
     *
     * <p>If a method throws an exception during execution of the timed operation, be sure to call {@link StopwatchToken#setError} before yielding control by throwing or gracefully return.</p>
     *
     * @param tag Identifies the <tt>StopwatchToken</tt>s.
     *
     * @return See description.
     *
     */
    public StopwatchToken start(String tag) {
        return new StopwatchToken(tag);
    }

    /**
     * <p>Records timing and error total data, identified by the token's tag.</p>
     *
     * @param token You should pass the same instance that was returned by {@link #start}.
     *
     */
    public synchronized void stop(StopwatchToken token) {
        if (this.counts.containsKey(token.getTag())) {
            Integer count = this.counts.get(token.getTag());
            this.counts.put(token.getTag(), ++count);
        } else {
            this.counts.put(token.getTag(), 1);
        }
        if (this.execTms.containsKey(token.getTag())) {
            Long execTm = this.execTms.get(token.getTag());
            // Times add up in milliseconds per tag. For example, two runs of 5 ms and 7 ms store
            // 12.
            this.execTms.put(token.getTag(), (execTm + (System.currentTimeMillis() - token.getStart())));
        } else {
            this.execTms.put(token.getTag(), (System.currentTimeMillis() - token.getStart()));
        }
        // The error count goes up only if setError(true) was called before stop; tags with no
        // errors get no entry.
        if (token.getError()) {
            if (this.errors.containsKey(token.getTag())) {
                Integer errorct = this.errors.get(token.getTag());
                this.errors.put(token.getTag(), ++errorct);
            } else {
                this.errors.put(token.getTag(), 1);
            }
        }
    }

    /**
     * These getters return copies taken under the lock that stop changes under, so a reader sees
     * the totals at the time of the call.
     */
    public synchronized Map<String, Integer> getCounts() {
        return new TreeMap<String, Integer>(counts);
    }

    public synchronized Map<String, Long> getExecuteTimes() {
        return new TreeMap<String, Long>(execTms);
    }

    public synchronized Map<String, Integer> getErrors() {
        return new TreeMap<String, Integer>(errors);
    }

}
