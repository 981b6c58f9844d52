/*
 * Holds one email attachment's file name, size and location, and reads and writes them in the same
 * fixed order: name, size, then location.
 */
package com.brariro.stc.io

class MsgEmailAttachment : TurboSerializable {
    var fileName: String? = null
    var fileSize = 0
    var location: String? = null

    override fun readObject(reader: TurboReader) {
        fileName = reader.readString(null)
        fileSize = reader.readInt(0)
        location = reader.readString(null)
    }

    override fun writeObject(writer: TurboWriter) {
        writer.writeString(fileName)
        writer.writeInt(fileSize)
        writer.writeString(location)
    }
}
