/*
 * Stand-in for the gradle command, which is not served here. The real Gradle 7.6 code of
 * gradle-api:7.6 does the work through ProjectBuilder: the project is built in the given directory,
 * its gradle.properties and the -P values become project properties, its build.gradle is applied
 * and the project is evaluated, so afterEvaluate actions run. The named tasks then run with their
 * dependencies and finalizers, dependencies in name order as Gradle schedules them, and each task's
 * own actions do the work. Up-to-date checks, the build cache and the daemon are not played.
 */
package standin

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.TaskOutputsInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.TaskPropertyUtils
import org.gradle.api.internal.tasks.properties.OutputFilePropertyType
import org.gradle.api.internal.tasks.properties.PropertyValue
import org.gradle.api.internal.tasks.properties.PropertyVisitor
import org.gradle.api.internal.tasks.properties.PropertyWalker
import org.gradle.internal.file.TreeType
import org.gradle.testfixtures.ProjectBuilder

class GradleStandIn {

    /**
     * gradle &lt;project dir&gt; [-Pname=value] [-Dname=value] [--stacktrace] task...
     */
    static void main(String[] args) {
        Map<String, String> properties = [:]
        List<String> taskNames = []
        File dir = null
        boolean stacktrace = false
        args.each { String arg ->
            def option = arg.drop(2)
            def name = option.contains('=') ? option.substring(0, option.indexOf('=')) : option
            def value = option.contains('=') ? option.substring(option.indexOf('=') + 1) : ''
            if (arg == '--stacktrace') {
                stacktrace = true
            } else if (arg.startsWith('-P')) {
                properties[name] = value
            } else if (arg.startsWith('-D')) {
                System.setProperty(name, value)
            } else if (dir == null) {
                dir = new File(arg)
            } else {
                taskNames << arg
            }
        }
        int status = 0
        try {
            run(project(dir ?: new File('.'), properties), taskNames)
            println '\nBUILD SUCCESSFUL'
        } catch (Throwable failure) {
            println '\nFAILURE: Build failed with an exception.'
            for (Throwable cause = failure; cause != null; cause = cause.cause == cause ? null : cause.cause) {
                println "> ${cause.message}"
            }
            if (stacktrace) {
                failure.printStackTrace(System.out)
            }
            println '\nBUILD FAILED'
            status = 1
        }
        // Gradle's services leave threads running, so the stand-in ends the JVM as gradle does.
        System.exit(status)
    }

    /**
     * Builds, configures and evaluates the project in dir, as gradle does before it runs tasks.
     */
    static Project project(File dir, Map<String, String> properties) {
        dir = dir.canonicalFile
        def userHome = System.getProperty('gradle.user.home') ?: System.getenv('GRADLE_USER_HOME') ?:
                "${System.getProperty('user.home')}/.gradle"
        def project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name)
                .withGradleUserHomeDir(new File(userHome)).build()
        def all = new Properties()
        def gradleProperties = new File(dir, 'gradle.properties')
        if (gradleProperties.isFile()) {
            gradleProperties.withInputStream { all.load(it) }
        }
        all.putAll(properties)
        all.each { name, value ->
            // As in gradle, a value for a property the project has, such as version, sets it.
            if (project.metaClass.hasProperty(project, name as String)) {
                project.setProperty(name as String, value)
            } else {
                project.extensions.extraProperties.set(name as String, value)
            }
        }
        // Evaluation applies the directory's build.gradle, then runs the afterEvaluate actions.
        ((ProjectInternal) project).evaluate()
        return project
    }

    /**
     * Runs the named tasks with their dependencies and finalizers and returns the paths of the
     * tasks that were run, in order.
     */
    static List<String> run(Project project, List<String> taskNames) {
        def requested = taskNames.collect { project.tasks.getByName(it) }
        Set<Task> graph = []
        Closure add
        add = { Task task ->
            if (graph.add(task)) {
                (dependencies(task) + finalizers(task)).each(add)
            }
        }
        requested.each(add)
        Set<Task> order = new LinkedHashSet<>()
        Set<Task> visiting = []
        Closure visit
        visit = { Task task ->
            if (task in order || !visiting.add(task)) {
                return
            }
            def before = dependencies(task) + (task.mustRunAfter.getDependencies(task) +
                    task.shouldRunAfter.getDependencies(task)).findAll { it in graph } +
                    graph.findAll { task in finalizers(it) }
            before.sort { it.name }.each(visit)
            order << task
            finalizers(task).each(visit)
        }
        requested.each(visit)
        order.each { execute(it) }
        return order*.path
    }

    private static List<Task> dependencies(Task task) {
        return task.taskDependencies.getDependencies(task).sort { it.name }
    }

    private static List<Task> finalizers(Task task) {
        return task.finalizedBy.getDependencies(task).sort { it.name }
    }

    private static void execute(Task task) {
        if (!task.enabled || !((TaskInternal) task).onlyIf.isSatisfiedBy((TaskInternal) task)) {
            println "> Task ${task.path} SKIPPED"
        } else if (task.inputs.hasSourceFiles && task.inputs.sourceFiles.asFileTree.empty) {
            println "> Task ${task.path} NO-SOURCE"
        } else {
            println "> Task ${task.path}"
            try {
                createOutputLocations((TaskInternal) task)
                // No history is kept between builds, so no output counts as one of an earlier run.
                ((TaskOutputsInternal) task.outputs).setPreviousOutputFiles(task.project.files())
                task.actions.each { it.execute(task) }
            } catch (Throwable failure) {
                throw new GradleException("Execution failed for task '${task.path}'.", failure)
            }
        }
    }

    /**
     * Gradle creates each output directory, and the directory of each output file, before a task runs.
     */
    private static void createOutputLocations(TaskInternal task) {
        def walker = ((ProjectInternal) task.project).services.get(PropertyWalker)
        TaskPropertyUtils.visitProperties(walker, task, new PropertyVisitor.Adapter() {
            @Override
            void visitOutputFileProperty(String name, boolean optional, PropertyValue value, OutputFilePropertyType type) {
                task.project.files(value.call()).each { File file ->
                    (type.outputType == TreeType.DIRECTORY ? file : file.parentFile).mkdirs()
                }
            }
        })
    }
}
