package gov.priratec.gradle.plugins.plugindev

import org.ajoberstar.grgit.Grgit
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.tasks.testing.junitplatform.JUnitPlatformOptions
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.GradleStandIn

import java.util.jar.JarFile

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertThrows
import static org.junit.jupiter.api.Assertions.assertTrue

class PluginDevPluginTest {
    @TempDir
    static File mavenLocal
    @TempDir
    File dir

    @BeforeAll
    static void pointMavenLocal() {
        System.setProperty('maven.repo.local', mavenLocal.path)
    }

    private Project pluginProject(Map<String, String> properties = [:], boolean withOrigin = true) {
        new File(dir, 'project').mkdirs()
        new File(dir, 'project/pluginVersion.txt').text = '1.3.0\n'
        new File(dir, 'project/docs').mkdirs()
        new File(dir, 'project/docs/index.html').text = '<p>@BuildVersion@</p>'
        new File(dir, 'project/docs/notes.txt').text = '@BuildVersion@'
        new File(dir, 'project/build.gradle').text = '''
            apply plugin: 'gov.priratec.gradle.plugins.plugin-dev'
            group = 'com.example.gradle.plugins'
            pluginDev {
                pluginMetadata {
                    id.set('my-plugin')
                    implementationClass.set('com.example.MyPlugin')
                    repoName.set('my-repo')
                    displayName.set('My Plugin')
                }
                configureCustomDocs('docs')
                addGrgitDependency()
                addCredentialsDependency()
            }
        '''
        def git = Grgit.init(dir: new File(dir, 'project'))
        git.add(patterns: ['.'])
        git.commit(message: 'init')
        if (withOrigin) {
            Grgit.init(dir: new File(dir, 'origin.git'), bare: true).close()
            git.remote.add(name: 'origin', url: new File(dir, 'origin.git').path)
        }
        git.close()
        return GradleStandIn.project(new File(dir, 'project'), properties)
    }

    @Test
    void applyDeclaresThePluginAndConfiguresTheBuild() {
        def project = pluginProject()
        assertEquals('1.3.0-SNAPSHOT', project.version)
        assertEquals('4.1.1', project.grgitVersion)
        assertEquals(17, project.extensions.getByType(JavaPluginExtension).toolchain.languageVersion.get().asInt())
        def plugin = project.gradlePlugin.plugins.thePlugin
        assertEquals('com.example.gradle.plugins.my-plugin', plugin.id)
        assertEquals('com.example.MyPlugin', plugin.implementationClass)
        assertEquals('My Plugin', plugin.description)
        assertEquals(['raptorx', 'takx'] as Set, plugin.tags.get())
        assertEquals('https://git.plugins.example/devteam/gradle-plugins/my-repo', project.gradlePlugin.vcsUrl.get())
        assertTrue(project.validatePlugins.enableStricterValidation.get())
        assertTrue(project.test.options instanceof JUnitPlatformOptions)
        assertEquals(['Gradle Central Plugin Repository', 'MavenRepo', 'MavenLocal'], project.repositories*.name)
        assertTrue(project.configurations.api.dependencies*.name.containsAll(
                ['gradle-credentials-plugin', 'grgit-core', 'grgit-gradle']))
        for (name in ['groovy', 'java-gradle-plugin', 'maven-publish', 'com.gradle.plugin-publish',
                      'nu.studer.credentials', 'org.ajoberstar.grgit']) {
            assertTrue(project.pluginManager.hasPlugin(name), name)
        }
    }

    @Test
    void buildIsPublishedToMavenLocalWithManifestAttributes() {
        def project = pluginProject(buildVersion: '9.9')
        def tasks = GradleStandIn.run(project, ['build', 'copyDocsToPages'])
        assertTrue(tasks.indexOf(':publishToMavenLocal') > tasks.indexOf(':build'))
        def jar = new File(mavenLocal, "com/example/gradle/plugins/project/1.3.0-SNAPSHOT/project-1.3.0-SNAPSHOT.jar")
        def attributes = new JarFile(jar).withCloseable { it.manifest.mainAttributes }
        assertEquals('9.9', attributes.getValue('Implementation-Version'))
        assertEquals(project.grgit.branch.current().name, attributes.getValue('Build-Branch'))
        assertEquals(project.grgit.head().id, attributes.getValue('Build-Number'))
        assertEquals('<p>1.3.0-SNAPSHOT</p>', new File(dir, 'project/public/index.html').text)
        assertEquals('@BuildVersion@', new File(dir, 'project/public/notes.txt').text)
    }

    @Test
    void releaseIsTaggedAndPushedToOrigin() {
        def project = pluginProject(release: 'true')
        assertEquals('1.3.0', project.version)
        def tasks = GradleStandIn.run(project, ['doRelease'])
        assertTrue(tasks.indexOf(':tagRepo') > tasks.indexOf(':publishPlugins'))
        def origin = Grgit.open(dir: new File(dir, 'origin.git'))
        assertEquals(['release-1.3.0'], origin.tag.list()*.name)
        assertTrue(origin.tag.list()[0].fullMessage != null)
        origin.close()
    }

    @Test
    void tagRepoWithoutOriginFails() {
        def project = pluginProject([:], false)
        def failure = assertThrows(Exception) { GradleStandIn.run(project, ['tagRepo']) }
        assertEquals("No remote named 'origin' found", failure.cause.message)
    }

    @Test
    void pushUrlOnGitLabCiCarriesTheEncodedCredentials() {
        def project = pluginProject(CI_REPOSITORY_URL: 'https://gitlab-ci-token:x@git.example/a/b.git',
                CI_SERVER_PROTOCOL: 'https', GRGIT_USER: 'bot', GRGIT_PASS: 'p@ss word',
                CI_SERVER_HOST: 'git.example', CI_PROJECT_PATH: 'team/repo')
        assertEquals('https://bot:p%40ss+word@git.example/team/repo.git', ProjectSupport.getGrgitPushUrl(project))
    }

    @Test
    void withoutGitRepositoryTheBuildStillConfigures() {
        new File(dir, 'pluginVersion.txt').text = '2.0'
        new File(dir, 'build.gradle').text = "apply plugin: 'gov.priratec.gradle.plugins.plugin-dev'\npluginDev { useGroovyDocsForPages() }"
        def project = GradleStandIn.project(dir, [:])
        assertEquals(false, project.grgitUsable)
        assertEquals('2.0-SNAPSHOT', project.version)
        def copyDocs = project.tasks.copyDocsToPages
        assertEquals([project.tasks.groovydoc] as Set, copyDocs.taskDependencies.getDependencies(copyDocs))
        assertEquals(new File(dir, 'public'), copyDocs.destinationDir)
    }
}
