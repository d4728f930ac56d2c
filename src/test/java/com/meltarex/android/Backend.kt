package com.meltarex.android

import org.junit.rules.ExternalResource

/** Runs the backend stand-in (stubs/backend.py) as its own process, fresh for each test. */
class Backend(private vararg val options: String) : ExternalResource() {
    private var process: Process? = null

    public override fun before() = start()
    public override fun after() = stop()

    fun start(vararg extra: String) {
        val started = ProcessBuilder(listOf("python3", "stubs/backend.py", *options, *extra)).redirectErrorStream(true).start()
        val line = started.inputReader().readLine()
        check(line?.startsWith("stand-in listening") == true) { "the stand-in did not start: $line ${started.inputReader().readText()}" }
        process = started
    }

    fun stop() {
        process?.run { destroy(); waitFor() }
        process = null
    }
}
