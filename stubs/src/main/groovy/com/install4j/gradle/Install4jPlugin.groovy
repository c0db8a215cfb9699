/*
 * Plain stand-in for the install4j Gradle plugin (com.install4j.gradle), a host program that is
 * not served here and not rebuilt. It adds the 'install4j' extension; Install4jTask plays the
 * compiler. No licence is made or checked: the license value is only held.
 */
package com.install4j.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

class Install4jPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.extensions.create('install4j', Install4jExtension)
    }

    static class Install4jExtension {
        File installDir
        String license
    }
}
