package com.brariro.stc

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.brariro.stc.phone.Phone
import com.brariro.stc.phone.PhoneRunner
import com.brariro.stc.ui.contacts.ContactDetails
import com.brariro.stc.ui.mail.ComposeEmailActivity
import com.brariro.stc.ui.mail.ViewEmailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(PhoneRunner::class)
class MailTest {
    private fun open(main: MainActivity, subject: String): ViewEmailActivity {
        Steps.rows(main, 1).first { Steps.text(it, R.id.subject) == subject }.performClick()
        return Steps.started(main, ViewEmailActivity::class.java)
    }

    private fun dialogButton(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).map { dialog.getButton(it) }.first { it.text == text }.performClick()
    }

    @Test
    fun contactsListPrimaryContactsAndOpenTheirDetails() {
        val main = Steps.main()
        Steps.navigate(main, R.id.contactsMenu)
        val rows = Steps.rows(main, 1, R.id.contactsMenu)
        assertEquals(listOf("Bob Baker"), rows.map { Steps.text(it, R.id.name) })
        rows[0].performClick()
        val details = Steps.started(main, ContactDetails::class.java)
        Phone.waitFor { details.title == "Bob Baker" }
        assertEquals("Physician", Steps.text(details.window.decorView, R.id.titleView))
        assertEquals("Oncology", Steps.text(details.window.decorView, R.id.programView))
        assertEquals("Clinic B", Steps.text(details.window.decorView, R.id.locationView))
        assertTrue(details.findViewById<Button>(R.id.emailButton).isEnabled)
    }

    @Test
    fun inboxAndSentShowTheirMailWithMarkers() {
        val main = Steps.main()
        val inbox = Steps.rows(main, 3)
        assertEquals(listOf("Lab results", "Holiday hours", "Old notice"), inbox.map { Steps.text(it, R.id.subject) })
        val lab = inbox[0]
        assertEquals(View.VISIBLE, lab.findViewById<View>(R.id.emailPriority).visibility)
        assertEquals(View.VISIBLE, lab.findViewById<View>(R.id.emailAck).visibility)
        assertEquals(View.VISIBLE, lab.findViewById<View>(R.id.emailAttachments).visibility)
        assertEquals(Typeface.BOLD, lab.findViewById<TextView>(R.id.name).typeface.style)
        assertEquals(View.GONE, inbox[1].findViewById<View>(R.id.emailAck).visibility)
        assertEquals("\uE20A", Steps.text(inbox[1], R.id.emailType))
        val date = lab.findViewById<TextView>(R.id.date)
        val shown = date.text.toString()
        date.performClick()
        assertEquals(shown, date.tag)
        Steps.navigate(main, R.id.sentMenu)
        assertEquals(listOf("Shift swap"), Steps.rows(main, 1, R.id.sentMenu).map { Steps.text(it, R.id.subject) })
    }

    @Test
    fun readingFetchesTheBodyAndListsAttachments() {
        val view = open(Steps.main(), "Lab results")
        val body = view.findViewById<WebView>(R.id.bodyWebView)
        Phone.waitFor { body.visibility == View.VISIBLE }
        assertTrue(shadowOf(body).lastLoadDataWithBaseURL.data.contains("Please review"))
        assertEquals("Lab results", Steps.text(view.window.decorView, R.id.subject))
        val viewAttachments = view.findViewById<TextView>(R.id.viewAttachments)
        assertEquals("View Attachments (2)", viewAttachments.text)
        viewAttachments.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val items = dialog.findViewById<LinearLayout>(R.id.itemList)
        Phone.waitFor { items.childCount == 2 }
        assertEquals("results.pdf", Steps.text(items.getChildAt(0), R.id.textView))
        items.getChildAt(0).performClick()
        val browser = shadowOf(view).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://acme.messaging.example/files/5001/results.pdf", browser.dataString)
        // the server marked it read
        Phone.waitFor { Steps.query { MyApplication.emailDao.getEmail(5001) }!!.options.contains("Read:") }
    }
}
