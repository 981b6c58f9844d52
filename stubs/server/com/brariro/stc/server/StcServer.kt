// Stand-in for the STC server (the company's server cannot be had here): a small working server
// on 127.0.0.1:443 over TLS. It speaks the app's Turbo frames ("OmTS", a 4-byte size, the main
// object), reads and writes each message's fields in the order of the app's Msg classes, and
// computes every answer from the state of seed.txt and what the clients send. HTTPS GET
// /oauth/TYPE on the same port is the stand-in sign-in page. It prints one line per request and
// answer.
package com.brariro.stc.server

import com.brariro.stc.io.TurboReader
import com.brariro.stc.io.TurboWriter
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StcServer {
    class Server(val name: String, val google: Boolean, val windows: Boolean, val o365: Boolean, val keepDays: Int)
    class User(
        val server: String, val id: Int, val login: String, val password: String, val name: String,
        val title: String, val location: String, val program: String, val permissions: String, val signIn: String
    )
    class Attachment(val name: String, val size: Int, val location: String)
    class Mail(
        val id: Int, val sender: Int, val recipients: List<Int>, val subject: String, val options: String,
        val sent: Int, val attachments: List<Attachment>, val body: String, val prev: Int
    )
    /** One mail in one user's box, with that user's read and acknowledge times. */
    class Entry(val mail: Mail, var read: Int = 0, var acked: Int = 0)
    class Session(val socket: Socket, var user: User? = null) {
        @Synchronized
        fun send(name: String, fields: TurboWriter.() -> Unit) {
            log("-> ${user?.login ?: "client"}: $name")
            val main = ByteArrayOutputStream()
            TurboWriter(main).apply {
                writeByte(name.length)
                writeRawBytes(name.toByteArray(Charsets.US_ASCII))
                writeBytes(obj(fields))
            }
            val frame = DataOutputStream(socket.getOutputStream())
            frame.write("OmTS".toByteArray(Charsets.US_ASCII))
            frame.writeInt(main.size())
            frame.write(main.toByteArray())
            frame.flush()
        }
    }

    private val servers = HashMap<String, Server>()
    private val users = HashMap<Int, User>()
    private val contacts = HashMap<Int, MutableList<Pair<Int, Boolean>>>()
    private val boxes = HashMap<Int, MutableMap<Int, Entry>>()
    /** cookie to user id and device uuid */
    private val cookies = HashMap<String, Pair<Int, String>>()
    /** OAuth code to user id and client hash */
    private val codes = HashMap<String, Pair<Int, String>>()
    private val sessions = ArrayList<Session>()
    private var lastId = 0
    private var started = false

    fun log(line: String) = println("server: $line")

    /** A nested object's fields, as writeObject writes them. */
    private fun obj(fields: TurboWriter.() -> Unit): ByteArray {
        val out = ByteArrayOutputStream()
        TurboWriter(out).fields()
        return out.toByteArray()
    }

    private fun now() = (System.currentTimeMillis() / 1000).toInt()

    /** Loads the seed (again, forgetting all that the clients did) and listens once. */
    @Synchronized
    fun start(seed: File = File(System.getProperty("stc.seed", "../stubs/server/seed.txt"))) {
        servers.clear(); users.clear(); contacts.clear(); boxes.clear(); cookies.clear(); codes.clear()
        lastId = 0
        val startTime = now()
        for (line in seed.readLines().filter { it.isNotBlank() && !it.startsWith("#") }) {
            val f = line.split("|")
            when (f[0]) {
                "server" -> servers[f[1]] = Server(f[1], f[2] == "yes", f[3] == "yes", f[4] == "yes", f[5].toInt())
                "user" -> users[f[2].toInt()] = User(f[1], f[2].toInt(), f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10])
                "contact" -> contacts.getOrPut(f[1].toInt()) { ArrayList() }.add(f[2].toInt() to (f[3] == "added"))
                "mail" -> store(Mail(
                    f[1].toInt(), f[2].toInt(), f[3].split(",").map { it.toInt() }, f[4], f[5],
                    startTime - f[6].toInt() * 60,
                    f[7].split(";").filter { it.isNotEmpty() }.map { a -> a.split(":").let { Attachment(it[0], it[1].toInt(), it[2]) } },
                    f[8], 0
                ))
            }
        }
        if (started) return
        started = true
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stc.serverKeyStore")).use { keys.load(it, "changeit".toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }
        // The JDK's own TLS, whatever provider the app's side has put first.
        val context = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers.keyManagers, null, null) }
        val listener = context.serverSocketFactory.createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))
        log("listening on 127.0.0.1:443")
        Thread({ while (true) listener.accept().let { s -> Thread({ serve(s) }, "stc-session").apply { isDaemon = true }.start() } }, "stc-server")
            .apply { isDaemon = true }.start()
    }

    private fun store(mail: Mail) {
        lastId = maxOf(lastId, mail.id)
        for (id in mail.recipients + mail.sender) {
            if (users.containsKey(id)) boxes.getOrPut(id) { LinkedHashMap() }[mail.id] = Entry(mail)
        }
    }

    private fun serve(socket: Socket) {
        val session = Session(socket)
        try {
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            input.mark(4)
            val start = ByteArray(4).also { input.readFully(it) }
            input.reset()
            if (String(start, Charsets.US_ASCII) == "GET ") return signInPage(input, socket.getOutputStream())
            synchronized(this) { sessions.add(session) }
            while (true) {
                val header = ByteArray(8).also { input.readFully(it) }
                val size = DataInputStream(header.inputStream(4, 4)).readInt()
                val body = ByteArray(size).also { input.readFully(it) }
                if (String(header, 0, 4, Charsets.US_ASCII) != "OmTS") continue // "OmKS": keep-alive
                val reader = TurboReader(body, 0, size)
                val name = ByteArray(reader.readByte(0).toInt()).also { reader.readRawBytes(it) }
                reader.readInt(0) // the object's size
                val type = String(name, Charsets.US_ASCII)
                log("<- ${session.user?.login ?: "client"}: $type")
                synchronized(this) { if (!answer(session, type, reader)) return }
            }
        } catch (ex: Exception) {
            // the client went away
        } finally {
            synchronized(this) { sessions.remove(session) }
            socket.close()
        }
    }

    /** Answers one request; false ends the session without an answer. */
    private fun answer(session: Session, type: String, r: TurboReader): Boolean {
        when (type) {
            "MsgLoginOptionsReq" -> {
                val server = servers[r.readString(null)] ?: return false
                session.send("MsgLoginOptionsResp") {
                    writeString(server.name); writeBool(server.google); writeBool(server.windows); writeBool(server.o365)
                }
            }
            "MsgMobileLoginReq" -> {
                val server = r.readString(null) ?: ""
                val login = r.readString(null)
                val password = r.readString(null)
                val user = users.values.find { it.server == server && it.login == login && it.password == password }
                loginResp(session, server, user, r.readString(null) ?: "", "Invalid Username or Password")
            }
            "MsgMobileOauthReq" -> {
                val server = r.readString(null) ?: ""
                val grant = codes.remove(r.readString(null))
                val hash = hmac(r.readString(null) ?: "", r.readString(null) ?: "")
                val user = users[grant?.first]?.takeIf { grant?.second == hash && it.server == server }
                loginResp(session, server, user, r.readString(null) ?: "", "Sign-in Failed")
            }
            "MsgMobileConnectReq" -> {
                val server = r.readString(null) ?: ""
                val userid = r.readInt(0)
                r.readString(null) // device uuid
                val cookie = cookies[r.readString(null)]
                val user = users[userid]?.takeIf { cookie?.first == it.id && it.server == server }
                session.send("MsgMobileConnectResp") {
                    writeString(server); writeInt(userid); writeBool(user != null); writeString(user?.permissions ?: "")
                }
                if (user == null) return false
                session.user = user
                val mine = contacts[user.id] ?: listOf()
                session.send("MsgContactsList") {
                    contactList(mine.filter { !it.second })
                    repeat(3) { writeInt(0) }
                    contactList(mine.filter { it.second })
                }
                boxes[user.id]?.values?.forEach { header(session, user, it) }
                session.send("MsgEmailStatusUpdate") { writeInt(0); writeString("T"); writeInt(now()) }
            }
            "MsgEmailGetBodyReq" -> {
                val user = session.user ?: return false
                val entry = boxes[user.id]?.get(r.readInt(0)) ?: return true
                session.send("MsgEmailGetBodyResp") {
                    writeInt(entry.mail.id)
                    writeBytes(entry.mail.body.toByteArray(Charsets.UTF_8))
                    writeString(fromName(entry.mail))
                    writeInt(entry.mail.attachments.size)
                    entry.mail.attachments.forEach { a -> writeBytes(obj { writeString(a.name); writeInt(a.size); writeString(a.location) }) }
                }
                if (r.readBool(false) && entry.read == 0) {
                    entry.read = now()
                    status(session, entry.mail.id, "R")
                    header(session, user, entry)
                }
            }
            "MsgEmailAckReq" -> {
                val user = session.user ?: return false
                val entry = boxes[user.id]?.get(r.readInt(0)) ?: return true
                entry.acked = now()
                status(session, entry.mail.id, "A")
                header(session, user, entry)
            }
            "MsgEmailDeleteReq" -> {
                val user = session.user ?: return false
                val id = r.readInt(0)
                boxes[user.id]?.remove(id) ?: return true
                status(session, id, "D")
            }
            "MsgEmailSendReq" -> {
                val user = session.user ?: return false
                val subject = r.readString(null) ?: ""
                val body = String(r.readBytes(null) ?: ByteArray(0), Charsets.UTF_8)
                val options = r.readString(null) ?: ""
                val recipients = (1..r.readInt(0)).map { r.readInt(0) }.filter { users[it]?.server == user.server }
                r.readInt(0)
                val prev = r.readInt(0)
                r.readString(null)
                val attachments = (1..r.readInt(0)).map {
                    r.readInt(0)
                    Attachment(r.readString(null) ?: "", r.readInt(0), r.readString(null) ?: "")
                }
                val mail = Mail(lastId + 1, user.id, recipients, subject, options, now(), attachments, body, prev)
                store(mail)
                for (to in sessions.filter { it.user != null && it.user!!.id in recipients + user.id }) {
                    header(to, to.user!!, boxes[to.user!!.id]!![mail.id]!!)
                }
            }
            "MsgMobileLogoutReq" -> {
                val device = r.readString(null)
                cookies.values.removeIf { it.second == device }
            }
        }
        return true
    }

    private fun loginResp(session: Session, server: String, user: User?, device: String, error: String) {
        val cookie = user?.let { UUID.randomUUID().toString().also { c -> cookies[c] = it.id to device } }
        session.send("MsgMobileLoginResp") {
            writeString(server); writeString(user?.login); writeInt(user?.id ?: 0); writeString(cookie)
            writeString(if (user == null) error else null)
        }
    }

    private fun TurboWriter.contactList(list: List<Pair<Int, Boolean>>) {
        val known = list.mapNotNull { users[it.first] }
        writeInt(known.size)
        known.forEach { u ->
            writeBytes(obj { writeInt(u.id); writeString(u.name); writeString(u.title); writeString(u.location); writeString(u.program) })
        }
    }

    private fun fromName(mail: Mail) = when (mail.sender) {
        -1 -> "STC"
        0 -> "Mass Mail"
        else -> users[mail.sender]?.name ?: "Unknown"
    }

    private fun header(session: Session, user: User, entry: Entry) {
        val mail = entry.mail
        val sent = mail.sender == user.id
        var options = mail.options
        if (entry.read > 0) options += "Read:${entry.read};"
        if (entry.acked > 0) options += "Acked:${entry.acked};"
        session.send("MsgEmailHeader") {
            writeInt(mail.id)
            writeInt(if (sent) 1 else mail.sender)
            writeString(mail.subject)
            writeString(options)
            writeInt(mail.recipients.size)
            writeInt(mail.sent)
            writeInt(mail.sent + (servers[user.server]?.keepDays ?: 30) * 86400)
            writeString(if (sent) mail.recipients.mapNotNull { users[it]?.name }.joinToString(", ") else fromName(mail))
            writeInt(mail.prev)
            writeInt(mail.attachments.size)
        }
    }

    private fun status(session: Session, id: Int, status: String) =
        session.send("MsgEmailStatusUpdate") { writeInt(id); writeString(status); writeInt(now()) }

    fun hmac(key: String, message: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec("STC${key}KEY".toByteArray(Charsets.US_ASCII), "HmacSHA256"))
        return mac.doFinal("STC${message}MSG".toByteArray(Charsets.US_ASCII)).joinToString("") { "%02x".format(it) }
    }

    /** The sign-in page: signs in the server's user of that sign-in type and sends the browser back. */
    private fun signInPage(input: DataInputStream, output: OutputStream) {
        val lines = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
        val target = lines[0].split(" ")[1]
        val server = lines.first { it.startsWith("Host:", true) }.substring(5).trim().substringBefore(":")
        val query = target.substringAfter("?").split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val signIn = target.substringAfter("/oauth/").substringBefore("?")
        log("<- browser: GET /oauth/$signIn on $server")
        val user = users.values.find { it.server == server && it.signIn == signIn }
        val reply = if (user == null || query["client_hash"] == null) {
            "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"
        } else {
            val code = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            synchronized(this) { codes[code] = user.id to query["client_hash"]!! }
            "HTTP/1.1 302 Found\r\nLocation: ${query["redirect_uri"]}?code=$code\r\nContent-Length: 0\r\n\r\n"
        }
        log("-> browser: ${reply.substringBefore("\r\n")}")
        output.write(reply.toByteArray(Charsets.US_ASCII))
        output.flush()
    }
}
