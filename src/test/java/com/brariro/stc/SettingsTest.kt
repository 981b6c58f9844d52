/*
 * Two Robolectric tests of a signed-in user's main window and its Account Settings screen. Each
 * test signs in through Steps.main, which waits for the account's connection and then opens
 * MainActivity from the launcher. The first test checks the drawer's items and header, the
 * notification permission request, the compose button, and that an error message saved on the
 * account appears as a snackbar. The second test opens Account Settings, follows the notification
 * settings button and confirms sign-out. It then checks that stored mail and contacts are gone and
 * that AddAccountActivity is requested.
 */
package com.brariro.stc

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.brariro.stc.phone.Phone
import com.brariro.stc.phone.PhoneRunner
import com.brariro.stc.ui.mail.ComposeEmailActivity
import com.brariro.stc.ui.settings.AddAccountActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * PhoneRunner clears the app's connection, database and settings after each test, so each test
 * signs in again from the start.
 */
@RunWith(PhoneRunner::class)
class SettingsTest {
    @Test
    fun mainWindowShowsTheDrawerHeaderComposeAndErrors() {
        val main = Steps.main()
        val nav = main.findViewById<NavigationView>(R.id.navView)
        assertEquals(listOf("Contacts", "Inbox", "Sent", "Account Settings"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title })
        val header = nav.getHeaderView(0)
        // "alice" is the default login of Steps.main and Steps.signIn.
        assertEquals(listOf("alice", "acme.messaging.example", "App Version: 20.3.1"),
            listOf(R.id.user, R.id.server, R.id.version).map { Steps.text(header, it) })
        // Robolectric keeps the last permission request, so this shows that starting the main
        // window asked for POST_NOTIFICATIONS.
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        val fab = main.findViewById<FloatingActionButton>(R.id.fab)
        // isOrWillBeShown is already true while the show animation runs, so the click is not made
        // on a hidden button.
        Phone.waitFor { fab.isOrWillBeShown }
        fab.performClick()
        // Steps.started takes the pending intent, asserts that it targets ComposeEmailActivity and
        // builds that activity.
        Steps.started(main, ComposeEmailActivity::class.java)
        // The error message is written to the database from a worker; the main window only learns
        // of it through the looper turns that Phone.waitFor runs next.
        Steps.query { MyApplication.accountDao.updateErrorMsg("Connection Closed") }
        // The snackbar view is absent until the message arrives, so a missing view must count as
        // not yet shown.
        Phone.waitFor { main.window.decorView.rootView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == "Connection Closed" }
    }

    @Test
    fun accountSettingsShowTheAccountAndSignOutDeletesAll() {
        val main = Steps.main()
        Steps.navigate(main, R.id.accountSettingsMenu)
        Phone.waitFor { main.findViewById<View>(R.id.userView)?.isShown == true }
        assertEquals("alice", Steps.text(main.window.decorView, R.id.userView))
        assertEquals("acme.messaging.example", Steps.text(main.window.decorView, R.id.serverView))
        // The test grants no notification permission, and here the screen is expected to show its
        // notifications-disabled panel.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.notificationsDisabledPanel).visibility)
        main.findViewById<View>(R.id.notificationSettingsButton).performClick()
        // nextStartedActivity takes the intent off Robolectric's queue, so a later peek sees only
        // what sign-out starts.
        val settings = shadowOf(main).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        assertEquals("com.brariro.stc", settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
        main.findViewById<View>(R.id.signOutButton).performClick()
        // The newest framework AlertDialog is the sign-out confirmation; its positive button
        // confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Phone.waitFor { main.findViewById<View>(R.id.addAccountButton).visibility == View.VISIBLE }
        assertEquals(View.GONE, main.findViewById<View>(R.id.accountDetailsView).visibility)
        // Both reads run in one worker call, and the assertion holds only if that mail and all
        // contacts are gone.
        assertTrue(Steps.query { MyApplication.emailDao.getEmail(5001) == null && MyApplication.contactDao.getAllContacts().isEmpty() })
        // peekNextStartedActivity leaves the intent queued; AddAccountActivity is started only
        // after sign-out's work runs on the looper.
        Phone.waitFor { shadowOf(main).peekNextStartedActivity()?.component?.className == AddAccountActivity::class.java.name }
    }
}
