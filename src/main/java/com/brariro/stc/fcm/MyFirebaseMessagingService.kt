/*
 * Receives push messages and, for those whose stc.category is "email" and that are addressed to
 * the signed-in user or to no user, passes the data map to STCDatabase and then posts a
 * notification that opens ViewEmailActivity for that message. onNewToken only prints the token.
 * The message id serves as both the PendingIntent request code and the notification id, so each
 * email gets its own tap target and a repeat of the same id replaces its earlier notification.
 */
package com.brariro.stc.fcm

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.brariro.stc.MyApplication
import com.brariro.stc.R
import com.brariro.stc.db.STCDatabase
import com.brariro.stc.ui.mail.ViewEmailActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        print(token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        super.onMessageReceived(msg)
        val data = msg.data
        val category = data["stc.category"]
        val userId = data["stc.userId"]?.toInt() ?: 0
        if(category == "email") {
            // A missing stc.userId reads as 0 and is shown whoever is signed in. Otherwise it must
            // equal the signed-in account's userid. With no account signed in, the right side
            // becomes 0, so only the 0 case passes; elvis binds tighter than ==.
            if(userId == 0 || userId == MyApplication.myAccount?.userid ?: 0) {
                STCDatabase.processEmailRemoteMessage(data)
                val msgId = data["stc.messageId"]?.toInt() ?: 0
                val subject = data["stc.subject"] ?: ""
                val name = data["stc.name"] ?: ""
                val intent = Intent(this, ViewEmailActivity::class.java)
                // The activity is started from a service rather than an activity, so a new task is
                // required, and CLEAR_TASK replaces whatever task it already had.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra("messageId", msgId)
                val pendingIntent = PendingIntent.getActivity(this, msgId, intent, PendingIntent.FLAG_IMMUTABLE)
                val builder = NotificationCompat.Builder(this, "email")
                    .setSmallIcon(R.drawable.ic_stc_icon)
                    .setContentTitle(name)
                    .setContentText(subject)
                    .setLargeIcon(ResourcesCompat.getDrawable(this.resources, R.drawable.ic_stc_icon, null)?.toBitmap())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                val manager = NotificationManagerCompat.from(this)
                manager.notify(msgId, builder.build())
            }
        }
    }
}
