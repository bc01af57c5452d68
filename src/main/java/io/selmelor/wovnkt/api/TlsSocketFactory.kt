/*
 * Wraps a TLS SSLContext's socket factory and limits every socket it creates to TLSv1.1 and
 * TLSv1.2. Each createSocket overload delegates to the wrapped factory and passes the result
 * through enableTlsProtocols, while the cipher suite queries are forwarded unchanged.
 */
package io.selmelor.wovnkt.api

import java.net.InetAddress
import java.net.Socket

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class TlsSocketFactory(): SSLSocketFactory() {
    /**
     * Passing three nulls to init makes the context use the platform's default key managers, trust
     * managers and random source.
     */
    private val internalSocketFactory: SSLSocketFactory = SSLContext.getInstance("TLS").also {
        it.init(null, null, null)
    }.socketFactory

    /**
     * Null or non-SSL sockets are returned untouched; setting enabledProtocols replaces the
     * protocol list rather than adding to it, so every other protocol is disabled.
     */
    private fun enableTlsProtocols(socket: Socket?): Socket? {
        // Restrict SSL sockets to the TLS 1.1 and TLS 1.2 protocols
        if (socket !== null && socket is SSLSocket) {
            socket.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")
        }
        return socket
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return internalSocketFactory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return internalSocketFactory.supportedCipherSuites
    }

    /**
     * The unconnected socket gets the protocol limit too, so it holds for any later connect and
     * handshake.
     */
    override fun createSocket(): Socket? {
        return enableTlsProtocols(internalSocketFactory.createSocket())
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes the underlying one.
     */
    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket? {
        return enableTlsProtocols(internalSocketFactory.createSocket(socket, host, port, autoClose))
    }

    override fun createSocket(host: String, port: Int): Socket? {
        return enableTlsProtocols(internalSocketFactory.createSocket(host, port))
    }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket? {
        return enableTlsProtocols(internalSocketFactory.createSocket(host, port, localHost, localPort))
    }

    override fun createSocket(address: InetAddress, port: Int): Socket? {
        return enableTlsProtocols(internalSocketFactory.createSocket(address, port))
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket? {
        return enableTlsProtocols(internalSocketFactory.createSocket(address, port, localAddress, localPort))
    }
}
