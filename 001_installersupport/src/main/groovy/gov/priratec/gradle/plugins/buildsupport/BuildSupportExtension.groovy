/*
 * The 'buildSupport' extension: repoManagement defines repository configs, and setupRepositories
 * adds a Maven repository to a project for each of them.
 */
package gov.priratec.gradle.plugins.buildsupport

import org.gradle.api.Project
import org.gradle.util.ConfigureUtil

class BuildSupportExtension {
    final static String NAME = 'buildSupport'
    final RepoManagement repoManagement

    BuildSupportExtension(Project project) {
        repoManagement = new RepoManagement(project)
    }

    void repoManagement(Closure closure) {
        ConfigureUtil.configure(closure, repoManagement)
    }

    void setupRepositories(Project project) {
        repoManagement.getRepoConfigs().each { RepoManagement.RepoConfig config ->
            project.repositories.maven {
                name = config.name
                url = config.url
                if (config.credentials.username) {
                    credentials {
                        username = config.credentials.username
                        password = config.credentials.password
                    }
                }
            }
        }
    }
}
