/*
 * Gradle plugin that refuses Gradle versions below 7.3.3, applies the grgit and java-library
 * plugins, then reads the git repository to fill project extra properties. It uses the latest tag
 * reported by describe and the abbreviated head commit to set the version of every project. apply
 * stores the project and logger in fields before calling the two helpers, and both helpers read
 * those fields. A writeVersionFile task, run after compileJava, writes the same version parts to
 * build/resources/ver.json.
 */
package gov.priratec.gradle.plugins.takserversupport

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.tooling.UnsupportedVersionException
import org.gradle.util.GradleVersion

/**
 * This Plugin provides support for TAK Server Plugin development:
 * <ul>
 *   <li>Applies the "org.ajoberstar.grgit" and "java-library" plugins</li>
 *   <li>Calculates the project.version value from the git repository</li>
 *   <li>Provides a "ver.json" file build artifact under build/resources that stores build metadata</li>
 * </ul>
 *
 * Project.version is formatted takVersion-takRelease-commitHash, where takVersion, takRelease and the patch
 * value are taken from the latest tag reported by `git describe`, split on "-" (e.g., 4.9-RELEASE-1).
 * If the local repository has no tags, tags are fetched from the remote origin.
 *
 * Whenever the {@link TakserverSupportPlugin#WRITE_VER_FILE_TASK_NAME writeVersionFile} task is run, it writes
 * major, minor, patch, commit hash and branch into the version file. The task runs after compileJava.
 */
class TakserverSupportPlugin implements Plugin<Project>
{
  private static final String WRITE_VER_FILE_TASK_NAME = "writeVersionFile"
  /**
   * Builds on an older Gradle are rejected in apply before any plugin or task is configured.
   */
  private static final GradleVersion MIN_GRADLE_VERSION = GradleVersion.version("7.3.3")
  private Project project
  private Logger logger

  @Override
  void apply(Project project)
  {
    def gradleVersion = GradleVersion.current()
    if (gradleVersion < MIN_GRADLE_VERSION)
    {
      throw new UnsupportedVersionException("This plugin requires a gradle version of at least ${MIN_GRADLE_VERSION}, current is ${gradleVersion}")
    }
    // Both fields must be set before applyPlugins and configureWriteVersionFile run, since both
    // helpers read them.
    this.project = project
    this.logger = project.logger
    applyPlugins()
    configureWriteVersionFile()
  }

  private void applyPlugins()
  {
    def pluginManager = project.getPluginManager()
    // configureWriteVersionFile reads the grgit property on the project, so this plugin must be
    // applied before that method runs.
    pluginManager.apply("org.ajoberstar.grgit") //makes this plugin dependent on 'org.ajoberstar.grgit'
    pluginManager.apply("java-library")
  }

  private void configureWriteVersionFile()
  {
    project.with {
      //derive the version properties from git
      ext {
        if (grgit == null)
        {
          throw new UnsupportedVersionException("This plugin the repository to be a git repository, please setup git in your repository")
        }
        gitDescribeInitial = grgit.describe(tags: true)
        logger.debug("describe before tag fetch" + gitDescribeInitial)
        // A null describe is treated as a repository with no tags, so tags are fetched from origin
        // and describe is run again below.
        if (gitDescribeInitial == null)
        {
          logger.debug("the local git repository has no tags, fetching tags from the remote origin")
          try
          {
            grgit.fetch(remote: "origin", tagMode: "all")
          }
          catch (Exception exception)
          {
            logger.error("unable to fetch from remote origin, please setup a remote origin correctly", exception)
            // The failure is logged and then rethrown, so project configuration stops instead of
            // going on without tags.
            throw exception
          }
        }
        gitRevision = grgit.head().id
        gitDescribe = grgit.describe(tags: true)
        gitBranch = grgit.branch.getCurrent().name
        logger.debug("describe after tag fetch" + gitDescribe)
        commitHash = grgit.head().abbreviatedId

        logger.debug("gitRevision: " + gitRevision)
        logger.debug("gitDescribe: " + gitDescribe)
        logger.debug("gitBranch: " + gitBranch)
        if (gitDescribe == null)
        {
          throw new UnsupportedVersionException("the local and remote origin git repositories have no tags, please add tags in your git repository for the version of TAK Server your TAK Server plugin is compatible with (e.g., git tag 4.9-RELEASE-1)")
        }

        // For the tag 4.9-RELEASE-1, tokenizing on "-" gives tv "4.9", takrel1 "RELEASE" and
        // takrel2 "1". Any further parts are ignored by the multiple assignment.
        def (tv, takrel1, takrel2) = gitDescribe.trim().tokenize("-")
        takVersion = tv
        // The release part carries the short commit hash, giving for example "RELEASE-abc1234".
        takRelease = takrel1 + "-" + commitHash
        // A takVersion of "4.9" splits into major "4" and minor "9".
        def (tvmaj, tvmin) = tv.tokenize(".")
        versionMajor = tvmaj
        versionMinor = tvmin
        versionPatch = takrel2

        logger.debug("versionMajor: " + versionMajor)
        logger.debug("versionMinor: " + versionMinor)
        logger.debug("versionPatch: " + versionPatch)

        gitBranch = grgit.branch.getCurrent().name
      }

      allprojects {
        logger.debug("takVersion: " + takVersion)
        logger.debug("takRelease: " + takRelease)
        logger.debug("verPatch: " + versionPatch)
        // Every project gets the same version, for example "4.9-RELEASE-abc1234".
        version = takVersion + '-' + takRelease
        logger.debug("version: " + version)
      }

      tasks.create(name: WRITE_VER_FILE_TASK_NAME, group: 'Build', description: 'Write version file to build') {
        doLast {
          // The resources directory is created first because setting File.text does not create
          // missing parent directories.
          mkdir "${buildDir}/resources"
          // major, minor and patch are written without quotes, so they are JSON numbers when the
          // tag parts are numeric. hash and branch are quoted strings.
          def impl =
              """
    {
      "major" : ${versionMajor},
      "minor" : ${versionMinor},
      "patch" : ${versionPatch},
      "hash" : "${commitHash}",
      "branch" : "${gitBranch}"
    }
      """
          new File("${buildDir}/resources/ver.json").text = impl
        }

      }

      // finalizedBy makes writeVersionFile run after compileJava whenever compileJava is part of
      // the build.
      tasks.compileJava.finalizedBy writeVersionFile
    }
  }

}
