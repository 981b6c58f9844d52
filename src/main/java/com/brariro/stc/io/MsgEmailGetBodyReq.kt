/*
 * A request for an email's body, written as the message id followed by the markRead flag.
 */
package com.brariro.stc.io

class MsgEmailGetBodyReq(val messageId: Int, val markRead: Boolean): TurboSerializable {
    override fun readObject(reader: TurboReader) {
        TODO("not implemented")
    }

    override fun writeObject(writer: TurboWriter) {
        writer.writeInt(messageId)
        writer.writeBool(markRead)
    }
}
