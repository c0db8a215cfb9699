/*
 * Collects build metadata for jar manifests and git details for the Raptor Gradle plugins.
 * setupGitData must run first, because it sets the grgitUsable, branchName and grgit extra
 * properties that getManifestAttributes and getGrgitPushUrl read. getGrgitPushUrl returns an
 * authenticated URL built from GitLab CI variables when running there, and otherwise the URL of
 * the origin remote.
 */
package gov.priratec.gradle.plugins.plugindev

import org.ajoberstar.grgit.Grgit
import org.gradle.api.Project

/**
 * Support methods for the Raptor plugins
 */
class ProjectSupport {
	/**
	 * Gets a map of manifest attributes to be written to jar files
	 * @param project project to grab the version from
	 * @return map of attributes
	 */
	static Map getManifestAttributes(Project project) {
		final String javaVersion = System.getProperty('java.version')
		final String jvmVersion = System.getProperty('java.vm.version')
		final String vendor = System.getProperty('java.vendor')
		def buildVersion = project.findProperty('buildVersion')
		// A buildVersion property overrides project.version, but an empty value falls back to
		// project.version because of the Elvis check.
		def implVersion = buildVersion ?: project.version
		def attrs = ['Implementation-Version': implVersion,
				'Build-Date': new Date().format('yyyy-MM-dd'),
				'Build-Jdk': "${javaVersion} (${vendor} ${jvmVersion})"]
		// Git attributes are added only when setupGitData found the repo readable; if reading
		// fails here, the three base attributes are still returned.
		if (project.grgitUsable) {
			try {
				attrs."Build-Number" = project.grgit.head().id
				attrs."Build-Branch" = project.branchName
			} catch (Exception e) {
				project.logger.warn "It appears that grgit is not able to process this work tree; excluding build info from manifest", e
			}
		}
		project.logger.debug "Jar files manifest attributes: {}", attrs
		attrs
	}

	/**
	 * assigns some extra properties (grgitUsable, grgit, branchName)
	 * @param project project to set the properties on
	 */
	static void setupGitData(Project project) {
		project.ext {
			// These defaults remain when opening or reading the repository fails, so later reads
			// of these properties still find a value.
			grgitUsable = false
			branchName = 'unknown'
		}
		try {
			project.ext.grgit = Grgit.open(dir: project.rootProject.rootDir)
		} catch (Exception ignored) {
			project.logger.warn 'No git repository found. Build may fail with NPE.'
			// grgit stays unset on this path, so later reads of project.grgit are not covered.
			return
		}
		try {
			//grgit is only marked usable if it can read the status of the repo
			project.grgit.status()
			project.ext.branchName = project.grgit.branch.current.name
			project.ext.grgitUsable = true
		} catch (Exception e) {
			project.logger.error 'ERROR: Grgit is not usable on this repo, probably because it\'s a worktree', e
		}
	}

	/**
	 * @param project project to get the property from
	 * @return the url used for the origin push. Will include credentials on CI
	 */
	static String getGrgitPushUrl(Project project) {
		//on GitLab CI, build the url from the CI variables and the configured credentials
		if (getVar(project, 'CI_REPOSITORY_URL')?.contains('gitlab-ci-token')) {
			// Encoding keeps characters such as '@' or ':' in the credentials from breaking the
			// user-info part of the URL.
			String pass = URLEncoder.encode(getVar(project, 'GRGIT_PASS'), 'UTF-8')
			String user = URLEncoder.encode(getVar(project, 'GRGIT_USER'), 'UTF-8')
			return String.format('%s://%s:%s@%s/%s.git',
					getVar(project, 'CI_SERVER_PROTOCOL'),
					user,
					pass,
					getVar(project, 'CI_SERVER_HOST'),
					getVar(project, 'CI_PROJECT_PATH')
			)
		}

		// Reads project.grgit, which setupGitData sets.
		for (remote in project.grgit.remote.list()) {
			if (remote.name == 'origin') {
				return remote.url
			}
		}
		throw new IllegalStateException("No remote named 'origin' found")
	}

	private static String getVar(Project project, String name) {
		// A project property wins over an environment variable of the same name; an empty property
		// falls through to the environment.
		project.findProperty(name) ?: System.getenv(name)
	}
}
