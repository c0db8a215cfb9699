package gov.priratec.gradle.plugins.takserversupport

import org.ajoberstar.grgit.Grgit
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.GradleStandIn

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertThrows

class TakserverSupportPluginTest {
    @TempDir
    File dir

    private File repository(String name, String tag) {
        def project = new File(dir, name)
        project.mkdirs()
        new File(project, 'build.gradle').text = "apply plugin: 'gov.priratec.gradle.plugins.takserver-support'"
        def git = Grgit.init(dir: project)
        git.add(patterns: ['.'])
        git.commit(message: 'init')
        if (tag) {
            git.tag.add(name: tag, annotate: false)
        }
        git.close()
        return project
    }

    private static String rootMessage(Throwable failure) {
        return failure.cause ? rootMessage(failure.cause) : failure.message
    }

    @Test
    void versionComesFromTheTagAndCompileJavaWritesTheVersionFile() {
        def project = GradleStandIn.project(repository('tagged', '4.9-RELEASE-1'), [:])
        String hash = project.grgit.head().abbreviatedId
        assertEquals("4.9-RELEASE-${hash}".toString(), project.version)
        assertEquals([':compileJava', ':writeVersionFile'], GradleStandIn.run(project, ['compileJava']))
        assertEquals("{\"major\":4,\"minor\":9,\"patch\":1,\"hash\":\"${hash}\",\"branch\":\"${project.gitBranch}\"}".toString(),
                new File(project.buildDir, 'resources/ver.json').text.replaceAll(/\s/, ''))
    }

    @Test
    void tagsAreFetchedFromOriginWhenThereAreNoneLocally() {
        def origin = repository('origin', '4.9-RELEASE-1')
        def clone = Grgit.clone(dir: new File(dir, 'clone'), uri: origin.toURI().toString())
        clone.tag.remove(names: ['4.9-RELEASE-1'])
        clone.close()
        def project = GradleStandIn.project(new File(dir, 'clone'), [:])
        assertEquals("4.9-RELEASE-${project.commitHash}".toString(), project.version)
    }

    @Test
    void applyFailsWithoutTagsAnywhere() {
        def origin = repository('origin', null)
        Grgit.clone(dir: new File(dir, 'clone'), uri: origin.toURI().toString()).close()
        def failure = assertThrows(Exception) { GradleStandIn.project(new File(dir, 'clone'), [:]) }
        assert rootMessage(failure).startsWith('the local and remote origin git repositories have no tags')
    }

    @Test
    void applyFailsOutsideAGitRepository() {
        new File(dir, 'build.gradle').text = "apply plugin: 'gov.priratec.gradle.plugins.takserver-support'"
        def failure = assertThrows(Exception) { GradleStandIn.project(dir, [:]) }
        assertEquals('This plugin the repository to be a git repository, please setup git in your repository', rootMessage(failure))
    }
}
