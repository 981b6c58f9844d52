package com.brariro.stc.io

interface TurboSerializable {
    fun readObject(reader: com.brariro.stc.io.TurboReader)
    fun writeObject(writer: com.brariro.stc.io.TurboWriter)
}
