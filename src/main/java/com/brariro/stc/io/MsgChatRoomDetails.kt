/*
 * Reads a chat room entry: the id, name, moderator flag and options, then two nested contact lists
 * read through MsgContactDetails.readList, moderators before participants. readList wraps this to
 * read a counted list of rooms.
 */
package com.brariro.stc.io

class MsgChatRoomDetails: TurboSerializable {
    var confId: String? = null
    var name: String? = null
    var isModerator = false
    var options = ""
    var moderators = ArrayList<MsgContactDetails>()
    var participants = ArrayList<MsgContactDetails>()
    /**
     * The field order must match the stream exactly, since each read consumes the next value;
     * swapping the two list reads would put the moderators into participants.
     */
    override fun readObject(reader: TurboReader) {
        confId = reader.readString(null)
        name = reader.readString(null)
        isModerator = reader.readBool(false)
        options = reader.readString("ShareMe:none;")!!
        moderators = MsgContactDetails.readList(reader)
        participants = MsgContactDetails.readList(reader)
    }

    override fun writeObject(writer: TurboWriter) {
        TODO("not implemented")
    }

    companion object {
        fun readList(reader: TurboReader): ArrayList<MsgChatRoomDetails> {
            val listSize = reader.readInt(0)
            val result = ArrayList<MsgChatRoomDetails>()
            // As in the other readList helpers, a count that is not positive gives an empty list,
            // and null reads are dropped.
            for(i in 1..listSize) {
                val item = MsgChatRoomDetails()
                if(reader.readObject(item) != null) {
                    result.add(item)
                }
            }
            return result
        }
    }
}
