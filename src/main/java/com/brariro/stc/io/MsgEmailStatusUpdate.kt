/*
 * Holds one email status update read from a TurboReader stream: the message id, the status text
 * and the time, read in that fixed order.
 */
package com.brariro.stc.io

class MsgEmailStatusUpdate : TurboSerializable {
    var messageId : Int = 0
    var status : String = ""
    var time : Int = 0

    override fun writeObject(writer: TurboWriter) {
        TODO("not implemented")
    }

    override fun readObject(reader: TurboReader) {
        messageId = reader.readInt(0)
        status = reader.readString("")!!
        time = reader.readInt(0)
    }

}
