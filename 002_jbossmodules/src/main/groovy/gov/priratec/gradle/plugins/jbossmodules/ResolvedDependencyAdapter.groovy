/*
 * Declares a common read-only view of a resolved dependency, exposing its group, module name,
 * version, module version, child dependencies and artifacts.
 */
package gov.priratec.gradle.plugins.jbossmodules

import org.gradle.api.artifacts.ResolvedArtifact
import org.gradle.api.artifacts.ResolvedModuleVersion

/**
 * Adapter interface for resolved dependencies.
 */
interface ResolvedDependencyAdapter {
    String getName()
    String getGroup()
    String getModuleName()
    String getVersion()
    ResolvedModuleVersion getModule()
    Set<ModernResolvedDependency> getChildren()
    Set<ResolvedArtifact> getModuleArtifacts()
}
