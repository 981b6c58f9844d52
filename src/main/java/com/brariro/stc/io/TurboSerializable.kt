/*
 * Contract for message objects, each reading and writing its own fields.
 */
package com.brariro.stc.io

interface TurboSerializable {
    fun readObject(reader: TurboReader)
    fun writeObject(writer: TurboWriter)
}
