package gov.priratec.gradle.plugins.installersupport

import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertThrows
import static org.junit.jupiter.api.Assertions.assertTrue

class JreVersionTest {
    @Test
    void legacyVersionsNeedFourNumbersAndNewerOnesThree() {
        def legacy = new JreVersion('1.8.0_162')
        assertEquals([8, 162, '1.8.0_162'], [legacy.javaRuntimeVersion, legacy.updateVersion, legacy.toString()])
        def modern = new JreVersion('jdk-11.0.2')
        assertEquals([11, 0, '11.0.2'], [modern.javaRuntimeVersion, modern.updateVersion, modern.toString()])
        assertEquals(new JreVersion('11.0.2'), modern)
    }

    @Test
    void otherVersionsAreRejected() {
        ['1.8': 'MAJ.MIN.PATCH basic format', '1.8.0': 'Missing update version number.',
         '1.8.0_162_1': 'Too many version number segments', '11.0.2-b08': 'too many version number segments',
         '8.0.1': 'does not conform to the 8- or 9+ expected formats', '1.9.0': 'does not conform'].each { version, message ->
            def failure = assertThrows(IllegalArgumentException) { new JreVersion(version) }
            assertTrue(failure.message.contains(message), failure.message)
        }
    }
}
