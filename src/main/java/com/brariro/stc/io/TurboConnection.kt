/*
 * Keeps one TLS socket session open to the account's server. A Reader thread opens the connection,
 * writes a connect request and starts a Writer thread, then decodes incoming frames into database
 * updates until the stream ends or fails. Outgoing messages are framed by encodeMessage and queued
 * by sendMsg. The Writer drains that queue and sends a keep-alive whenever 45 seconds pass with
 * nothing queued. The companion holds the shared connection and thread references, so queued
 * frames only go out while a Writer runs, and stop closes the socket to wind down both threads.
 */
package com.brariro.stc.io

import android.net.Proxy
import android.os.AsyncTask
import android.os.Build
import android.util.Log
import com.brariro.stc.MyApplication
import com.brariro.stc.db.AccountEntity
import com.brariro.stc.db.STCDatabase
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class TurboConnection(val server: String, proxy: Proxy?) {
    companion object {
        /**
         * Replaced by each Reader run and null until the first one creates it; baseURL and the
         * Writer read whichever session is current.
         */
        @Volatile var connection: TurboConnection? = null
        @Volatile private var readerThread: Thread? = null
        @Volatile private var writerThread: Thread? = null
        /**
         * Lives in the companion, not the session, so frames queued while disconnected stay queued
         * and are sent by the next Writer.
         */
        private val writerQueue = LinkedBlockingQueue<ByteArray>()

        /**
         * Derived from the current session's server: the development host adds port 8080, other
         * hosts use the default HTTPS port, and with no session a fixed default host is used.
         */
        val baseURL: String get() = if (connection?.server == "dev.server.example") "https://dev.server.example:8080/" else "https://${connection?.server ?: "demo.server.example"}/"

        @Synchronized
        fun start(account: AccountEntity) {
            // A non-null readerThread means a session is running or starting, so repeated calls do
            // nothing until the Reader's finally block clears it.
            if (readerThread == null) {
                readerThread = Thread(Reader(account), "readerThread")
                readerThread?.start()
            }
        }

        @Synchronized
        fun stop() {
            if (readerThread != null) {
                class CloseTask: AsyncTask<Void, Void, Void>()
                {
                    override fun doInBackground(vararg params: Void?): Void? {
                        try {
                            connection?.socket?.close()
                        } catch (ex: Exception) {}
                        return null
                    }
                }

                // The close runs on an AsyncTask background thread rather than the caller's; it
                // makes the Reader's blocked read fail, which runs the Reader's cleanup.
                CloseTask().execute()
            }
        }

        /**
         * Writes an 8-byte placeholder header and then the object, and patches bytes 4–7 with the
         * body length, big-endian; e.g. a 300-byte body gives size 300 and bytes 0, 0, 1, 44.
         */
        private fun encodeMessage(msg: TurboSerializable): ByteArray {
            val stream = ByteArrayOutputStream()
            val writer = TurboWriter(stream)
            writer.writeRawBytes("OmTS0000".toByteArray(Charsets.US_ASCII))
            writer.writeMainObject(msg)
            val buf = stream.toByteArray()
            // The header's own 8 bytes are excluded from the size.
            val size = buf.size - 8

            buf[4] = (size shr 24).toByte()
            buf[5] = (size shr 16).toByte()
            buf[6] = (size shr 8).toByte()
            buf[7] = size.toByte()
            return buf
        }

        @Synchronized
        fun sendMsg(msg: TurboSerializable) {
            // Only enqueues; the Writer thread does the socket write, so callers never wait on the
            // network.
            writerQueue.offer(encodeMessage(msg))
        }

        /**
         * Message types not listed here are decoded but otherwise ignored.
         */
        private fun processMsg(msg: TurboSerializable) {
            when (msg) {
                is MsgEmailHeader -> STCDatabase.processEmailHeader(msg)
                is MsgEmailStatusUpdate -> STCDatabase.processEmailStatusUpdate(msg)
                is MsgEmailGetBodyResp -> {
                    STCDatabase.processEmailGetBodyResp(msg)
                }
                is MsgContactsList -> STCDatabase.processContactsList(msg)
                is MsgMobileConnectResp -> STCDatabase.processMobileConnectResp(msg)
            }
        }

        class Reader(private val account: AccountEntity) : Runnable {
            override fun run() {
                try {
                    MyApplication.accountDao.updateErrorMsg("Connecting...")
                    // The socket and certificate check happen here on the Reader thread; any
                    // failure goes to the outer catch and the finally block.
                    connection = TurboConnection(account.server, null)
                    // Written directly rather than queued, so the connect request goes out before
                    // anything in writerQueue; the Writer is only started afterwards.
                    connection?.sendMessage(
                        MsgMobileConnectReq(
                            account.server,
                            account.userid,
                            MyApplication.myAccountCookie,
                            account.lastEmailCheckTime,
                            account.lastContactCheckTime,
                            account.permissions
                        )
                    )

                    MyApplication.accountDao.updateErrorMsg(null)
                    writerThread = Thread(Writer(), "writerThread")
                    writerThread?.start()
                    do {
                        try {
                            val msg = connection?.readMessage()
                            // A null message ends the loop and the session, while an unknown
                            // message class is only logged and reading continues.
                            if (msg != null) processMsg(msg) else break
                        } catch (ex: ClassNotFoundException) {
                            Log.e("IO", "class not found", ex)
                        }
                    } while (true)
                } catch (ex: Exception) {
                    // connection errors end the session
                } finally {
                    // Closing the socket and interrupting the Writer's poll stop both threads;
                    // clearing readerThread lets start launch a new session.
                    connection?.socket?.close()
                    writerThread?.interrupt()
                    readerThread = null
                    MyApplication.accountDao.updateErrorMsg("Connection Closed")
                }
            }
        }

        class Writer : Runnable {
            override fun run() {
                try {
                    do {
                        // A timeout returns null, which sends a keep-alive instead of a message.
                        val msgBytes = writerQueue.poll(45, TimeUnit.SECONDS)
                        if (msgBytes != null) {
                            connection?.writeMessage(msgBytes)
                        } else {
                            connection?.sendKeepAlive()
                        }
                    } while (true)
                } catch (ex: Exception) {
                    print(ex)
                } finally {
                    writerThread = null
                }
            }
        }
    }

    var socket: Socket

    /**
     * Eight bytes, a header's length, with a zero size field in the last four, so no body follows.
     */
    private val keepAliveBuf = byteArrayOf(79, 109, 75, 83, 0, 0, 0, 0)

    init {
        // Port 8080 for the development host and 443 otherwise, matching baseURL.
        val port = if (server == "dev.server.example") 8080 else 443
        socket = (SSLSocketFactory.getDefault().createSocket(server, port) as SSLSocket).apply {
            // The server's certificate must name the server.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24 and later the handshake itself checks the certificate against the host
                // name.
                sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            } else if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(server, session)) {
                close()
                throw SSLPeerUnverifiedException("Certificate does not name $server")
            }
        }
    }

    fun close() {
        socket.close()
    }

    /**
     * The instance lock is shared with sendMessage and writeMessage, so one frame's bytes never
     * interleave with another's.
     */
    @Synchronized
    fun sendKeepAlive() {
        socket.getOutputStream()?.write(keepAliveBuf)
    }

    @Synchronized
    fun sendMessage(msg: TurboSerializable) {
        // Used for the connect request, before any Writer exists.
        writeMessage(encodeMessage(msg))
    }

    @Synchronized
    private fun writeMessage(data: ByteArray) {
        socket.getOutputStream()?.write(data)
    }

    // (Reader)
    fun readMessage(): TurboSerializable? {
        val header = ByteArray(8)
        readBuffer(header)

        // Big-endian size from header bytes 4–7, the field encodeMessage fills.
        val size = DataInputStream(ByteArrayInputStream(header, 4, 4)).readInt()

        // Returns null for an empty frame such as a keep-alive, or one whose third header byte
        // isn't 'T'; the Reader ends the session on null.
        if (size > 0) {
            // The body is consumed even when it isn't decoded, keeping the stream aligned on the
            // next header.
            val body = readBody(size)
            if (header[2] == 'T'.toByte()) {
                val reader = TurboReader(body, 0, size)
                return reader.readMainObject()
            }
        }
        return null
    }

    // (Reader) grows the body as bytes arrive instead of allocating the announced size up front
    private fun readBody(size: Int): ByteArray {
        // At most 8192 bytes per read; e.g. a 20000-byte body takes reads of up to 8192, 8192 and
        // 3616 bytes.
        val chunk = ByteArray(8192)
        val out = ByteArrayOutputStream(minOf(size, chunk.size))
        var remaining = size
        while (remaining > 0) {
            val n = socket.getInputStream()?.read(chunk, 0, minOf(remaining, chunk.size))
            if (n != null && n > 0) {
                out.write(chunk, 0, n)
                remaining -= n
            } else {
                // End of stream throws, which ends the Reader's session.
                throw IOException("End of Socket")
            }
        }
        return out.toByteArray()
    }

    // (Reader)
    private fun readBuffer(buffer: ByteArray) {
        var offset = 0
        var size = buffer.size
        // Loops because one read may return fewer bytes than asked for.
        while (size > 0) {
            val n = socket.getInputStream()?.read(buffer, offset, size)
            if (n != null && n > 0) {
                offset += n
                size -= n
            } else {
                throw IOException("End of Socket")
            }
        }
    }
}
