/*
 * Plain stand-in for the plugin com.gradle.plugin-publish, which publishes plugins to a plugin
 * portal and is not served here. It adds only the publishPlugins task, which uploads nothing.
 */
package com.gradle.publish

import org.gradle.api.Plugin
import org.gradle.api.Project

class PublishPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.tasks.register('publishPlugins') {
            group = 'Plugin Portal'
            description = 'Stand-in: publishes nothing to any plugin portal'
            doLast {
                logger.lifecycle("publishPlugins is a stand-in: ${project.name} ${project.version} is not uploaded anywhere")
            }
        }
    }
}
