/*
 * Writes a new email in a fixed layout; the field order must match what the receiving side reads.
 */
package com.brariro.stc.io

class MsgEmailSendReq(val subject: String, val html: String, val options: String, val userMap: Map<Int, String>, val prevMessageId: Int, val attachments: List<MsgEmailAttachment>): TurboSerializable {
    override fun readObject(reader: TurboReader) {
        TODO("not implemented")
    }

    override fun writeObject(writer: TurboWriter) {
        writer.writeString(subject)
        // The body is sent as UTF-8 bytes, not through writeString.
        writer.writeBytes(html.toByteArray(Charsets.UTF_8))
        writer.writeString(options)
        writer.writeInt(userMap.size)
        // Only the recipient ids are written, after their count; the map's string values are not
        // sent.
        userMap.forEach {
            writer.writeInt(it.key)
        }
        writer.writeInt(0)
        writer.writeInt(prevMessageId)
        writer.writeString(null)
        writer.writeList(attachments)
    }
}
