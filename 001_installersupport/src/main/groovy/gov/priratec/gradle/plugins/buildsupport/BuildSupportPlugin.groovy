/*
 * Gradle plugin that gives installer builds their versions and repositories from project
 * properties (gradle.properties or -P): raptorVersion, isProjectBuild and projectVersion, and the
 * extension 'buildSupport', whose repoManagement holds one repository config per key.
 */
package gov.priratec.gradle.plugins.buildsupport

import org.gradle.api.Plugin
import org.gradle.api.Project

class BuildSupportPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        project.ext.raptorVersion = project.findProperty('raptorVersion')
        // Project properties arrive as strings, so 'false' must not count as true.
        project.ext.isProjectBuild = Boolean.parseBoolean(project.findProperty('isProjectBuild') as String)
        project.ext.projectVersion = project.findProperty('projectVersion') ?: project.version
        project.extensions.create(BuildSupportExtension.NAME, BuildSupportExtension, project)
    }
}
