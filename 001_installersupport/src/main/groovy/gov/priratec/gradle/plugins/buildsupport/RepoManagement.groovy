/*
 * Holds the repository configs. Each call of a method named after a key, e.g.
 * di2ePrivate(name: 'RP', publish: false), defines one config; its place comes from the project
 * properties <key>Url, <key>PublishUrl (defaults to <key>Url), <key>Username and <key>Password.
 */
package gov.priratec.gradle.plugins.buildsupport

import org.gradle.api.Project

class RepoManagement {
    private final Project project
    private final List<RepoConfig> repoConfigs = []

    RepoManagement(Project project) {
        this.project = project
    }

    List<RepoConfig> getRepoConfigs() {
        return repoConfigs
    }

    List<RepoConfig> getPublishingRepoConfigs() {
        return repoConfigs.findAll { it.publish }
    }

    def methodMissing(String key, args) {
        Map options = args ? args[0] as Map : [:]
        String url = project.findProperty("${key}Url")
        def config = new RepoConfig(
                name: options.name ?: key,
                publish: options.containsKey('publish') ? options.publish : true,
                url: url,
                publishUrl: project.findProperty("${key}PublishUrl") ?: url,
                credentials: new RepoCredentials(username: project.findProperty("${key}Username"),
                        password: project.findProperty("${key}Password")))
        repoConfigs << config
        return config
    }

    static class RepoConfig {
        String name
        boolean publish
        String url
        String publishUrl
        RepoCredentials credentials

        @Override
        String toString() {
            return "${name}(${url})"
        }
    }

    static class RepoCredentials {
        String username
        String password
    }
}
