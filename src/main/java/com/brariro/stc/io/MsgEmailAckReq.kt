/*
 * A request that writes only the id of the email being acknowledged.
 */
package com.brariro.stc.io

class MsgEmailAckReq(val messageId: Int): TurboSerializable {
    override fun readObject(reader: TurboReader) {
        TODO("not implemented")
    }

    override fun writeObject(writer: TurboWriter) {
        writer.writeInt(messageId)
    }

}
