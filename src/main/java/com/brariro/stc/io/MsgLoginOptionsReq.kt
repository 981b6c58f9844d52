/*
 * Writes a login-options request: the server string, then a fixed string literal, in that order.
 */
package com.brariro.stc.io

class MsgLoginOptionsReq(private val server: String) : TurboSerializable {
    override fun writeObject(writer: TurboWriter) {
        writer.writeString(server)
        writer.writeString("19.12.12")
    }

    override fun readObject(reader: TurboReader) {
        TODO("not implemented")
    }
}
