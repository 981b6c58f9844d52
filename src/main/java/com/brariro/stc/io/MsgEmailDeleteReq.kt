/*
 * A delete request, written as the message id followed by a flag saying whether the message is a
 * sent one.
 */
package com.brariro.stc.io

class MsgEmailDeleteReq(val messageId: Int, val sentMessage: Boolean): TurboSerializable {
    override fun readObject(reader: TurboReader) {
        TODO("not implemented")
    }

    override fun writeObject(writer: TurboWriter) {
        writer.writeInt(messageId)
        writer.writeBool(sentMessage)
    }
}
