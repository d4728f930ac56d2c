/*
 * Wraps a Python backend process in a JUnit rule: before starts it and waits for its ready line,
 * and after stops it. Tests may also stop it and start it again with extra arguments. post sends
 * JSON as another client would.
 */
package com.meltarex.android

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.rules.ExternalResource

/** Runs the backend stand-in (stubs/backend.py) as its own process, fresh for each test. */
class Backend(private vararg val options: String) : ExternalResource() {
    /**
     * Null while no process runs, so calling stop a second time does nothing.
     */
    private var process: Process? = null

    public override fun before() = start()
    public override fun after() = stop()

    fun start(vararg extra: String) {
        val started = ProcessBuilder(listOf("python3", "stubs/backend.py", *options, *extra)).redirectErrorStream(true).start()
        val line = started.inputReader().readLine()
        // Stderr is merged into stdout, so if the start fails the message holds the first line and
        // the rest of the output.
        check(line?.startsWith("stand-in listening") == true) { "the stand-in did not start: $line ${started.inputReader().readText()}" }
        process = started
    }

    /** Calls the stand-in's API as another client would; answers the status code. */
    fun post(path: String, body: JSONObject, token: String? = null): Int {
        val call = URL("https://portal.example/api/native/v1/$path").openConnection() as HttpURLConnection
        token?.let { call.setRequestProperty("Authorization", "Bearer $it") }
        // Setting doOutput makes HttpURLConnection send the body as a POST.
        call.doOutput = true
        call.outputStream.use { it.write(body.toString().toByteArray()) }
        return call.responseCode
    }

    fun stop() {
        process?.run { destroy(); waitFor() }
        process = null
    }
}
