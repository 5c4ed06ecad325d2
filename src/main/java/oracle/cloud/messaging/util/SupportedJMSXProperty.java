package oracle.cloud.messaging.util;

import java.util.SortedSet;
import java.util.TreeMap;

/**
 * A class <code>SupportedJMSXProperty</code>
 * gives utilities for dealing with
 * supported JMSX properties.
 *
 */
public enum SupportedJMSXProperty {

    DELIVERY_COUNT("JMSXDeliveryCount", "X-OC-DELIVERY-COUNT"),
    GROUP_ID("JMSXGroupID", "X-OC-GROUP-ID"),
    GROUP_SEQ("JMSXGroupSeq", "X-OC-GROUP-SEQ"),
    RCV_TIMESTAMP("JMSXRcvTimestamp", "X-OC-RCV-TIMESTAMP");

    private String propertyName = null;
    private String headerName = null;

    /**
     * Create an enum value.
     *
     * @param  propertyName the name of the JMSX property.
     * @param  headerName the name of the corresponding header.
     */
    SupportedJMSXProperty(String propertyName, String headerName) {
        this.propertyName = propertyName;
        this.headerName = headerName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getHeaderName() {
        return headerName;
    }

    /**
     * Filled from values() during enum class initialization. That is possible because all
     * constants are built before any static field initializer runs.
     */
    private static final ReadOnlyTreeSet<String> supportedJMSXProps =
            initializeSupportedJMSXProps();
    private static final ReadOnlyTreeSet<String> initializeSupportedJMSXProps() {
        ReadOnlyTreeSet<String> props = new ReadOnlyTreeSet<String>();
        for (SupportedJMSXProperty sprop: values()) {
            props.add(sprop.getPropertyName());
        }
        // Returned read-only so callers of supportedJMSXProperties cannot change the shared set.
        return props.makeReadOnly();
    }
    /**
     * Get the <code>SortedSet</code> of the
     * JMSX properties that are supported.
     *
     * @return  the sorted set of supported properties.
     */
    public static final SortedSet<String> supportedJMSXProperties() {
        return supportedJMSXProps;
    }

    /**
     * A TreeMap keyed by exact, case-sensitive property name.
     */
    private static TreeMap<String, SupportedJMSXProperty> propertyNameToEnum =
            new TreeMap<String, SupportedJMSXProperty>();
    static {
        for (SupportedJMSXProperty sprop: values()) {
            propertyNameToEnum.put(sprop.getPropertyName(), sprop);
        }
    }
    /**
     * Get the {@code SupportedJMSXProperty} corresponding to
     * a given property name.
     *
     * @param   name the name of the property.
     * @return  the enum value corresponding to the given property
     *          name, or <code>null</code> if there is none.
     */
    public static final SupportedJMSXProperty fromPropertyName(String name) {
        // Guards null, which TreeMap.get would reject with NullPointerException.
        if (name == null) {
            return null;
        }
        return propertyNameToEnum.get(name);
    }

}
