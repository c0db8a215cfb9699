/*
 * Turns a Gradle project into an install4j installer build. On apply it adds the build-support and
 * maven-publish plugins, loads the plugin-versions script, creates the build, clean and aggregate
 * tasks, one JRE bundle configuration per platform, and the common overlay task. The build script
 * then calls the `standardInstaller` or `installer(name) {...}` closures placed on `ext`. These
 * set up repositories, a variant overlay task, a product.properties copy task and an
 * Install4jTask. After evaluation, per-platform Maven publications and, for project builds, bundle
 * installer tasks are derived from the expanded product.properties. `jreConfigNames` is filled
 * during apply and read each time an install4j task is configured.
 */
package gov.priratec.gradle.plugins.installersupport

import com.install4j.gradle.Install4jTask
import org.ajoberstar.grgit.Grgit
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.Delete
import org.gradle.util.ConfigureUtil

/**
 * Holds the applied project and its tmp dir as state, so one plugin instance serves exactly one
 * project.
 */
public class InstallerSupportPlugin implements Plugin<Project> {
  // map the platform to the type of file the project artifact
  private static final Map<String, String> PLATFORM_2_EXT_MAP = [
          windows : 'exe', 'windows-x64':'exe', unix: 'sh', macos: 'dmg'
  ]

  // map the platform to the jre bundle to be used
  private static final Map<String, String> PLATFORM_2_JRE_MAP = [
          windows : 'windows-x86', 'windows-x64':'windows-amd64', unix: 'linux-amd64', macos: 'macosx-amd64'
  ]

  private static final String BUNDLE_INSTALLER_SCRIPT = 'BundleInstaller.install4j'

  /**
   * Used both as `ext.jreVersion` and as the version of every JRE bundle dependency.
   */
  private static String JRE_VERSION = '1.8.0_162'

  // Maps 'jre-<platform>' variable names to the JRE bundle configuration names
  //
  private Map<String, Object> jreConfigNames = [:]

  private Project project
  private File buildTmpDir

  @Override
  void apply(Project project) {
    this.project = project
    // Created during apply because extractBundleInstallerScript writes into it before any task
    // runs.
    buildTmpDir = project.file("${project.buildDir}/tmp")
    buildTmpDir.mkdirs()

    def pluginManager = project.getPluginManager()
    // The `buildSupport` extension this adds is used later by configureRepoManagement and
    // configurePublications.
    pluginManager.apply('gov.priratec.gradle.plugins.build-support')
    pluginManager.apply('maven-publish')

    project.logger.lifecycle('------------------------------------------------------------')
    project.logger.lifecycle("Raptor version : ${project.raptorVersion}")
    if (project.isProjectBuild) {
      project.logger.lifecycle("Program version: ${project.projectVersion}")
    }
    project.logger.lifecycle('------------------------------------------------------------\n')

    project.with {
      ext {
        jreVersion = JRE_VERSION
        // Null when the environment variable is unset, which disables the install4j plugin here
        // and makes createInstall4jTask return without creating tasks.
        install4jHome = System.getenv('INSTALL4J_HOME')

        // Base directory for the copyDocumentation helper, one level above the root project.
        documentationDir = rootProject.file('../documentation')

      }

      if (install4jHome) {
        apply plugin: 'com.install4j.gradle'

        install4j.installDir = file(install4jHome)

        // The license is only set when the property exists and is non-empty.
        def licenseKey = project.findProperty('i4jLicenseKey')
        if (licenseKey) {
          install4j.license = licenseKey
        }
      }
      else {
        logger.warn('No INSTALL4J_HOME found, Install4j use will not be configured!')
      }

      File localVersionsFile = project.file('pluginVersions.gradle')
      File rootVersionsFile = rootProject.file('pluginVersions.gradle')
      // Search order is project dir, then root dir, then root gradleScripts; the last fallback is
      // applied without an existence check.
      File versionsFile = localVersionsFile.exists() ? localVersionsFile :
              rootVersionsFile.exists() ? rootVersionsFile :
                      rootProject.file('gradleScripts/pluginVersions.gradle')

      // Applied before any overlay task is created, so the `pluginVersions` lookup in
      // configureDeployedPluginDependencies can see properties this script defines.
      apply from: versionsFile

      // Create the 'build' task
      //
      tasks.create(name: 'build', group: 'Build', description: 'Build the installer overlays')

      defaultTasks 'build'

      tasks.create(name: 'clean', type: Delete, group: 'Build', description: 'Delete the build directory') {
        delete buildDir
      }

      // Aggregate task for building all installers
      //
      tasks.create(name: 'makeAllInstallers', group: 'Build',
              description: 'Build the installer artifacts and compile all installers', dependsOn: build)
      // Publishing to Maven local runs after makeAllInstallers, even when it is not requested on
      // the command line.
      tasks.makeAllInstallers.finalizedBy('publishToMavenLocal')

      // Base installers and bundles only exist for project builds; configureBundleTasks is guarded
      // by the same flag, so `makeAllBundles` is there whenever it is referenced.
      if (isProjectBuild) {
        configureBaseInstallerDependencies(project)
        tasks.create(name: 'makeAllBundles', group: 'Build', description: 'Build all the BUNDLE installers')
        tasks.makeAllBundles.mustRunAfter('makeAllInstallers')
      }

      // Order matters: the bundle script must be on disk for bundle tasks, and 'buildOverlay' must
      // exist before variant overlays depend on it.
      extractBundleInstallerScript()
      configureHelperMethods(project)
      createTagInstallerTask(project)
      configureJreDependencies(project)
      createBuildOverlayTask(project)
    }
  }

  private void extractBundleInstallerScript() {
    // Extract the 'Bundle installer' script from the plugin jar
    //
    URL script = getClass().getResource("/${BUNDLE_INSTALLER_SCRIPT}")
    project.logger.info("BundleInstaller URL: ${script}")
    // Rewritten on every apply, so the tmp copy always matches the script packaged in the plugin
    // jar.
    project.file("${buildTmpDir}/${BUNDLE_INSTALLER_SCRIPT}").text = script.text
  }

  private void configureHelperMethods(Project p) {
    p.with {
      ext {
        // Uses the unnamed variant, whose overlay task 'buildOverlay' was already created during
        // apply.
        standardInstaller = {
          configureRepoManagement(p)
          createInstall4jTask(p)
        }

        // The overlay task is created first and the closure is run against it, so the closure can
        // call the task's helpers such as copyDocumentation. The install4j task then reads that
        // task's `overlayBuildDir`.
        installer = {String name, Closure configClosure ->
          configureRepoManagement(p)
          ConfigureUtil.configure(configClosure, createBuildOverlayTask(p, name))
          createInstall4jTask(p, name)
        }

        // Makes a non-transitive configuration holding one artifact, which suits
        // expandNexusArchive since that helper needs exactly one resolved file.
        nexusArtifact = { String configurationName, String artifact ->
          configurations.create(configurationName) { transitive = false }
          dependencies."${configurationName}"(artifact)
        }
      }
    }
  }

  private void configureRepoManagement(Project p) {
    // Install the default repo configs when none have been specified
    //
    p.with {
      // Defaults are installed only when nothing was configured; repositories are set up again on
      // every installer helper call.
      def repoConfigs = buildSupport.repoManagement.getRepoConfigs()
      logger.info("repoConfigs: ${repoConfigs}")
      if (!repoConfigs) {
        logger.lifecycle('Install default repoConfig')
        buildSupport.repoManagement {
          di2eRaptorx(publish: false)
          di2ePrivate(name:'RP', publish: false)
        }
      }

      buildSupport.setupRepositories(project)
    }
  }

  private void configureBaseInstallerDependencies(Project p) {
    p.with {
      // There is a base installer for each OS
      //
      PLATFORM_2_EXT_MAP.forEach({ platform, ext ->
        configurations.create("baseInstaller-${platform}") { transitive = false }
        dependencies."baseInstaller-${platform}"("gov.priratec.installers:RaptorX-${platform}:${raptorVersion}@${ext}")
      })
    }
  }

  private void configureJreDependencies(Project p) {
    p.with {
      // There is a JRE bundle for each OS
      //
      PLATFORM_2_JRE_MAP.forEach({ platform, jreName ->
        String configName = "jrebundle-${platform}"
        configurations.create(configName) { transitive = false }
        dependencies."${configName}"("gov.priratec.installer-support.jrebundles:${jreName}:${JRE_VERSION}@tar.gz")
        jreConfigNames."jre-${platform}" = configName
      })
    }
  }

  private Map makeJreVariables() {
    // Resolves every JRE configuration while the calling task is configured; `singleFile` throws
    // unless exactly one file resolves. The result maps e.g. 'jre-unix' to the downloaded archive.
    jreConfigNames.collectEntries({ k, v -> [ k, project.configurations."${v}".singleFile ] })
  }

  /**
   * Creates the product.properties copy task and the install4j task for one variant; an empty name
   * means the standard installer.
   */
  private void createInstall4jTask(Project p, String name = '') {

    if (!p.install4jHome) {
      return
    }

    p.with {
      // Naming example: name 'demo' gives copyDemoProductProperties, makeDemoInstallers,
      // buildDemoOverlay, build/demo-installers and demo-product.properties.
      String capName = name ? name.capitalize() : ''
      String installersDirName = name ? "${name}-installers" : 'installers'
      String propsFileName = name ? "${name}-product.properties" : 'product.properties'
      String copyTaskName = "copy${capName}ProductProperties"
      String installersTaskName = "make${capName}Installers"
      String buildTaskName = "build${capName}Overlay"
      String variantDisplayName = name ? "for ${name}" : ''
      // Directory into which the 'product.properties' file is copied
      //
      File installersBuildDir = file("${buildDir}/${installersDirName}")

      tasks.create(name: copyTaskName, group: 'Build',
              description: "Copy the product.properties file to 'build/${installersDirName}' with variable expansion") {

        // The copy runs at execution time and renames the variant file, so install4j always reads
        // build/<dir>/product.properties with project properties expanded.
        doLast {
          p.copy {
            into installersBuildDir
            from propsFileName
            expand(project: project)
            rename(propsFileName, 'product.properties')
          }
          logger.info('props: ' + new File(installersBuildDir, 'product.properties').text)
        }
      }

      tasks.create(name: installersTaskName, type: Install4jTask, group: 'Build',
              description: "Generate the install4j executables ${variantDisplayName}",
              dependsOn: [copyTaskName, buildTaskName]) {

        // Expects a '<project name>.install4j' file in the project directory.
        projectFile = "${p.name}.install4j"
        destination = installersBuildDir
        variableFiles = [new File(installersBuildDir, 'product.properties')]

        def vars = makeJreVariables()
        if (name) {
          // Passes the variant name and its overlay build path; this reads the `ext` of the
          // overlay task, so that task must already exist.
          vars = vars + [variant:name, variantOverlay:tasks."${buildTaskName}".ext.overlayBuildDir.getPath()]
        }
        variables = vars

        // install4j output becomes verbose only when Gradle runs with --info.
        verbose = logger.isInfoEnabled()

        logger.info('installersBuildDir: ' + installersBuildDir)
        logger.info('varFiles: ' + variableFiles)
      }
      tasks.makeAllInstallers.dependsOn(installersTaskName)

      // Deferred so product.properties expansion and the publications see properties the build
      // script sets after applying this plugin.
      afterEvaluate { evalProject ->
        Map installerArtifactConfig = makeInstallerArtifactConfig(p, propsFileName)
        configurePublications(p, installersBuildDir, installerArtifactConfig)

        // These names must match the Gradle task names generated for the publications registered
        // by configurePublications, which are named after `mvnArtifactId`, capitalized as Gradle does.
        String[] pubTasks = installerArtifactConfig.values().collect { config ->
          "publish${config.mvnArtifactId.capitalize()}PublicationToMavenLocal".toString()
        }
        tasks."${installersTaskName}".finalizedBy(pubTasks)

        if (isProjectBuild) {
          configureBundleTasks(p, name, installersBuildDir, installerArtifactConfig)
        }
      }
    }
  }

  /**
   * Creates one bundle Install4jTask per platform from the extracted BundleInstaller script, each
   * combining the base installer, this product's installer and the JRE bundles.
   */
  private void configureBundleTasks(Project p, String name, File installersBuildDir,
                                    Map<String, Map<String, String>> installerArtifactConfig) {
    // Create the bundle installer tasks
    //
    p.with {
      String capName = name ? name.capitalize() : ''
      String variantDisplayName = name ? "for ${name}" : ''
      String makeVariantBundlesTaskName = "makeAll${capName}Bundles"
      File productPropertiesFile = new File(installersBuildDir, 'product.properties')

      // For the standard variant the aggregate name is 'makeAllBundles', already created in apply,
      // so only named variants need their own aggregate, which is linked into makeAllBundles at
      // the end.
      if (name) {
        // Tasks for creating all the bundles for a single variant
        //
        tasks.create(name: makeVariantBundlesTaskName, group: 'Build',
                description: "Build all the BUNDLE installers ${variantDisplayName}")
      }

      // There's one bundle installer for each OS platform
      //
      installerArtifactConfig.forEach({ String platform, Map installerConfig ->
        String bundleTaskName = "make${capName}BundleFor${platform.capitalize()}"
        tasks.create(name: bundleTaskName, type: Install4jTask,
                description: "Generate the BUNDLE installer ${variantDisplayName} on ${platform}") {
          projectFile = new File(buildTmpDir, BUNDLE_INSTALLER_SCRIPT)
          destination = installersBuildDir

          // Resolves the base installer while the task is configured; under '_UNDER_TEST' the
          // value passed to install4j becomes an empty string.
          String baseInstallerFile = configurations."baseInstaller-${platform}".singleFile
          if (p.findProperty('_UNDER_TEST')) {
            logger.warn("Swapping TEST file for ${baseInstallerFile}")
            baseInstallerFile = ''
          }

          // E.g. with build/installers and installer file App-unix-2.1.sh, productInstaller
          // becomes build/installers/App-unix-2.1.sh.
          variables = makeJreVariables() + [
                  baseInstaller    : baseInstallerFile,
                  productInstaller : "${installersBuildDir}/${installerConfig.installerFileName}",
                  productProperties: productPropertiesFile.path
          ]
          variableFiles = [productPropertiesFile]

          // Limits the build to the media whose build ID is the platform key.
          buildIds = [platform]
          verbose = logger.isInfoEnabled()
        }

        tasks."${makeVariantBundlesTaskName}".dependsOn(bundleTaskName)
      })
      if (name) {
        tasks.makeAllBundles.dependsOn(makeVariantBundlesTaskName)
      }
    }
  }

  /**
   * Registers one MavenPublication per platform, named after its artifact ID, plus one Maven
   * repository per publishing repo config, named 'nexus-<name>'.
   */
  private void configurePublications(Project p, File installersBuildDir,
                                     Map<String, Map<String, String>> installerArtifactConfig) {
    p.with {
      installerArtifactConfig.forEach({ String platform, Map config ->
        logger.info("configure pub: ${config}")
        publishing {
          publications {
            "${config.mvnArtifactId}"(MavenPublication) {
              groupId = config.mvnGroupId
              artifactId = config.mvnArtifactId
              version = config.releaseVersion

              // The file is produced by the matching install4j task, whose finalizer publishes it,
              // so it exists by then.
              artifact source: new File(installersBuildDir, config.installerFileName.toString()), extension: config.ext
            }
          }
        }
      })

      publishing {
        repositories {
          buildSupport.repoManagement.getPublishingRepoConfigs().forEach({ repoConfig ->
            def repoCredentials = repoConfig.getCredentials()

            logger.info("Configure: nexus-${repoConfig.name} for publishing to ${repoConfig.getPublishUrl()}")

            maven {
              name = "nexus-${repoConfig.name}"
              url = repoConfig.getPublishUrl()

              credentials {
                username = repoCredentials.username
                password = repoCredentials.password
              }
            }

          })
        }
      }
    }
  }

  /**
   * Expands the variant's properties file into build/tmp, reads it, and derives per-platform Maven
   * coordinates. E.g. shortName 'App' and releaseVersion '2.1' give unix -> artifactId App-unix,
   * installerFileName App-unix-2.1.sh, ext sh.
   */
  private Map<String, Map<String, String>> makeInstallerArtifactConfig(Project p, String propsFileName) {
    p.with {
      File tmpDir = new File(buildDir, 'tmp')
      copy {
        into tmpDir
        from file(propsFileName)
        expand(project: p)
      }

      Properties props = new Properties()
      new File(tmpDir, propsFileName).withInputStream { stream ->
        props.load(stream)
      }
      String shortName = props.applicationShortName
      String releaseVersion = props.releaseVersion
      // A space would end up in artifact versions and installer file names, so it is rejected at
      // configuration time.
      if (releaseVersion.contains(' ')) {
        throw new GradleException("product.properties 'releaseVersion' can not contain spaces")
      }

      // Keyed by the same platform names as PLATFORM_2_EXT_MAP, which keeps bundle tasks,
      // publications and base installers lined up.
      Map configMap = [:]

      PLATFORM_2_EXT_MAP.forEach({ platform, ext ->
        String artifactId = "${shortName}-${platform}"
        configMap[platform] = [
                mvnGroupId       : 'gov.priratec.installers',
                mvnArtifactId    : artifactId,
                releaseVersion   : releaseVersion,
                installerFileName: "${artifactId}-${releaseVersion}.${ext}",
                ext              : ext,
        ]
      })

      configMap
    }
  }

  /**
   * Returns a task that deletes and then rebuilds the variant's overlay dir. It copies deployed
   * plugins into plugins/, then raw overlay content, then filtered content with property
   * expansion, so later copies overwrite files with the same path.
   */
  private Task createBuildOverlayTask(Project p, String name = '') {
    p.with {
      String capName = name ? name.capitalize() : ''
      String overlayDirName = name ? "${name}-overlay" : 'overlay'
      String overlayFilteredDirName = name ? "${name}-overlayFiltered" : 'overlayFiltered'
      String buildTaskName = "build${capName}Overlay"
      String buildTaskDesc = name ? "Build overlay for ${name} installer" : 'Build common overlay'
      String forVariantMsg = name ? "overlay for variant '${name}'" : 'standard overlay'

      // Returns null when there is no deployed-plugin list, and then the plugin copy step is
      // skipped.
      String configurationName = configureDeployedPluginDependencies(p, name)

      Task overlayTask = tasks.create(name: buildTaskName, group: 'Build', description: buildTaskDesc) {

        // `overlayBuildDir` is read by the task helper closures and by createInstall4jTask for the
        // `variantOverlay` variable.
        ext {
          overlayDir = file(overlayDirName)
          overlayFilteredDir = file(overlayFilteredDirName)
          overlayBuildDir = file("${buildDir}/${overlayDirName}")
        }

        doFirst {
          println "Deleting ${forVariantMsg}"
          delete overlayBuildDir
        }

        doLast {
          println "Creating ${forVariantMsg}"
          if (configurationName) {
            println 'Copying deployed plugins'
            copy {
              from configurations."${configurationName}"
              into "${overlayBuildDir}/plugins"
            }
          }

          if (overlayDir.exists()) {
            println 'Copying overlay content'
            copy {
              from overlayDir
              into overlayBuildDir
            }
          }

          if (overlayFilteredDir.exists()) {
            println 'Copying filtered overlay content'
            copy {
              from overlayFilteredDir
              into overlayBuildDir
              expand(project: project)
            }
          }
        }
      }

      configureTaskHelperMethods(overlayTask)

      if (name) {
        // Variant overlays build only after the standard 'buildOverlay' task, created during
        // apply.
        tasks."${buildTaskName}".dependsOn('buildOverlay')
      }
      tasks.build.dependsOn(buildTaskName)

      return overlayTask
    }
  }

  /**
   * Closures are added to the task's `ext`, so the task's own `overlayBuildDir` resolves inside
   * them; they are meant to be called from the task's configuration or actions.
   */
  private void configureTaskHelperMethods(Task task) {
    task.with {
      ext {
        copyDocumentation = { sourceDir, String[] filePatterns ->
          println("Copying Documentation from: ${sourceDir} to build/${overlayBuildDir.name}/docs")
          project.logger.info("   from: ${project.documentationDir}/${sourceDir}")
          project.logger.info("   patterns: ${filePatterns}")
          project.copy {
            into "${overlayBuildDir}/docs"
            from "${project.documentationDir}/${sourceDir}"
            include filePatterns
            eachFile {
              project.logger.info("   copy: ${it}")
            }
          }
        }

        // A destDir of '.' means the overlay root; any other value is a subdirectory of it.
        expandZip = { zipFile, String destDir = '.' ->
          File dest = destDir != '.' ? new File(overlayBuildDir, destDir) : overlayBuildDir
          println("Expanding zip '${zipFile.name}' to '${dest.name}'")
          project.copy {
            from project.zipTree(zipFile)
            into dest
          }
        }

        expandNexusArchive = { String configurationName, String destDir = '.' ->
          expandZip(project.configurations[configurationName].singleFile, destDir)
        }

        extractFromPluginJarToDir = { String configurationName, String pluginName, String destDir, includes ->
          def pluginJar = project.configurations[configurationName].find({ it.name.contains(pluginName) })
          File dest = destDir != '.' ? new File(overlayBuildDir, destDir) : overlayBuildDir
          def relPath = project.buildDir.toPath().relativize(dest.toPath()).toFile()
          println("Extract from jar '${pluginJar.name}' to '${relPath}' matching '${includes}'")
          project.copy {
            from project.zipTree(pluginJar).matching {
              include includes
            }.asFileTree
            into dest
            eachFile {
              project.logger.info("   copy: ${it}")
            }
          }
        }
        extractFromPluginJar = { configuration, String pluginName, includes ->
          extractFromPluginJarToDir(configuration, pluginName, '.', includes)
        }

        extractCustomHelpButtonIcon = { configuration, pluginName, includes ->
          extractFromPluginJarToDir(configuration, pluginName, 'Custom Help Buttons/icons', includes)
        }
      }
    }
  }

  /**
   * E.g. raptorVersion 2.6.2-RC1 with -Ptag=SANDBAR creates the lightweight tag
   * tag-2.6.2-RC1-SANDBAR. It replaces any existing local tag of that name and pushes only that
   * tag ref to the default remote.
   */
  private void createTagInstallerTask(Project p) {
    p.with {
      tasks.create(name: 'tagInstaller', group: 'Build',
              description: 'Tag the tree after a successful installer build\n' +
                      'Options:\n' +
                      '\t-Ptag=<tag>\tthe suffix to append to tag created for this build\n' +
                      '\t\t(e.g., -Ptag=SANDBAR might result in a tag of tag-2.6.2-RC1-SANDBAR)') {

        mustRunAfter 'build'

        doLast {
          if (!p.hasProperty('tag')) {
            throw new GradleException('You must specify -Ptag=<tag> when using the tagInstaller task')
          }

          // Create the release tag
          //
          String tagName = "tag-${raptorVersion}-${p.tag}"
          def grgit = Grgit.open()
          try {
            logger.lifecycle("git tag '${tagName}'")
            def tag = grgit.tag.add(name: tagName, annotate: false, force: true)

            logger.lifecycle("Push '${tagName}' to origin")
            grgit.push(refsOrSpecs: [tag.fullName])
          } finally {
            grgit.close()
          }
        }
      }
    }
  }

  private String configureDeployedPluginDependencies(Project p, String name) {
    // E.g. name 'demo' reads config/demo-deployed-plugin-list, and an empty name reads
    // config/deployed-plugin-list.
    String pluginsFileName = name ? "${name}-deployed-plugin-list" : 'deployed-plugin-list'
    File deployedPluginsFile = p.file("config/${pluginsFileName}" )
    if (!deployedPluginsFile.exists()) {
      println "missing ${deployedPluginsFile}"
      return null
    }

    p.with {
      // Blank lines are dropped; each remaining line is a dependency key. A key found in
      // `pluginVersions` gets that version appended, e.g. 'g:a' with version 1.2 becomes
      // 'g:a:1.2', and other lines are used as written.
      def pluginKeys = file(deployedPluginsFile).readLines().findAll { it }
      def deployedDependencies = pluginKeys.collect { pk ->
        (pluginVersions.containsKey(pk)) ? "${pk}:${pluginVersions[pk]}" : pk
      }

      // Non-transitive, so only the listed plugins are copied into the overlay.
      String configurationName = name ? "${name}DeployedPlugins" : 'deployedPlugins'
      configurations {
        "${configurationName}" { transitive = false }
      }
      dependencies {
        deployedDependencies.each {
          "${configurationName}" it
        }
      }

      configurationName
    }
  }
}
