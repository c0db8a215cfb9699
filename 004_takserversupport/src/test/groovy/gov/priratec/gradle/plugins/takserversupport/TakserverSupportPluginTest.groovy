package gov.priratec.gradle.plugins.takserversupport

import org.ajoberstar.grgit.Grgit
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.GradleStandIn

import static org.junit.jupiter.api.Assertions.assertThrows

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
            Grgit.init(dir: origin, bare: true)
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
        assert [root, child]*.version == ["4.9-RELEASE-${git.head().abbreviatedId}"] * 2
    }

    @Test
    void tagsAreFetchedFromOrigin() {
        def git = repo(new File(dir, 'origin.git'))
        git.tag.add(name: TAG)
        git.push(remote: 'origin', all: true, tags: true)
        git.tag.remove(names: [TAG])
        assert GradleStandIn.project(dir, [:]).version == "4.9-RELEASE-${git.head().abbreviatedId}"
        assert git.tag.list()*.name == [TAG]
    }

    @Test
    void compileJavaWritesTheVersionFile() {
        def git = repo()
        git.tag.add(name: TAG)
        def project = GradleStandIn.project(dir, [:])
        assert GradleStandIn.run(project, ['compileJava']) == [':compileJava', ':writeVersionFile']
        assert new File(dir, 'build/resources/ver.json').text.replaceAll(/\s/, '') ==
                "{\"major\":4,\"minor\":9,\"patch\":1,\"hash\":\"${git.head().abbreviatedId}\",\"branch\":\"${git.branch.current().name}\"}"
    }

    @Test
    void noTagsLocallyOrAtOriginFails() {
        repo(new File(dir, 'origin.git')).push(remote: 'origin', all: true)
        assert failure().startsWith('the local and remote origin git repositories have no tags')
    }

    @Test
    void outsideAGitRepositoryFails() {
        new File(dir, 'build.gradle').text = "apply plugin: 'gov.priratec.gradle.plugins.takserver-support'\n"
        assert failure().startsWith('This plugin the repository to be a git repository')
    }
}
