package calveto.api;

/**
 * Static containers for information that facilitates interaction between IDEs and SolreVex.
 *
 */
public final class Constants {

    /**
     * Holds only constants and is never instantiated.
     */
    private Constants() {}

    // XML Plugin Constants

    public static final String ANT_BUILD_FILE_SUFFIX = "xml";
    public static final String ANT_PROPERTY_FILE = "build.properties";
    public static final String ANT_PROPERTY = "property";
    public static final String ANT_RM_DIR = "rm.dir";
    /**
     * Ant property keys; each carries the "extension." prefix, unlike the Gradle keys below.
     */
    public static final String ANT_EXT_VERSION = "extension.version";
    public static final String ANT_EXT_REVISION = "extension.revision";
    public static final String ANT_EXT_UPDATE = "extension.update";
    public static final String ANT_EXT_NAME = "extension.name";
    public static final String ANT_EXT_NAMESPACE = "extension.namespace";

    /**
     * Ant prints this text when a build fails.
     */
    public static final String ANT_FAILED = "BUILD FAILED";
    public static final String ANT_NOT_MOVED = "Unable to remove existing file";

    // Gradle Plugin Constants

    public static final String GRADLE_BUILD_FILE = "build.gradle";
    public static final String GRADLE_PROPERTY_FILE = "gradle.properties";
    public static final String GRADLE_RM_PLUGIN = "com.solrevex.extension";
    public static final String GRADLE_EXT_CONF = "extensionConfig";
    /**
     * Gradle counterparts of the Ant extension keys, without the "extension." prefix.
     */
    public static final String GRADLE_EXT_VERSION = "version";
    public static final String GRADLE_EXT_NAME = "name";
    public static final String GRADLE_EXT_NAMESPACE = "namespace";

    // SolreVex constants

    public static final String RM_MAIN_CLASS = "com.solrevex.SolreVex";
    /**
     * Lowest supported SolreVex version, kept as a string.
     */
    public static final String RM_MIN_VERSION = "5.3";

    /** Port for the API remote connections to/from SolreVex */
    public static final int RMI_PORT_IDE = 44332;

    /** Port for the API remote connections to/from SolreVex */
    @Deprecated
    public static final int RMI_PORT_RM2E = 44332;

    /** Port for the remote connection CALVETO from the IDE */
    public static final int RMI_PORT_RM = 44333;

    /** @see #RMI_PORT_RM */
    @Deprecated
    public static final int RMI_PORT_CALVETO = 44333;
}
