/*
 * Parses the reply to a body request: the message id, the body, the sender's display name, then a
 * counted list of attachments.
 */
package com.brariro.stc.io

class MsgEmailGetBodyResp: TurboSerializable {
    var messageId = 0
    var message: String? = null
    var displayName: String? = null
    var attachments: List<MsgEmailAttachment> = listOf()
    override fun readObject(reader: TurboReader) {
        messageId = reader.readInt(0)
        // The body arrives as raw bytes and is decoded as UTF-8; if readBytes returns null,
        // message stays null.
        reader.readBytes(null)?.let { message = it.toString(Charsets.UTF_8) }
        displayName = reader.readString(null)
        val tmp = ArrayList<MsgEmailAttachment>()
        val attachmentCount = reader.readInt(0)
        // 0 until count reads nothing for a count of 0 or less. Null reads are skipped, and the
        // list replaces attachments only after the loop finishes.
        for(i in 0 until attachmentCount) {
            val item = MsgEmailAttachment()
            if(reader.readObject(item) != null) {
                tmp.add(item)
            }
        }
        attachments = tmp
    }

    override fun writeObject(writer: TurboWriter) {
        TODO("not implemented")
    }
}
