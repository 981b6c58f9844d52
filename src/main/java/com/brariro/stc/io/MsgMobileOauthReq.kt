/*
 * Writes an OAuth sign-in request: the server, code, key and msg strings, then the device UUID,
 * Firebase token, Android model, OS release, maker and a fixed client string.
 */
package com.brariro.stc.io

import android.os.Build
import com.brariro.stc.MyApplication

class MsgMobileOauthReq(private var server:String, private var code:String, private var key:String, private val msg:String): TurboSerializable {
    /**
     * As in the password login request, the device fields follow the credentials in the same
     * order.
     */
    override fun writeObject(writer: TurboWriter) {
        writer.writeString(server)
        writer.writeString(code)
        writer.writeString(key)
        writer.writeString(msg)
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
