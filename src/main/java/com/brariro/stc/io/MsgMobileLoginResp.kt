/*
 * Reads the login reply: the server (default "none"), then the user name, user id, cookie and
 * error text. The user, cookie and error fields stay null when the reader returns its null
 * default.
 */
package com.brariro.stc.io

class MsgMobileLoginResp : TurboSerializable {
    var server: String = ""
    var user: String? = null
    var userid = 0
    var cookie: String? = null
    var error: String? = null

    override fun writeObject(writer: TurboWriter) {
        TODO("not implemented")
    }

    override fun readObject(reader: TurboReader) {
        server = reader.readString("none")!!
        user = reader.readString(null)
        userid = reader.readInt(0)
        cookie = reader.readString(null)
        error = reader.readString(null)
    }
}
