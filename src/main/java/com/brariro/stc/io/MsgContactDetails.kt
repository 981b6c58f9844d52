/*
 * Reads one contact (id, name, title, location, program) in stream order, and readList reads a
 * counted list of them, which the chat room and contact list types reuse.
 */
package com.brariro.stc.io

class MsgContactDetails: TurboSerializable {
    var userId = 0
    var name = ""
    var title: String? = null
    var location: String? = null
    var program: String? = null
    override fun readObject(reader: TurboReader) {
        userId = reader.readInt(0)
        // The !! relies on readString returning its non-null default rather than null, so name is
        // never null here.
        name = reader.readString("Unknown")!!
        title = reader.readString(null)
        location = reader.readString(null)
        program = reader.readString(null)
    }

    override fun writeObject(writer: TurboWriter) {
        TODO("not implemented")
    }

    companion object {
        fun readList(reader: TurboReader): ArrayList<MsgContactDetails> {
            val listSize = reader.readInt(0)
            val result = ArrayList<MsgContactDetails>()
            // Entries where readObject returns null are left out, so the list can be shorter than
            // listSize.
            for(i in 1..listSize) {
                val item = MsgContactDetails()
                if(reader.readObject(item) != null) {
                    result.add(item)
                }
            }
            return result
        }
    }
}
