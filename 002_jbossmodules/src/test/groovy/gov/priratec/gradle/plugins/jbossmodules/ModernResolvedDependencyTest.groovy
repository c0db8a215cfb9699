package gov.priratec.gradle.plugins.jbossmodules

import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.GradleStandIn

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertNull
import static org.junit.jupiter.api.Assertions.assertSame

class ModernResolvedDependencyTest {
    @TempDir
    File dir
    Project project
    Configuration libs

    private void module(String name, List<String> dependencies, List<String> files) {
        def base = new File(dir, "repo/com/example/${name}/1.0")
        base.mkdirs()
        new File(base, "${name}-1.0.pom").text = "<project><modelVersion>4.0.0</modelVersion><groupId>com.example</groupId>" +
                "<artifactId>${name}</artifactId><version>1.0</version><dependencies>" + dependencies.collect {
            "<dependency><groupId>com.example</groupId><artifactId>${it}</artifactId><version>1.0</version></dependency>"
        }.join('') + '</dependencies></project>'
        files.each { new File(base, it).text = it }
    }

    @BeforeEach
    void resolve() {
        module('app', ['lib', 'base', 'missing'], ['app-1.0.jar'])
        module('lib', ['base'], ['lib-1.0.jar', 'lib-1.0-extra.jar'])
        module('base', [], ['base-1.0.jar'])
        new File(dir, 'tool-2.1-linux.zip').text = 'zip'
        new File(dir, 'tool-2.1-SNAPSHOT.zip').text = 'zip'
        project = GradleStandIn.project(new File(dir, 'project').tap { mkdirs() }, [:])
        project.repositories.maven { url = new File(dir, 'repo').toURI() }
        libs = project.configurations.create('libs')
        ['com.example:app:1.0', 'com.example:lib:1.0:extra', project.files(new File(dir, 'tool-2.1-linux.zip'), new File(dir, 'tool-2.1-SNAPSHOT.zip'))].each {
            project.dependencies.add('libs', it)
        }
    }

    private Map artifactMap() {
        return libs.incoming.artifactView { lenient = true }.artifacts.artifacts.groupBy { it.id.componentIdentifier }
    }

    @Test
    void graphWalkReusesSharedNodesAndSkipsUnresolvedEdges() {
        def root = new ModernResolvedDependency(libs.incoming.resolutionResult.root, artifactMap())
        def app = root.children.find { it.moduleName == 'app' }
        def lib = root.children.find { it.moduleName == 'lib' }
        assertEquals(['com.example:app:1.0', 'com.example:lib:1.0'], root.children*.name.sort())
        assertEquals(['base', 'lib'], app.children*.moduleName.sort())
        assertSame(lib, app.children.find { it.moduleName == 'lib' })
        assertSame(lib.children[0], app.children.find { it.moduleName == 'base' })
        assertEquals(['lib-1.0-extra.jar', 'lib-1.0.jar'], lib.moduleArtifacts*.name.sort())
    }

    @Test
    void classifierComesFromTheIdentifierOrElseFromTheFileName() {
        def artifacts = artifactMap().values().flatten().collect { new ModernResolvedDependency.ModernResolvedArtifact(it) }
        def byName = artifacts.collectEntries { [it.name, it] }
        assertEquals('extra', byName['lib-1.0-extra.jar'].classifier)
        assertNull(byName['lib-1.0.jar'].classifier)
        assertEquals('linux', byName['tool-2.1-linux.zip'].classifier)
        assertNull(byName['tool-2.1-SNAPSHOT.zip'].classifier)
        assertEquals('zip', byName['tool-2.1-linux.zip'].extension)
        assertNull(byName['tool-2.1-linux.zip'].moduleVersion)
    }

    @Test
    void syntheticDependenciesOfOneModuleVersionAreEqual() {
        def lib = artifactMap().find { id, list -> id.displayName == 'com.example:lib:1.0' }.value
        def (jar, extra) = lib.collect { new SyntheticModernResolvedDependency(new ModernResolvedDependency.ModernResolvedArtifact(it)) }
        assertEquals(jar, extra)
        assertEquals(jar.hashCode(), extra.hashCode())
        assertEquals('com.example:lib:1.0', jar.name)
        assertEquals([], jar.children as List)
    }
}
