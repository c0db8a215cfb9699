package gov.priratec.gradle.plugins.installersupport

import org.ajoberstar.grgit.Grgit
import org.gradle.api.Project
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.GradleStandIn

import groovy.io.FileType

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertFalse
import static org.junit.jupiter.api.Assertions.assertThrows
import static org.junit.jupiter.api.Assertions.assertTrue

/**
 * The install4j tasks exist only when INSTALL4J_HOME is set, so mvn runs these tests with it set
 * (see the pom); the install4j stand-in then writes the installers.
 */
class InstallerSupportPluginTest {
    @TempDir
    static File mavenLocal
    @TempDir
    File dir
    File project

    @BeforeAll
    static void pointMavenLocal() {
        System.setProperty('maven.repo.local', mavenLocal.path)
    }

    private static void write(File file, String text) {
        file.parentFile.mkdirs()
        file.text = text
    }

    /** The example project of the README, with the local file repository that make-repo.sh writes. */
    private Project installerProject(Map<String, String> properties = [:], String productProperties = null) {
        ['installersupport', 'documentation'].each { name ->
            def source = new File("../examples/${name}").canonicalFile
            source.eachFileRecurse(FileType.FILES) { file ->
                def path = source.toPath().relativize(file.toPath())
                if (!path.startsWith('repo') && !path.startsWith('build') && !path.startsWith('.gradle')) {
                    write(new File(dir, "${name}/${path}"), file.text)
                }
            }
        }
        project = new File(dir, 'installersupport')
        def makeRepo = new ProcessBuilder('sh', 'make-repo.sh').directory(project).redirectErrorStream(true).start()
        def output = makeRepo.inputStream.text
        assertEquals(0, makeRepo.waitFor(), output)
        if (productProperties) {
            write(new File(project, 'product.properties'), productProperties)
        }
        return GradleStandIn.project(project, properties)
    }

    @Test
    void buildMakesTheOverlaysAndCleanDeletesThem() {
        def p = installerProject()
        GradleStandIn.run(p, ['build'])
        assertTrue(new File(project, 'build/overlay/plugins/myplugin-1.0.jar').isFile())
        assertEquals('copied as it is: ${project.name}\n', new File(project, 'build/overlay/conf/static.txt').text)
        assertEquals('expanded: installersupport for RaptorX 3.1\n', new File(project, 'build/overlay/info.txt').text)
        ['docs/guide.html', 'extras/README.txt', 'plugin.xml', 'Custom Help Buttons/icons/icons/help.png'].each {
            assertTrue(new File(project, "build/demo-overlay/${it}").isFile(), it)
        }
        GradleStandIn.run(p, ['clean'])
        assertFalse(new File(project, 'build').exists())
    }

    @Test
    void makeAllInstallersCompilesAndPublishesEveryPlatform() {
        def tasks = GradleStandIn.run(installerProject(), ['makeAllInstallers'])
        assertEquals(':publishToMavenLocal', tasks.last())
        ['windows-3.1.exe', 'windows-x64-3.1.exe', 'unix-3.1.sh', 'macos-3.1.dmg'].each {
            assertTrue(new File(project, "build/installers/Demo-${it}").isFile(), it)
        }
        assertTrue(new File(project, 'build/demo-installers/DemoVariant-unix-3.1.sh').isFile())
        assertTrue(new File(mavenLocal, 'gov/priratec/installers/Demo-macos/3.1/Demo-macos-3.1.dmg').isFile())
    }

    @Test
    void aLowercaseShortNameStillPublishes() {
        GradleStandIn.run(installerProject([:], 'applicationShortName=demo\nreleaseVersion=3.1\n'), ['makeAllInstallers'])
        assertTrue(new File(mavenLocal, 'gov/priratec/installers/demo-unix/3.1/demo-unix-3.1.sh').isFile())
    }

    @Test
    void releaseVersionWithASpaceIsRefused() {
        def failure = assertThrows(Exception) { installerProject([:], 'applicationShortName=Demo\nreleaseVersion=3 1\n') }
        assertEquals("product.properties 'releaseVersion' can not contain spaces", rootCause(failure).message)
    }

    @Test
    void projectBuildMakesTheBundles() {
        def p = installerProject(isProjectBuild: 'true', projectVersion: '7.7', _UNDER_TEST: 'true')
        GradleStandIn.run(p, ['makeAllInstallers', 'makeAllBundles'])
        def bundle = new File(project, 'build/installers/Demo-bundle-unix-3.1.sh').readLines()
        assertEquals(['file: ', "file: ${project}/build/installers/Demo-unix-3.1.sh".toString()], bundle[1..2])
        assertTrue(bundle[4].endsWith('linux-amd64-1.8.0_162.tar.gz'))
        assertTrue(new File(project, 'build/demo-installers/DemoVariant-bundle-windows-x64-3.1.exe').isFile())
    }

    @Test
    void tagInstallerPushesTheTagToOrigin() {
        def p = installerProject()
        def failure = assertThrows(Exception) { GradleStandIn.run(p, ['tagInstaller']) }
        assertEquals('You must specify -Ptag=<tag> when using the tagInstaller task', failure.cause.message)

        // tagInstaller opens the repository of the working directory, so it runs in a gradle process.
        def git = Grgit.init(dir: project)
        git.add(patterns: ['.'])
        git.commit(message: 'init')
        Grgit.init(dir: new File(dir, 'origin.git'), bare: true).close()
        git.remote.add(name: 'origin', url: new File(dir, 'origin.git').path)
        git.close()
        def gradle = new ProcessBuilder(new File('../stubs/gradle').canonicalPath, '.', '-Ptag=SANDBAR', 'tagInstaller')
                .directory(project).redirectErrorStream(true).start()
        def output = gradle.inputStream.text
        assertEquals(0, gradle.waitFor(), output)
        def origin = Grgit.open(dir: new File(dir, 'origin.git'))
        assertEquals(['tag-3.1-SANDBAR'], origin.tag.list()*.name)
        origin.close()
    }

    private static Throwable rootCause(Throwable failure) {
        return failure.cause ? rootCause(failure.cause) : failure
    }
}
