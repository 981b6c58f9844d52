/*
 * Writes a password login request: the server, user name and password, then the device UUID,
 * Firebase token, Android model, OS release, maker and a fixed client string.
 */
package com.brariro.stc.io

import android.os.Build
import com.brariro.stc.MyApplication

class MsgMobileLoginReq(private var server:String, private var user:String, private var password:String): TurboSerializable {
    override fun writeObject(writer: TurboWriter) {
        writer.writeString(server)
        writer.writeString(user)
        writer.writeString(password)
        writer.writeString(MyApplication.myDeviceUuid)
        writer.writeString(MyApplication.myFirebaseToken)
        writer.writeString(Build.MODEL)
        writer.writeString(Build.VERSION.RELEASE)
        writer.writeString(Build.MANUFACTURER)
        writer.writeString("android:24.09.12")
    }

    override fun readObject(reader: TurboReader) {
        TODO("not used")
    }
}
