// Stand-in for the internet route to the app's outside hosts: a URLStreamHandlerFactory sending their connections to the Hosts server over plain HTTP.
package com.cyvevo.mytivimate.hosts

import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory

object HostRouting : URLStreamHandlerFactory {
    // System properties, so the factory (one per JVM) serves every class loader's Hosts.
    const val PORT = "gf75.hosts.port"
    private const val INSTALLED = "gf75.hosts.routing"
    val HOSTS = setOf(
        "license-server.example", "licensing.example", "epgshare01.online", "site.api.espn.com", "www.nfl.com",
        "www.youtube.com", "i.ytimg.com", "feed-inbox.example",
        "api.fubo.tv", "www.fubo.tv", "cbd46b77.cdn.cms.movetv.com", "raw.githubusercontent.com",
        "api.cld.dtvce.com", "www.directv.com", "www.amazon.com", "tubitv.com"
    )
    // URLs made before the factory is set keep the JDK's handlers, and URLs parsed against them inherit those.
    private val jdk = mapOf("http" to URL("http://127.0.0.1/"), "https" to URL("https://127.0.0.1/"))

    @Synchronized
    fun install() {
        if (System.getProperty(INSTALLED) != null) return
        URL.setURLStreamHandlerFactory(this)
        System.setProperty(INSTALLED, "1")
    }

    override fun createURLStreamHandler(protocol: String): URLStreamHandler? = jdk[protocol]?.let(::Handler)

    private class Handler(private val base: URL) : URLStreamHandler() {
        override fun getDefaultPort() = base.defaultPort

        override fun openConnection(u: URL): URLConnection = openConnection(u, null)

        override fun openConnection(u: URL, p: Proxy?): URLConnection {
            if (u.host.lowercase() !in HOSTS) return URL(base, u.toExternalForm()).let { if (p == null) it.openConnection() else it.openConnection(p) }
            val port = System.getProperty(PORT)?.toInt() ?: throw ConnectException("The hosts stand-in is not running for ${u.host}")
            // Through the server as an HTTP proxy: the request keeps its host in the Host header.
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            return URL(jdk.getValue("http"), "http://${u.authority}${u.file}").openConnection(proxy)
        }
    }
}
