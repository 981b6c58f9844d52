/*
 * Start-up tests without a signed-in account, plus the path taken when installing the security
 * provider fails. The first test launches MainActivity as the launcher does. It waits for the app
 * to take the Firebase token, then checks the saved instance id and device uuid and the "email"
 * notification channel. After the network comes up it checks that AddAccountActivity is requested,
 * and that the inbox and contacts show their empty texts. The second test, for both activities,
 * reports a failed provider install and walks the dialogs to the point where the activity
 * finishes.
 */
package com.brariro.stc

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.security.ProviderInstaller
import com.brariro.stc.phone.Phone
import com.brariro.stc.phone.PhoneRunner
import com.brariro.stc.ui.settings.AddAccountActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(PhoneRunner::class)
class StartTest {
    @Test
    fun startWithoutAccountOpensAddAccount() {
        val launch = Phone.app.packageManager.getLaunchIntentForPackage("com.brariro.stc")!!
        // No StcServer is started and no sign-in is done here, so the app starts with no account.
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        Phone.waitFor { MyApplication.myFirebaseToken != null }
        val preferences = MyApplication.getAccountPreferences()
        assertEquals(MyApplication.myInstanceId, preferences.getString("instanceId", null))
        assertEquals(MyApplication.myDeviceUuid, preferences.getString("deviceUuid", null))
        assertNotNull(Phone.app.getSystemService(NotificationManager::class.java).getNotificationChannel("email"))
        // networkUp calls onAvailable on every registered network callback, so myNetwork is
        // expected to be set as soon as it returns.
        Phone.networkUp()
        assertNotNull(MyApplication.myNetwork)
        // The peek leaves the intent queued for nextStartedActivity on the next line.
        Phone.waitFor { shadowOf(main.get()).peekNextStartedActivity() != null }
        val next: Intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(AddAccountActivity::class.java.name, next.component!!.className)
        val empty = main.get().findViewById<TextView>(R.id.emptyText)
        assertTrue(empty.text.startsWith("No Inbox Messages"))
        Steps.navigate(main.get(), R.id.contactsMenu)
        Phone.waitFor { main.get().findViewById<TextView>(R.id.emptyText).text == "No Contacts" }
    }

    @Test
    fun failedSecurityProviderOffersTheDialogsThenUpdateOrClose() {
        for (type in listOf(MainActivity::class.java, AddAccountActivity::class.java)) {
            val activity = Robolectric.buildActivity(type).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).clearNextStartedActivities()
            (activity as ProviderInstaller.ProviderInstallListener).onProviderInstallFailed(2, null)
            val play = ShadowAlertDialog.getLatestAlertDialog()
            play.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, shadowOf(activity).nextStartedActivityForResult.requestCode)
            // Cancelling runs the cancel listener that the activity gave the dialog, which is
            // expected to open the closing dialog.
            play.cancel()
            shadowOf(Looper.getMainLooper()).idle()
            // The closing dialog is an androidx AlertDialog, which ShadowAlertDialog does not
            // return, so it is taken as the latest Dialog of any kind.
            val closing = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Closing STC", closing.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            closing.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.isFinishing)
        }
    }
}
