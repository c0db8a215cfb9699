/*
 * Gradle extension, registered under the name 'pluginDev', that sets up a plugin-development
 * project: Java toolchain level, extra api dependencies versioned by project properties, the
 * gradlePlugin declaration, documentation copy tasks and Jar manifest attributes. The main path is
 * pluginMetadata: the caller's action fills one PluginMetadata instance, and configurePlugin reads
 * it right away to log it and declare the plugin. Manifest attributes and Git data come from
 * ProjectSupport. useGroovyDocsForPages and configureCustomDocs register the same task name, so a
 * project uses only one of them.
 */
package gov.priratec.gradle.plugins.plugindev

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Copy
import org.gradle.jvm.tasks.Jar
import org.gradle.jvm.toolchain.JavaLanguageVersion
import org.apache.tools.ant.filters.ReplaceTokens

import javax.inject.Inject

/**
 * Extension for configuring plugin development projects.  Mandatory settings are:
 *
 * <code><pre>
 * group "com.example.gradle.plugins"
 * description "My awesome plugin"
 *
 * pluginDev {
 *     pluginMetadata {
 *         id.set("my-plugin") // project group prefix added when generating the plugin id
 *         implementationClass.set("gov.priratec.gradle.plugins.MyPlugin")
 *         repoName.set("my-plugin")
 *         displayName.set("My Plugin")
 *         description.set("optional field, will fall back to displayName if missing")
 *     }
 * }
 * </pre></code>
 */
@SuppressWarnings('unused')
class PluginDevExtension {
    final static String NAME = 'pluginDev'
    final private Project project
    /**
     * Created once by the ObjectFactory so Gradle implements its Property getters; every
     * pluginMetadata call fills and reapplies this same instance.
     */
    private PluginMetadata metadata

    @Inject
    PluginDevExtension(Project project, ObjectFactory objects) {
        this.project = project
        this.metadata = objects.newInstance(PluginMetadata)
    }

    /**
     * level goes straight to JavaLanguageVersion.of, so 17 selects a Java 17 toolchain; the
     * project's java extension must already exist.
     */
    void configureLanguageVersion(int level) {
        project.java {
            toolchain {
                languageVersion = JavaLanguageVersion.of(level)
            }
        }

    }
    void addGrgitDependency() {
        // Dynamic property lookup on the project, so grgitVersion must be defined, for example in
        // gradle.properties, or this call throws; both artifacts share the version.
        final def grgitVersion = project.grgitVersion
        project.dependencies {
            api("org.ajoberstar.grgit:grgit-gradle:$grgitVersion")
            api("org.ajoberstar.grgit:grgit-core:$grgitVersion")
        }
    }

    void addCredentialsDependency() {
        // As with grgitVersion, credentialsVersion must be defined as a project property before
        // this method is called.
        final def credentialsVersion = project.credentialsVersion

        project.dependencies {
            api("nu.studer:gradle-credentials-plugin:$credentialsVersion")
        }
    }

    @SuppressWarnings(['PublicMethodsBeforeNonPublicMethods'])
    void pluginMetadata(Action<? super PluginMetadata> action) {
        action.execute(metadata)
        configurePlugin(metadata)
    }

    private void configurePlugin(PluginMetadata metadata) {
        // With description unset and displayName "My Plugin", the plugin description becomes "My
        // Plugin".
        final def pluginDescription = metadata.description.isPresent() ? metadata.description.get():metadata.displayName.get()

        project.logger.info("""
            PluginMetadata:
                id: ${metadata.id.get()}
                implementationClass: ${metadata.implementationClass.get()}
                repoName: ${metadata.repoName.get()}
                displayName: ${metadata.displayName.get()}
                description: $pluginDescription
            """.stripIndent())

        project.with {
            gradlePlugin {
                website = "https://plugins.example"
                vcsUrl = "https://git.plugins.example/devteam/gradle-plugins/${metadata.repoName.get()}"
                plugins {
                    // The container creates this named entry on the first call and reconfigures it
                    // on later calls, so only one plugin is ever declared.
                    thePlugin {
                        // Group "com.example.gradle.plugins" and id "my-plugin" give
                        // "com.example.gradle.plugins.my-plugin"; group must be set before
                        // pluginMetadata runs.
                        id = "${project.group}.${metadata.id.get()}"
                        implementationClass = metadata.implementationClass.get()
                        description = pluginDescription
                        displayName = metadata.displayName.get()
                        tags.set(["raptorx", "takx"])
                    }
                }
            }
        }
    }

    void useGroovyDocsForPages() {
        project.tasks.register('copyDocsToPages', Copy) {
            group = 'Build'
            description = 'Copy documentation to public pages directory'
            into 'public'
            from(project.tasks.groovydoc)
        }

    }

    void configureCustomDocs(String docsDir) {

        project.tasks.register('copyDocsToPages', Copy) {
            group = 'Build'
            description = 'Copy documentation to public pages directory'
            into 'public'
            // Only the HTML files get @BuildVersion@ replaced with project.version, read as UTF-8;
            // the second from copies every other file untouched.
            from(docsDir) {
                include '*.html'
                filter(ReplaceTokens, tokens: [BuildVersion: project.version])
                filteringCharset = 'UTF-8'
            }
            from(docsDir) {
                exclude '*.html'
            }
        }
    }

    void addStandardManifestAttributes() {
        addManifestAttributes(getManifestAttributes())
    }

    void addManifestAttributes(Map attrs) {
        // configureEach also reaches Jar tasks created later, but attrs is the map as it stands
        // when this method is called.
        project.getTasks().withType(Jar).configureEach { jar ->
            jar.getManifest().attributes(attrs)
        }
    }

    Map getManifestAttributes() {
        return ProjectSupport.getManifestAttributes(project)
    }

    @SuppressWarnings('UnnecessaryGetter')
    void setupGitData() {
        ProjectSupport.setupGitData(project)
    }

    interface PluginMetadata {
        // Unique ID for this plugin, prefixed with the project group in the plugin declaration
        Property<String> getId()
        // Class that implements Plugin<Project> for this plugin
        Property<String> getImplementationClass()
        // Repository this project lives in, appended to the VCS URL
        Property<String> getRepoName()
        // Simple display name for the plugin
        Property<String> getDisplayName()
        // Optional description of the plugin, falls back to the display name
        Property<String> getDescription()
    }
}
