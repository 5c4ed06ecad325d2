package oracle.cloud.messaging.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

/**
 * A class providing assorted string-related utilities.
 */
public class StringUtils {

    /**
     * Read all the data in a <code>Reader</code> to produce a corresponding string.
     * The <code>Reader</code> is read until it produces a negative integer
     * (thus signalling <code>EOF</code>)
     *
     * @param   in the <code>Reader</code> to be drained.
     * @return the string read from <code>in</code>.
     * @throws  IOException on <code>IO</code> errors reading from <code>in</code>.
     * @throws  IllegalArgumentException iff <code>in == null</code>.
     */
    public static final String readerToString(Reader in) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("in == null");
        }
        BufferedReader bin = null;
        // An existing BufferedReader is reused so no second buffer is added. Either way, in is
        // left open.
        if (in instanceof BufferedReader) {
            bin = (BufferedReader)in;
        } else {
            bin = new BufferedReader(in);
        }
        StringWriter out = new StringWriter();
        // read() returns a single UTF-16 unit, so surrogate pairs are copied through unchanged,
        // one unit at a time.
        for (int c=bin.read(); c>=0; c=bin.read()) {
            out.write(c);
        }
        out.flush();
        out.close();
        return out.toString();
    }

}
