package online.melnevan.game

import java.io.File
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Stand-in for the update server at game.example, which can't be had here: it serves each
 * https://game.example/... request from the local folder [root], file for file. Every other
 * host goes on to the JDK's own https handler.
 */
object UpdateServer {

    val root = File("target/game.example")

    /** Routes game.example to [root]. The factory can be set once per JVM; later calls keep it. */
    fun start() {
        val jdk = URL("https://localhost/")
        try {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        local(u) ?: URL(jdk, u.toExternalForm()).openConnection()

                    override fun openConnection(u: URL, p: Proxy): URLConnection =
                        local(u) ?: URL(jdk, u.toExternalForm()).openConnection(p)
                }
            }
        } catch (_: Error) {
        }
    }

    private fun local(u: URL) =
        if (u.host == "game.example") File(root, u.path).toURI().toURL().openConnection() else null
}
