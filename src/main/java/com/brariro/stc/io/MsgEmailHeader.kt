/*
 * Reads an email's summary fields in the fixed order the stream carries them, with no nested data.
 * attachmentCount is only a number; the attachments themselves are not read here.
 */
package com.brariro.stc.io

class MsgEmailHeader: TurboSerializable {
    var messageId = 0
    var senderId = 0
    var subject = ""
    var options = ""
    var userCount = 0
    var sentTime = 0
    var expireTime = 0
    var displayName = ""
    var prevMessageId = 0
    var attachmentCount = 0
    override fun readObject(reader: TurboReader) {
        messageId = reader.readInt(0)
        senderId = reader.readInt(0)
        subject = reader.readString("")!!
        options = reader.readString("")!!
        userCount = reader.readInt(0)
        sentTime = reader.readInt(0)
        expireTime = reader.readInt(0)
        // Unlike subject and options, a missing display name falls back to "Unknown". sentTime and
        // expireTime are kept as plain Int values.
        displayName = reader.readString("Unknown")!!
        prevMessageId = reader.readInt(0)
        attachmentCount = reader.readInt(0)
    }

    override fun writeObject(writer: TurboWriter) {
        TODO("not implemented")
    }
}
