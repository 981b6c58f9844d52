/*
 * Writes a connect request for a known user: server, user id, device UUID, cookie, Firebase token,
 * Android model, OS release and maker, a fixed client string, the two last-check times and the
 * permissions.
 */
package com.brariro.stc.io

import android.os.Build
import com.brariro.stc.MyApplication

class MsgMobileConnectReq(val server:String, val userid:Int, val cookie:String?, val lastEmailCheckTime:Int, val lastContactCheckTime:Int, val permissions: String?): TurboSerializable {

    /**
     * The fields carry no tags, so changing this order changes the layout the receiving end must
     * parse.
     */
    override fun writeObject(writer: TurboWriter) {
        writer.writeString(server)
        writer.writeInt(userid)
        writer.writeString(MyApplication.myDeviceUuid)
        writer.writeString(cookie)
        writer.writeString(MyApplication.myFirebaseToken)
        writer.writeString(Build.MODEL)
        writer.writeString(Build.VERSION.RELEASE)
        writer.writeString(Build.MANUFACTURER)
        writer.writeString("and:24.09.12")
        writer.writeInt(lastEmailCheckTime)
        writer.writeInt(lastContactCheckTime)
        writer.writeString(permissions)
    }

    override fun readObject(reader: TurboReader) {
        TODO("not used")
    }
}
