/*
 * Build step of the stand-in for the gradle command: lays out target/gradle-home as a Gradle 7.6
 * installation (lib/ and lib/plugins/) made of the one gradle-api jar, so that Gradle's module
 * registry finds each module and each external jar that the modules' manifests name.
 */
import java.nio.file.Files
import java.util.zip.ZipFile

def api = project.artifacts.find { it.artifactId == 'gradle-api' }.file
def lib = new File(project.build.directory, 'gradle-home/lib')
new File(lib, 'plugins').mkdirs()
def target = new File(lib, api.name).toPath()
if (!Files.exists(target)) {
    // Gradle finds its installation from the real path of this jar, so it is linked hard or copied.
    try { Files.createLink(target, api.toPath()) } catch (IOException ignored) { Files.copy(api.toPath(), target) }
}
def link = { String name ->
    def path = new File(lib, name).toPath()
    if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) Files.createSymbolicLink(path, target.fileName)
}
// gradleApi() also looks for this module, which the gradle-api jar lacks: a jar with its manifest.
new java.util.jar.JarOutputStream(new FileOutputStream(new File(lib, 'gradle-installation-beacon-7.6.jar'))).withCloseable {
    it.putNextEntry(new java.util.zip.ZipEntry('gradle-installation-beacon-classpath.properties'))
    it.write('projects=\nruntime=\n'.bytes)
}
new ZipFile(api).withCloseable { zip ->
    zip.entries().findAll { it.name ==~ /gradle-[\w-]+-classpath\.properties/ }.each { entry ->
        link(entry.name - '-classpath.properties' + '-7.6.jar')
        def properties = new Properties()
        zip.getInputStream(entry).withCloseable { properties.load(it) }
        properties.getProperty('runtime', '').tokenize(',').each { link(it) }
    }
}
