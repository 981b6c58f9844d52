package com.brariro.stc.io

class MsgContactsList: TurboSerializable {
    var contacts = ArrayList<MsgContactDetails>()
    var addedContacts = ArrayList<MsgContactDetails>()
    /**
     * All five lists must be consumed in this order so the reader is positioned at addedContacts.
     */
    override fun readObject(reader: TurboReader) {
        contacts = MsgContactDetails.readList(reader)
        MsgChatQueueDetails.readList(reader) // We don't actually want this, so just read it and throw it away
        MsgChatRoomDetails.readList(reader) // similarly, we don't actually want this either
        MsgGlanceRoomDetails.readList(reader) // And once again
        addedContacts = MsgContactDetails.readList(reader)
    }

    override fun writeObject(writer: TurboWriter) {
        TODO("not implemented")
    }
}
