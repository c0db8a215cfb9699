/*
 * Adapts Gradle's resolution result graph to ResolvedDependencyAdapter by wrapping each
 * ResolvedComponentResult as a dependency node. Each node looks up its artifacts in a prebuilt map
 * keyed by component id. Children are built lazily on each getChildren call by following resolved
 * dependency edges. Every node reached from one root shares a cache, so a component id met again
 * through another path reuses the same wrapper. Artifacts become ModernResolvedArtifact objects,
 * which take their extension and classifier from the artifact identifier or the file name.
 */
package gov.priratec.gradle.plugins.jbossmodules

import groovy.transform.PackageScope

import java.util.regex.Pattern

import org.gradle.api.artifacts.ModuleVersionIdentifier
import org.gradle.api.artifacts.ResolvedArtifact
import org.gradle.api.artifacts.ResolvedModuleVersion
import org.gradle.api.artifacts.component.ComponentArtifactIdentifier
import org.gradle.api.artifacts.component.ComponentIdentifier
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedArtifactResult
import org.gradle.api.artifacts.result.ResolvedComponentResult
import org.gradle.api.internal.artifacts.DefaultModuleVersionIdentifier
import org.gradle.internal.component.external.model.DefaultModuleComponentArtifactIdentifier
import org.gradle.api.artifacts.result.ResolvedDependencyResult

/**
 * Resolved dependency implementation using ResolvedComponentResult
 */
class ModernResolvedDependency implements ResolvedDependencyAdapter {
    private final ResolvedComponentResult component
    private final Map<ComponentIdentifier, List<ResolvedArtifactResult>> artifactMap
    /**
     * Shared by every node created from the same root; the public constructor starts it empty, and
     * the private one passes it down to children.
     */
    private final Map<ComponentIdentifier, ModernResolvedDependency> instanceCache

    ModernResolvedDependency(ResolvedComponentResult component, Map<ComponentIdentifier, List<ResolvedArtifactResult>> artifactMap) {
        this(component, artifactMap, [:])
    }

    private ModernResolvedDependency(ResolvedComponentResult component,
                                     Map<ComponentIdentifier, List<ResolvedArtifactResult>> artifactMap,
                                     Map<ComponentIdentifier, ModernResolvedDependency> instanceCache) {
        this.component = component
        this.artifactMap = artifactMap
        this.instanceCache = instanceCache
        // Registering here lets getChildren find this node by its id later. A second construction
        // with the same id would replace the entry.
        instanceCache[component.id] = this
    }

    @Override
    String getName() {
        def id = component.moduleVersion
        // For group org.foo, name bar and version 1.2 this gives org.foo:bar:1.2, the same text
        // toString builds from the separate getters.
        return "${id.group}:${id.name}:${id.version}"
    }

    @Override
    String getGroup() {
        return component.moduleVersion.group
    }

    @Override
    String getModuleName() {
        return component.moduleVersion.name
    }

    @Override
    String getVersion() {
        return component.moduleVersion.version
    }

    @Override
    ResolvedModuleVersion getModule() {
        // Create a simple wrapper since ResolvedComponentResult doesn't directly provide ResolvedModuleVersion
        return new LocalResolvedModuleVersion(component.moduleVersion)
    }

    @Override
    Set<ModernResolvedDependency> getChildren() {
        Set<ModernResolvedDependency> children = []
        // Edges that are not ResolvedDependencyResult, such as unresolved dependencies, are
        // skipped, so they produce no child.
        component.dependencies.each { dep ->
            if (dep instanceof ResolvedDependencyResult) {
                def selected = dep.selected
                def cached = instanceCache[selected.id]
                // A miss means the selected component has not been wrapped yet. The new node adds
                // itself to the shared cache in its constructor.
                if (cached) {
                    children << cached
                } else {
                    children << new ModernResolvedDependency(selected, artifactMap, instanceCache)
                }
            }
        }
        // The set is new on every call. It collapses duplicates through equals and hashCode, which
        // compare only the component id.
        return children
    }

    @Override
    Set<ResolvedArtifact> getModuleArtifacts() {
        def artifacts = artifactMap[component.id]
        // A component with no entry or an empty list in the map yields an empty set. Fresh
        // artifact wrappers are created on each call.
        return artifacts ? artifacts.collect { new ModernResolvedArtifact(it) } as Set<ResolvedArtifact> : Collections.emptySet()
    }

    @Override
    String toString() {
        return "${getGroup()}:${getModuleName()}:${getVersion()}"
    }

    @Override
    boolean equals(Object obj) {
        if (!(obj instanceof ModernResolvedDependency)) return false
        // Equality uses the component id alone, the same key as instanceCache and artifactMap.
        return this.component.id == obj.component.id
    }

    @Override
    int hashCode() {
        return this.component.id.hashCode()
    }

    /**
     * Implementation of ResolvedModuleVersion wrapping a ModuleVersionIdentifier
     */
    static class LocalResolvedModuleVersion implements ResolvedModuleVersion {
        private final ModuleVersionIdentifier identifier

        LocalResolvedModuleVersion(ModuleVersionIdentifier identifier) {
            this.identifier = identifier
        }

        @Override
        ModuleVersionIdentifier getId() {
            return identifier
        }

        @Override
        String toString() {
            return identifier.toString()
        }
    }

    /**
     * Resolved artifact implementation using ResolvedArtifactResult
     */
    @PackageScope
    static class ModernResolvedArtifact implements ResolvedArtifact {
        private final ResolvedArtifactResult artifactResult
        /**
         * Matches a hyphen, a dotted numeric version with an optional -SNAPSHOT, another hyphen, the
         * classifier, then the final extension, so lib-1.2.3-sources.jar gives sources and
         * lib-1.2.3-SNAPSHOT.jar gives none.
         */
        private static final classifierPattern = Pattern.compile('-\\d+(?:\\.\\d+)*(?:-SNAPSHOT)?+-(?<classifier>.+)\\.[^.]+$')

        ModernResolvedArtifact(ResolvedArtifactResult artifactResult) {
            this.artifactResult = artifactResult
        }

        @Override
        File getFile() {
            return artifactResult.file
        }

        @Override
        ResolvedModuleVersion getModuleVersion() {
            // Only module components carry a group, module and version
            def componentId = artifactResult.id.componentIdentifier
            if (componentId instanceof ModuleComponentIdentifier) {
                def moduleId = DefaultModuleVersionIdentifier.newId(componentId.group, componentId.module, componentId.version)
                return new LocalResolvedModuleVersion(moduleId)
            }
            // Components that are not modules, such as project components, have no module
            // coordinates, so this returns null.
            return null
        }

        @Override
        String getName() {
            // Return the filename as the artifact name
            return artifactResult.file.name
        }

        @Override
        String getType() {
            // Return extension as type
            return getExtension()
        }

        @Override
        String getExtension() {
            // Extract extension from the artifact file name
            def name = artifactResult.file.name
            def lastDot = name.lastIndexOf('.')
            // Only the text after the last dot counts, so a.tar.gz gives gz, and a name with no
            // dot gives an empty string.
            return lastDot >= 0 ? name.substring(lastDot + 1) : ""
        }

        @Override
        String getClassifier() {
            // Try to extract from the DefaultModuleComponentArtifactIdentifier if possible
            if (artifactResult.id instanceof DefaultModuleComponentArtifactIdentifier) {
                // When the identifier is of this type, its classifier is returned even if null,
                // and the file name is not parsed.
                return artifactResult.id.name.classifier
            }
            
            // As a fallback, parse classifier from filename
            // Common pattern: artifact-version-classifier.extension
            def matcher = classifierPattern.matcher(artifactResult.file.name)
            // A name with no classifier part, such as lib-1.2.jar, does not match, so the result
            // is null.
            return matcher.find() ? matcher.group('classifier') : null
        }

        @Override
        ComponentArtifactIdentifier getId() {
            return artifactResult.id
        }

        @Override
        String toString() {
            return "ModernResolvedArtifact{file=${artifactResult.file.name}}"
        }
    }
}
