package oracle.cloud.messaging;

/**
 * Version information for the messaging client library.
 */
public final class VersionInfo {

    /**
     * The library version, in the form major.minor.micro. It must match the version in the pom.
     */
    private static final String VERSION = "1.0.0";

    /**
     * Instances disallowed.
     */
    private VersionInfo() {
    }

    /**
     * Returns the version of the library.
     *
     * @return The version, in the form major.minor.micro, for example "1.0.0".
     */
    public static String getVersion() {
        // Every call returns the same constant string.
        return VERSION;
    }
}
