package gov.priratec.gradle.plugins.takserversupport

import org.ajoberstar.grgit.Grgit
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.GradleStandIn

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertThrows
import static org.junit.jupiter.api.Assertions.assertTrue

class TakserverSupportPluginTest {
    private static final String TAG = '4.9-RELEASE-1'

    @TempDir
    File dir

    private Grgit repo(File origin = null) {
        new File(dir, 'build.gradle').text = "apply plugin: 'gov.priratec.gradle.plugins.takserver-support'\n"
        def git = Grgit.init(dir: dir)
        git.add(patterns: ['build.gradle'])
        git.commit(message: 'first')
        if (origin) {
            Grgit.init(dir: origin, bare: true).close()
            git.remote.add(name: 'origin', url: origin.path)
        }
        return git
    }

    private String failure() {
        Throwable cause = assertThrows(Exception) { GradleStandIn.project(dir, [:]) }
        while (cause.cause) {
            cause = cause.cause
        }
        return cause.message
    }

    @Test
    void everyProjectGetsTheVersionOfTheTag() {
        def git = repo()
        git.tag.add(name: TAG)
        def root = ProjectBuilder.builder().withProjectDir(dir).build()
        def child = ProjectBuilder.builder().withName('child').withParent(root).build()
        root.pluginManager.apply('gov.priratec.gradle.plugins.takserver-support')
        assertEquals(["4.9-RELEASE-${git.head().abbreviatedId}".toString()] * 2, [root, child]*.version)
        git.close()
    }

    @Test
    void tagsAreFetchedFromOrigin() {
        def git = repo(new File(dir, 'origin.git'))
        git.tag.add(name: TAG)
        git.push(remote: 'origin', all: true, tags: true)
        git.tag.remove(names: [TAG])
        assertEquals("4.9-RELEASE-${git.head().abbreviatedId}".toString(), GradleStandIn.project(dir, [:]).version)
        assertEquals([TAG], git.tag.list()*.name)
        git.close()
    }

    @Test
    void compileJavaWritesTheVersionFile() {
        def git = repo()
        git.tag.add(name: TAG)
        def project = GradleStandIn.project(dir, [:])
        assertEquals([':compileJava', ':writeVersionFile'], GradleStandIn.run(project, ['compileJava']))
        assertEquals("{\"major\":4,\"minor\":9,\"patch\":1,\"hash\":\"${git.head().abbreviatedId}\",\"branch\":\"${git.branch.current().name}\"}".toString(),
                new File(dir, 'build/resources/ver.json').text.replaceAll(/\s/, ''))
        git.close()
    }

    @Test
    void noTagsLocallyOrAtOriginFails() {
        repo(new File(dir, 'origin.git')).withCloseable { it.push(remote: 'origin', all: true) }
        assertTrue(failure().startsWith('the local and remote origin git repositories have no tags'))
    }

    @Test
    void outsideAGitRepositoryFails() {
        new File(dir, 'build.gradle').text = "apply plugin: 'gov.priratec.gradle.plugins.takserver-support'\n"
        assertEquals('This plugin the repository to be a git repository, please setup git in your repository', failure())
    }
}
