/*
 * Encodes TurboSerializable objects into the big-endian format that TurboReader decodes. Nested
 * objects, strings and byte arrays get a length prefix, with -1 meaning null, so the reader can
 * bound or skip each one.
 */
package com.brariro.stc.io

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.util.Date

class TurboWriter(baos: OutputStream) {
    private val dos: DataOutputStream

    init { dos = DataOutputStream(baos) }

    /**
     * The simple class name goes first because TurboReader looks the class up by that name in its
     * own package.
     */
    fun writeMainObject(obj: TurboSerializable) {
        val name = obj.javaClass.simpleName
        val buf = name.toByteArray(Charsets.US_ASCII)
        writeByte(buf.size)
        writeRawBytes(buf)
        writeObject(obj)
    }

    fun writeObject(obj: TurboSerializable?) {
        if (obj == null) {
            dos.writeInt(-1)
        } else {
            // Serialized into its own buffer first so that its byte length is known for the
            // prefix.
            val baos = ByteArrayOutputStream()
            obj.writeObject(TurboWriter(baos))
            writeBytes(baos.toByteArray())
        }
    }

    fun writeString(str: String?) {
        when {
            str == null -> dos.writeShort(-1)
            str.isEmpty() -> dos.writeShort(0)
            else -> {
                var s = str
                // 10000 characters become at most 30000 UTF-8 bytes, which still fits the reader's
                // signed short prefix.
                if (s.length >= 10000) {
                    s = s.substring(0, 10000)
                }
                val bytes = s.toByteArray(Charsets.UTF_8)
                writeShort(bytes.size)
                writeRawBytes(bytes)
            }
        }
    }

    fun writeBool(value: Boolean) = dos.writeBoolean(value)

    fun writeByte(value: Int) = dos.writeByte(value)

    fun writeShort(value: Int) = dos.writeShort(value)

    fun writeInt(value: Int) = dos.writeInt(value)

    fun writeLong(value: Long) = dos.writeLong(value)

    fun writeBytes(bytes: ByteArray?) {
        when (bytes) {
            null -> writeInt(-1)
            else -> { dos.writeInt(bytes.size); dos.write(bytes) }
        }
    }

    fun writeRawBytes(bytes: ByteArray) { dos.write(bytes) }

    /**
     * Stored as whole seconds; milliseconds are dropped.
     */
    fun writeDate(date: Date) = dos.writeInt((date.time / 1000L).toInt())

    fun <T: TurboSerializable> writeList(list: List<T>) {
        writeInt(list.size)
        for (obj in list) { writeObject(obj) }
    }

}
