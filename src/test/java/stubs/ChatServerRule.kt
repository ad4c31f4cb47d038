package stubs

import org.junit.rules.ExternalResource
import java.io.File
import java.net.ServerSocket

/** Runs the chat-server stand-in (stubs/ChatServer.java) as a process on a free loopback port, around a test class. */
class ChatServerRule : ExternalResource() {

    val port = ServerSocket(0).use { it.localPort }

    private lateinit var server: Process

    override fun before() {
        server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/ChatServer.java", "$port")
            .redirectErrorStream(true).start()
        server.inputStream.bufferedReader().readLine()
    }

    override fun after() = server.destroy()
}
