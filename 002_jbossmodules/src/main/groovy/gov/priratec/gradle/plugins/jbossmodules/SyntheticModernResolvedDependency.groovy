/*
 * Presents one resolved artifact as a dependency with no children, so code written against the
 * adapter can treat a lone artifact like a full dependency. Group, module name and version all
 * come from the artifact's module version id, and the name, module, equality and hash are derived
 * from those three values.
 */
package gov.priratec.gradle.plugins.jbossmodules

import org.gradle.api.artifacts.ResolvedArtifact
import org.gradle.api.artifacts.ResolvedModuleVersion
import org.gradle.api.internal.artifacts.DefaultModuleVersionIdentifier

/**
 * Synthetic resolved dependency backed by a single artifact, with no children.
 */
class SyntheticModernResolvedDependency implements ResolvedDependencyAdapter {

    private final ResolvedArtifact artifact

    SyntheticModernResolvedDependency(ResolvedArtifact artifact) {
        this.artifact = artifact
    }

    @Override
    String getName() { return "${group}:${moduleName}:${version}" }

    @Override
    String getModuleName() { return artifact.moduleVersion.id.name }

    @Override
    String getGroup() { return artifact.moduleVersion.id.group }

    @Override
    String getVersion() { return artifact.moduleVersion.id.version }

    @Override
    Set<ModernResolvedDependency> getChildren() { return Collections.emptySet() }

    @Override
    Set<ResolvedArtifact> getModuleArtifacts() { return [artifact] }

    @Override
    ResolvedModuleVersion getModule() {
        // A new identifier and module version are built on every call from the same coordinates.
        def id = DefaultModuleVersionIdentifier.newId(group, moduleName, version)
        return new ModernResolvedDependency.LocalResolvedModuleVersion(id)
    }

    @Override
    int hashCode() {
        return Objects.hash(group, moduleName, version)
    }

    @Override
    boolean equals(Object obj) {
        if (!(obj instanceof SyntheticModernResolvedDependency)) return false
        // Only coordinates are compared, so two instances wrapping different artifacts of one
        // module version are equal, which matches hashCode.
        return group == obj.group && moduleName == obj.moduleName && version == obj.version
    }

    @Override
    String toString() { return name }
}
