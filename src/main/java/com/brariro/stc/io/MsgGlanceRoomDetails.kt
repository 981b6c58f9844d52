/*
 * Decodes a room record from a TurboReader: its id, its name and its contact list. The companion
 * readList decodes a length-prefixed list of such records.
 */
package com.brariro.stc.io

class MsgGlanceRoomDetails : TurboSerializable {

    var roomId: String? = null
    var name: String? = null
    var contacts = ArrayList<MsgContactDetails>()
    override fun writeObject(writer: TurboWriter) {
        TODO("not implemented")
    }

    override fun readObject(reader: TurboReader) {
        roomId = reader.readString(null)
        name = reader.readString(null)
        contacts = MsgContactDetails.readList(reader)
    }

    companion object {
        fun readList(reader: TurboReader): ArrayList<MsgGlanceRoomDetails> {
            // Reads a count first, then that many records; a count of zero or less gives an empty
            // list, because 1..len is then empty.
            val len = reader.readInt(0)
            val list = ArrayList<MsgGlanceRoomDetails>()
            for (i in 1..len) {
                val msg = MsgGlanceRoomDetails()
                val result = reader.readObject(msg)
                // Records for which reader.readObject returns null are left out, so the list can
                // be shorter than the count.
                if (result != null)
                    list.add(msg)
            }
            return list
        }
    }
}
