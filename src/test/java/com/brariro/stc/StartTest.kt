package com.brariro.stc

import android.app.NotificationManager
import android.content.Intent
import com.brariro.stc.phone.Phone
import com.brariro.stc.phone.PhoneRunner
import com.brariro.stc.ui.settings.AddAccountActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(PhoneRunner::class)
class StartTest {
    @Test
    fun startWithoutAccountOpensAddAccount() {
        val launch = Phone.app.packageManager.getLaunchIntentForPackage("com.brariro.stc")!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        Phone.waitFor { MyApplication.myFirebaseToken != null }
        val preferences = MyApplication.getAccountPreferences()
        assertEquals(MyApplication.myInstanceId, preferences.getString("instanceId", null))
        assertEquals(MyApplication.myDeviceUuid, preferences.getString("deviceUuid", null))
        assertNotNull(Phone.app.getSystemService(NotificationManager::class.java).getNotificationChannel("email"))
        Phone.networkUp()
        assertNotNull(MyApplication.myNetwork)
        Phone.waitFor { shadowOf(main.get()).peekNextStartedActivity() != null }
        val next: Intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(AddAccountActivity::class.java.name, next.component!!.className)
    }
}
