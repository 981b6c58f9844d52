/*
 * Decodes the length-prefixed big-endian format that TurboWriter produces, through a
 * DataInputStream over a window of a shared byte array. readMainObject resolves the class from its
 * sent name and passes the new instance to readObject. readObject gives each nested object a new
 * TurboReader over only its own bytes, so that object cannot read past its end. The scalar reads
 * return the caller's default once the window runs out.
 */
package com.brariro.stc.io

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.util.ArrayList
import java.util.Date

class TurboReader(private val buffer: ByteArray, private val offset: Int, private val length: Int) {
    private val dis: DataInputStream

    init {
        dis = DataInputStream(ByteArrayInputStream(buffer, offset, length))
    }

    fun readMainObject(): TurboSerializable? {
        // The length byte is signed, so only names of 1 to 127 bytes are accepted.
        val nameLength = dis.readByte()
        if (nameLength > 0) {
            val buf = ByteArray(nameLength.toInt())

            if (readRawBytes(buf) > 0) {
                // message classes live in this package; swap this class's simple name for the received one
                val type = Class.forName(javaClass.name.replace(javaClass.simpleName, String(buf, Charsets.US_ASCII)))

                // Needs a public no-argument constructor; an unknown name has already thrown
                // ClassNotFoundException, which the Reader logs.
                val obj = type.newInstance()
                if (obj is TurboSerializable) {
                    return readObject(obj)
                }
            }
        }
        return null
    }

    fun readObject(obj: TurboSerializable): TurboSerializable? {
        // A prefix of -1, or no bytes left, gives null; 0 gives the object with nothing read into
        // it.
        val size = readInt(-1)
        when {
            size > 0 -> {
                if (size > dis.available()) {
                    dis.skipBytes(dis.available())
                    return null
                } else {
                    // The child window starts at the absolute position of the next unread byte:
                    // with offset 0 and length 100, after 10 bytes available() is 90, so it starts
                    // at 10.
                    obj.readObject(TurboReader(buffer, offset + length - dis.available(), size))
                    // Moves past the child's bytes no matter how many the child itself read.
                    dis.skipBytes(size)
                    return obj
                }
            }
            size < 0 -> return null
            else -> return obj
        }
    }

    fun readString(dfltValue: String?): String? {
        // A prefix of -1 gives the default, 0 an empty string, and a length past the window
        // discards the rest and gives the default.
        val size = readShort(-1)
        when {
            size > 0 -> {
                if (dis.available() >= size) {
                    val buf = ByteArray(size.toInt())
                    dis.read(buf)
                    return String(buf, Charsets.UTF_8)
                } else {
                    dis.skipBytes(dis.available())
                    return dfltValue
                }
            }
            size < 0 -> return dfltValue
            else -> return ""
        }
    }

    /**
     * Each scalar read returns dfltValue when it fails, e.g. at the end of the window.
     */
    fun readBool(dfltValue: Boolean) = try { dis.readBoolean() } catch (ex: Exception) { dfltValue }

    fun readByte(dfltValue: Int) = try { dis.readByte() } catch (ex: Exception) { dfltValue.toByte() }

    fun readShort(dfltValue: Int) = try { dis.readShort() } catch (ex: Exception) { dfltValue.toShort() }

    fun readInt(dfltValue: Int) = try { dis.readInt() } catch (ex: Exception) { dfltValue }

    fun readLong(dfltValue: Long) = try { dis.readLong() } catch (ex: Exception) { dfltValue }

    fun readRawBytes(bytes: ByteArray) = try { dis.read(bytes) } catch (ex: Exception) { 0 }

    fun readBytes(dfltValue: ByteArray?): ByteArray? {
        try {
            val size = readInt(-1)
            when {
                size > dis.available() -> {
                    dis.skipBytes(dis.available()); return dfltValue
                }
                size >= 0 -> { val result = ByteArray(size); dis.read(result); return result }
                else -> return dfltValue
            }
        } catch (ex: Exception) { return dfltValue }
    }

    /**
     * Whole seconds since the epoch, with -1 meaning null; multiplying by 1000L in Long avoids Int
     * overflow, e.g. 1000000000 becomes 1000000000000 ms.
     */
    fun readDate() = when (val time = readInt(-1)) { -1 -> null; else -> Date(time * 1000L) }

    inline fun <reified T: TurboSerializable> readList(): List<T> {
        val list = ArrayList<T>()
        // A missing count reads as 0 and gives an empty list; elements that read as null are left
        // out.
        val size = readInt(0)
        // reified lets T's class be instantiated here; T needs a no-argument constructor.
        repeat(size) { val obj = T::class.java.newInstance(); if (readObject(obj) != null) list.add(obj) }
        return list
    }
}
