/*
 * Small replacement for the plugin nu.studer.credentials, which is not served here. It offers
 * builds the extension 'credentials': values stored under a key in the properties file
 * gradle.credentials.properties of the Gradle user home, read with forKey.
 */
package nu.studer.credentials

import org.gradle.api.Plugin
import org.gradle.api.Project

class CredentialsPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        def store = new Properties()
        def file = new File(project.gradle.gradleUserHomeDir, 'gradle.credentials.properties')
        if (file.isFile()) {
            file.withInputStream { store.load(it) }
        }
        project.extensions.add('credentials', new CredentialsExtension(store))
    }

    static class CredentialsExtension {
        private final Properties store

        CredentialsExtension(Properties store) {
            this.store = store
        }

        String forKey(String key) {
            return store.getProperty(key)
        }
    }
}
