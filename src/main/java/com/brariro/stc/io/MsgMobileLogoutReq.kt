/*
 * Writes a logout request whose only payload is this device's UUID, taken from MyApplication.
 */
package com.brariro.stc.io

import com.brariro.stc.MyApplication

class MsgMobileLogoutReq : TurboSerializable {

    override fun writeObject(writer: TurboWriter) {
        writer.writeString(MyApplication.myDeviceUuid)
    }

    override fun readObject(reader: TurboReader) {
        TODO("not implemented")
    }

}
