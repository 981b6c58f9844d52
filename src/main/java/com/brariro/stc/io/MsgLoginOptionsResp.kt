/*
 * Reads the login-options reply: the server name, which defaults to "none", then three flags for
 * Google, Windows and O365 sign-in, each defaulting to false.
 */
package com.brariro.stc.io

class MsgLoginOptionsResp : TurboSerializable {
    var server: String = ""
    var supportsGoogle: Boolean = false
    var supportsWindows: Boolean = false
    var supportsO365: Boolean = false

    override fun writeObject(writer: TurboWriter) {
        TODO("not implemented")
    }

    override fun readObject(reader: TurboReader) {
        server = reader.readString("none")!!
        supportsGoogle = reader.readBool(false)
        supportsWindows = reader.readBool(false)
        supportsO365 = reader.readBool(false)
    }
}
