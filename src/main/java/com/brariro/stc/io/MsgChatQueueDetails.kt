/*
 * Reads one chat queue entry from a TurboReader in fixed field order, and readList reads a count
 * followed by that many entries. If the stream gives no value, options falls back to the default
 * string passed to readString.
 */
package com.brariro.stc.io

class MsgChatQueueDetails: TurboSerializable {
    var queueId: String? = null
    var name: String? = null
    var isSME = false
    var options = ""
    override fun readObject(reader: TurboReader) {
        queueId = reader.readString(null)
        name = reader.readString(null)
        isSME = reader.readBool(false)
        options = reader.readString("ShareSME:none;ShareUser:none;MaxChats:2")!!
    }

    override fun writeObject(writer: TurboWriter) {
        TODO("not implemented")
    }

    companion object {
        /**
         * A count of 0 or less leaves the loop empty. Entries whose readObject returns null are
         * skipped, so a count of 3 with one null yields 2 items.
         */
        fun readList(reader: TurboReader): ArrayList<MsgChatQueueDetails> {
            val listSize = reader.readInt(0)
            val result = ArrayList<MsgChatQueueDetails>()
            for(i in 1..listSize) {
                val item = MsgChatQueueDetails()
                if(reader.readObject(item) != null) {
                    result.add(item)
                }
            }
            return result
        }
    }
}
