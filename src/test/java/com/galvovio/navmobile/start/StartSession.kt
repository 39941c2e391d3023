package com.galvovio.navmobile.start

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start (./start.sh [commands-file]): Robolectric hosts the app, the launcher activity comes up, then each
 * line `<commandId> <commandName> <argsJson>` of the file (or stdin) goes to `_appManager` as the page sends it,
 * and everything the app does in answer is printed. Asserts nothing; run through main, not as a test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartSession {

    @Test
    fun run() {
        val main = AppHarness.launch()
        println("STARTED ${main.javaClass.name}")
        AppHarness.events().forEach(::println)
        val input = System.getProperty("start.commands")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        val waitMs = System.getProperty("start.wait", "3000").toLong()
        input.forEachLine { line ->
            val parts = line.trim().split(Regex("\\s+"), 3)
            if (parts.size < 2 || parts[0].startsWith("#")) return@forEachLine
            println("> ${line.trim()}")
            val page = AppHarness.activities.lastOrNull { it.javaClass == main.javaClass && !it.isDestroyed } ?: main
            AppHarness.exec(page, parts[0], parts[1], parts.getOrElse(2) { "{}" }, waitMs).forEach(::println)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("start.commands", File(it).absolutePath) }
            val result = JUnitCore().run(StartSession::class.java)
            result.failures.forEach { println("START FAILED: ${it.trace}") }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
