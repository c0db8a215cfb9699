/*
 * Plain stand-in for the install4j compiler task, a host program that is not served here. It
 * reads the media of the project file (only those in buildIds when set), fills ${compiler:NAME}
 * from the project file's compiler variables, the variable files and the variables, and writes
 * one placeholder file per media into destination under the media's file name, listing the files
 * that media would hold. Project file: <install4j><compilerVariables><variable name= value=/>
 * </compilerVariables><mediaSets><media id= file=><file source=/></media></mediaSets></install4j>
 */
package com.install4j.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

import javax.xml.parsers.DocumentBuilderFactory

class Install4jTask extends DefaultTask {
    @Internal
    Object projectFile
    @Internal
    File destination
    @Internal
    List<File> variableFiles = []
    @Internal
    Map variables = [:]
    @Internal
    boolean verbose
    @Internal
    List buildIds = []

    @TaskAction
    void compile() {
        File file = project.file(projectFile)
        def document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
        Map<String, String> values = [:]
        elements(document, 'variable').each { values[it.getAttribute('name')] = it.getAttribute('value') }
        variableFiles.each { File variableFile ->
            def properties = new Properties()
            variableFile.withInputStream { properties.load(it) }
            values.putAll(properties as Map)
        }
        variables.each { name, value -> values[name as String] = value as String }
        def fill = { String text -> text.replaceAll(/\$\{compiler:([^}]+)}/) { all, name -> values.get(name, all) } }
        if (verbose) {
            logger.info("variables: ${values}")
        }

        def media = elements(document, 'media').findAll { !buildIds || it.getAttribute('id') in buildIds*.toString() }
        destination.mkdirs()
        media.each { medium ->
            File output = new File(destination, fill(medium.getAttribute('file')))
            def sources = elements(medium, 'file').collect { fill(it.getAttribute('source')) }
            output.text = "install4j stand-in: media '${medium.getAttribute('id')}' of ${file.name}\n" +
                    sources.collect { "file: ${it}\n" }.join('')
            logger.lifecycle("install4j stand-in wrote ${output}")
        }
    }

    protected static List elements(node, String tag) {
        def list = node.getElementsByTagName(tag)
        return (0..<list.length).collect { list.item(it) }
    }
}
