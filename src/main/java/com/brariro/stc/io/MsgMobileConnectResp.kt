/*
 * Reads the connect reply: the server (default "none"), the user id, a success flag, then the
 * permissions string, which falls back to empty.
 */
package com.brariro.stc.io

class MsgMobileConnectResp : TurboSerializable {
    var isSuccess = false
    var userid = 0
    var server: String = ""
    var permissions = ""

    override fun writeObject(writer: TurboWriter) {
        TODO("not implemented")
    }

    override fun readObject(reader: TurboReader) {
        server = reader.readString("none")!!
        userid = reader.readInt(0)
        isSuccess = reader.readBool(false)
        permissions = reader.readString("")!!
    }
}
