/*
 * Parses a JRE version string by pulling out each run of digits, in order, and ignoring every
 * other character. It then checks how many numbers there are against the numbering scheme that the
 * first two numbers imply. The legacy 1.x scheme (minor 1 to 8) needs exactly four numbers, and
 * the update is taken from the fourth. Majors of 9 and up need exactly three, and any other
 * combination is rejected. The fields are set only in the constructor, and the accessors, equality
 * and toString only read them.
 */
package gov.priratec.gradle.plugins.installersupport

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * This class represents the version of a JRE that should be used.
 */
class JreVersion {
    // -----------------------------------------------------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------------------------------------------------

    private static final int MAJOR_INDEX = 0
    private static final int MINOR_INDEX = 1
    private static final int PATCH_INDEX = 2
    // Note: JRE8 format syntax - 1.8.0_nn where nn is the update value
    private static final int UPDATE_INDEX = 3
    private static final int ABSOLUTE_MIN_REQUIRED_VERSION_PARTS = 3
    // Note: JRE9+ format syntax - MAJOR.MINOR.PATCH
    private static final int NUM_REQUIRED_V9_PLUS_PARTS = 3
    // Note: JRE8- format syntax - MAJOR.MINOR.PATCH_UPDATE
    private static final int NUM_REQUIRED_V8_MINUS_PARTS = 4
    /**
     * Any non-digit acts as a separator, so "jdk-11.0.2" gives 11, 0, 2. A trailing build tag such
     * as "-b08" adds an extra number and so fails the count check.
     */
    private static final Pattern NUMBERS_PATTERN = Pattern.compile("\\d+")

    // -----------------------------------------------------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------------------------------------------------

    private int majorVersion
    private int minorVersion
    private int patchVersion
    private int updateVersion

    // -----------------------------------------------------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Constructs a new instance of this class using the provided version number.
     *
     * Any text in the version number that is NOT a number is ignored. Numbers are interpreted like so:
     *
     * 1st number: major version
     * 2nd number: minor version
     * 3rd number: patch version
     * 4th number (only included with version 8 and older): update version
     *
     * @param versionString
     * The version string to use.
     */
    JreVersion(final String versionString) {
        final Matcher numberMatcher = NUMBERS_PATTERN.matcher(versionString)
        // Collects each digit run as a string, e.g. "1.8.0_202" gives "1", "8", "0", "202".
        def matches = numberMatcher.findAll()
        def numVersionParts = matches.size()

        // This check runs before any indexing, so fewer than three numbers raises this error
        // instead of an index failure.
        if (numVersionParts < ABSOLUTE_MIN_REQUIRED_VERSION_PARTS) {
            throw new IllegalArgumentException(
                    "Provided version number does not start with the MAJ.MIN.PATCH basic format. Provided value: "  +
                            versionString
            )
        }

        majorVersion = matches.get(MAJOR_INDEX).toInteger()
        minorVersion = matches.get(MINOR_INDEX).toInteger()
        patchVersion = matches.get(PATCH_INDEX).toInteger()

        // The scheme is chosen from major and minor only. So "1.8.0" passes the first check but
        // fails here with the missing-update message.
        if (isJava8OrOlder()) {
            if (numVersionParts != NUM_REQUIRED_V8_MINUS_PARTS) {
                String description = numVersionParts > NUM_REQUIRED_V8_MINUS_PARTS ?
                        "Too many version number segments provided " +
                                "(${numVersionParts}) when only $NUM_REQUIRED_V8_MINUS_PARTS were expected." :
                        "Missing update version number."

                throw new IllegalArgumentException(
                        "Java version 8 and older has version numbers that adhere to expected " +
                                'format of: MAJ.MIN.PATCH_UPDATE. ' +
                                "$description Provided version value: ${versionString}"
                )
            }

            // For "1.8.0_202" this gives an update of 202.
            updateVersion = matches.get(UPDATE_INDEX).toInteger()
        } else if (majorVersion >= 9) {
            // On this path updateVersion keeps its default of 0.
            if (numVersionParts != NUM_REQUIRED_V9_PLUS_PARTS) {
                String description = numVersionParts > NUM_REQUIRED_V9_PLUS_PARTS ?
                        'too many version number segments' :
                        'an insufficient number of version number segments'

                throw new IllegalArgumentException(
                        "Invalid JRE9+ version number provided. Expected MAJ.MIN.PATCH, but " +
                                "received $description (${numVersionParts}) instead of the " +
                                "expected $NUM_REQUIRED_V9_PLUS_PARTS. " +
                                "Value: $versionString"
                )
            }
        } else {
            // This is reached for major 1 with minor 0 or above 8, e.g. "1.9.0", and for majors 2
            // to 8, e.g. "8.0.1".
            throw new IllegalArgumentException(
                    'Invalid Java version provided. It does not conform to the 8- or 9+ expected formats.' +
                            " Provided: ${versionString}"
            )
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Further methods
    // -----------------------------------------------------------------------------------------------------------------

    boolean isJava8OrOlder() {
        // Minor must be 1 to 8, so "1.0.x" and "1.9.x" are not treated as legacy.
        return majorVersion == 1 && minorVersion <= 8 && minorVersion > 0
    }

    int getUpdateVersion() {
        return updateVersion
    }

    int getMajor() {
        return majorVersion
    }

    int getMinor() {
        return minorVersion
    }

    int getPatch() {
        return patchVersion
    }

    String getMajorMinor() {
        return "${majorVersion}.${minorVersion}"
    }

    /**
     * Reduces both schemes to one feature number: "1.8.0_202" gives 8 and "11.0.2" gives 11.
     */
    int getJavaRuntimeVersion() {
        if (isJava8OrOlder()) {
            return getMinor()
        } else {
            return getMajor()
        }
    }

    @Override
    boolean equals(o) {
        if (this.is(o)) return true
        if (getClass() != o.class) return false

        JreVersion that = (JreVersion) o

        // All four numbers take part. For 9+ versions the update is always 0, so only major, minor
        // and patch decide.
        if (majorVersion != that.majorVersion) return false
        if (minorVersion != that.minorVersion) return false
        if (patchVersion != that.patchVersion) return false
        if (updateVersion != that.updateVersion) return false

        return true
    }

    @Override
    int hashCode() {
        int result
        // Combines the same four fields that equals compares, so equal versions get equal hashes.
        result = majorVersion
        result = 31 * result + minorVersion
        result = 31 * result + patchVersion
        result = 31 * result + updateVersion
        return result
    }

    @Override
    String toString() {
        // Rebuilds a normalized string with dots, plus "_update" only for the legacy scheme:
        // "1.8.0_202" or "11.0.2". Any original separators or prefix text are not kept.
        return "${majorVersion}.${minorVersion}.$patchVersion${isJava8OrOlder() ? '_' + updateVersion : ''}"
    }
}
