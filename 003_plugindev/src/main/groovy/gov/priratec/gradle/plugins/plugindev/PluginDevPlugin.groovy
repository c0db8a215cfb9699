/*
 * Sets up a Gradle project for developing, publishing and release-tagging Gradle plugins. apply
 * first stores the project for the private helpers and registers the extension. It then sets the
 * version from pluginVersion.txt and copies the bundled gradle.properties into extra properties,
 * then adds repositories, plugins, tasks and test settings. The extension then adds git data,
 * manifest attributes and Java 17. The version read in setVersions is kept in a field and later
 * names the release tag.
 */
package gov.priratec.gradle.plugins.plugindev

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test
import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestResult
import org.gradle.plugin.devel.tasks.ValidatePlugins

/**
 * Plugin to customize project for developing gradle plugins. 
 */
@SuppressWarnings(["UnnecessaryGetter", "UnnecessarySetter", "UnnecessaryBooleanExpression"])
class PluginDevPlugin implements Plugin<Project> {
    
    /**
     * Set first in apply so every helper method below works on the same project.
     */
    private Project project

    /**
     * Trimmed contents of pluginVersion.txt, never suffixed with -SNAPSHOT, so the release tag
     * always uses the bare version.
     */
    private def pluginVersion

    @Override
    void apply(Project project) {
        this.project = project
        def extension = project.extensions.create(PluginDevExtension.NAME, PluginDevExtension, project)
        setVersions()
        loadProperties()

        setupRepositories()
        applyPlugins()
        configureTasks()
        configureTests()

        extension.setupGitData()
        extension.addStandardManifestAttributes()
        extension.configureLanguageVersion(17)
    }    

    void setVersions() {
        pluginVersion = project.file('pluginVersion.txt').text.trim()

        project.ext.rootVersion = pluginVersion
        project.ext.isReleaseBuild = project.hasProperty('release') // command line, gradle -Prelease ...
        // Only the presence of the release property matters. For example, 1.2.0 becomes
        // 1.2.0-SNAPSHOT, or stays 1.2.0 when run with -Prelease.
        def buildVersion = pluginVersion + (project.ext.isReleaseBuild ? '' : '-SNAPSHOT')
        project.logger.info("set version '$buildVersion'")
        project.version = buildVersion        
    }

    void loadProperties() {
        Properties properties = new Properties()
        // Read from the root of this plugin's own classpath rather than from the consuming
        // project's directory.
        getClass().getResourceAsStream('/gradle.properties').withCloseable { properties.load(it) }
        // copy every bundled property into the project's extra properties
        project.ext.with {
            properties.propertyNames().iterator().each { name ->
                setProperty(name, properties.getProperty(name))
            }
        }
    }

    //=============================================================

    private void setupRepositories() {
        project.with {
            repositories {
                gradlePluginPortal()
                mavenCentral()
                mavenLocal()
            }
        }        
    }

    private void applyPlugins() {
        def pluginManager = project.getPluginManager()
        pluginManager.apply("groovy")
        pluginManager.apply("com.gradle.plugin-publish")
        pluginManager.apply("java-gradle-plugin")
        pluginManager.apply("maven-publish")

        pluginManager.apply("nu.studer.credentials")
        pluginManager.apply("org.ajoberstar.grgit")
    }

    //=============================================================

    private void configureTests() {
        project.with {
            tasks.withType(Test).configureEach { useJUnitPlatform() }

            test {
                testLogging {
                    afterSuite { TestDescriptor desc, TestResult result ->
                        if (desc.parent == null) { // will match the outermost suite
                            printf("Results: %-30s %s (%3d tests, %3d succeeded, %3d failed, %3d skipped) in %.2f sec%n", 
                                   desc.name, result.resultType, result.testCount, result.successfulTestCount, result.failedTestCount, result.skippedTestCount, (result.endTime - result.startTime)/1000) 
                        }
                    }
                }
            }
        }
    }

    private void configureTasks() {
        // auto publish to maven local after build
        project.tasks.build.finalizedBy 'publishToMavenLocal'
        
        addTagRepoTask()
        project.getTasks().withType(ValidatePlugins).configureEach { task ->
            task.getFailOnWarning().set(true)
            task.getEnableStricterValidation().set(true)        
        }

        project.tasks.register("doRelease") {
            group = "build"
            // dependsOn sets no order among these tasks. Only tagRepo's mustRunAfter keeps tagging
            // after publishPlugins.
            dependsOn = ["clean", "build", "publish", "publishPlugins", "tagRepo"]
        }
    }

    private void addTagRepoTask() {        
        project.tasks.register("tagRepo").configure {
            group = "Build"
            description = "Create a release tag and push to upstream repo"
            // This only orders the tasks: it does not make tagRepo run publishPlugins.
            mustRunAfter 'publishPlugins'              
            doLast {
                String buildTag = 'release-' + pluginVersion
                logger.lifecycle("git tag -a '$buildTag'")
                // force replaces any existing tag of the same name, so rerunning a release retags
                // the current commit.
                def tag = project.grgit.tag.add(name: buildTag, annotate: true, message: '', force: true)

                String repoUrl = ProjectSupport.getGrgitPushUrl(project)
                logger.lifecycle("git push ${tag.fullName} to ${repoUrl}")
                // Force-pushes all local tags to the URL from ProjectSupport, overwriting a remote
                // tag with the same name.
                project.grgit.push(tags: true, force: true, remote: repoUrl)
            }
        }         
    }
}
