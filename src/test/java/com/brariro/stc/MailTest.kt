/*
 * UI tests for reading, acknowledging, deleting, replying to and forwarding mail, and for the
 * contacts screen, run against the mail and contacts present after Steps.main. Helpers open an
 * inbox row by subject into ViewEmailActivity, answer the newest AlertDialog, and wait for the
 * toolbar menu to be ready before using it. ComposeEmailActivity is then driven from the reply and
 * forward menu items, and results are checked in the Sent list and the email DAO.
 */
package com.brariro.stc

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.brariro.stc.db.ContactEntity
import com.brariro.stc.phone.Phone
import com.brariro.stc.phone.PhoneRunner
import com.brariro.stc.ui.contacts.ContactDetails
import com.brariro.stc.ui.mail.ComposeEmailActivity
import com.brariro.stc.ui.mail.ViewEmailActivity
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.widget.Toolbar
import android.view.Menu
import android.widget.EditText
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
        // Finds the inbox row by its subject text instead of by position, and returns the
        // ViewEmailActivity that the click started.
        Steps.rows(main, 1).first { Steps.text(it, R.id.subject) == subject }.performClick()
        return Steps.started(main, ViewEmailActivity::class.java)
    }

    /** Answers the newest dialog, whose title it returns. */
    private fun answer(button: Int): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Reads the title before clicking, because pressing the button can dismiss the dialog.
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
        dialog.getButton(button).performClick()
        return title
    }

    private fun menu(view: ViewEmailActivity): Menu {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // Waits until the delete item is visible, so later visibility checks on the menu see its
        // settled state.
        Phone.waitFor { toolbar.menu.findItem(R.id.deleteMenu)?.isVisible == true }
        return toolbar.menu
    }

    @Test
    fun contactsListPrimaryContactsAndOpenTheirDetails() {
        val main = Steps.main()
        Steps.navigate(main, R.id.contactsMenu)
        val rows = Steps.rows(main, 1, R.id.contactsMenu)
        // Only one primary contact is listed.
        assertEquals(listOf("Bob Baker"), rows.map { Steps.text(it, R.id.name) })
        rows[0].performClick()
        val details = Steps.started(main, ContactDetails::class.java)
        Phone.waitFor { details.title == "Bob Baker" }
        assertEquals("Physician", Steps.text(details.window.decorView, R.id.titleView))
        assertEquals("Oncology", Steps.text(details.window.decorView, R.id.programView))
        assertEquals("Clinic B", Steps.text(details.window.decorView, R.id.locationView))
        assertTrue(details.findViewById<Button>(R.id.emailButton).isEnabled)
        // Email from contact details opens compose with that contact already in the To line.
        details.findViewById<Button>(R.id.emailButton).performClick()
        val compose = Steps.started(details, ComposeEmailActivity::class.java)
        assertEquals("Bob Baker", Steps.text(compose.window.decorView, R.id.recipientsView))
        // Contact 500 has type 0 and contact 999 does not exist; neither may show an enabled,
        // visible Email button.
        Steps.query { MyApplication.contactDao.createContact(ContactEntity(500, 0, "Sender", "", "", "", 0, 0)) }
        for ((id, title) in listOf(500 to "Sender", 999 to "Contact Deleted")) {
            val other = Robolectric.buildActivity(ContactDetails::class.java, Intent().putExtra("userid", id)).setup().get()
            Phone.waitFor { other.title == title }
            val button = other.findViewById<Button>(R.id.emailButton)
            assertFalse(button.isEnabled && button.visibility == View.VISIBLE)
        }
        // Details opened for a missing contact must refresh once the contact is created, so the
        // screen has to keep observing it.
        val late = Robolectric.buildActivity(ContactDetails::class.java, Intent().putExtra("userid", 600)).setup().get()
        Phone.waitFor { late.title == "Contact Deleted" }
        Steps.query { MyApplication.contactDao.createContact(ContactEntity(600, 1, "Late", "", "", "", 0, 0)) }
        Phone.waitFor { late.title == "Late" }
        assertEquals(View.VISIBLE, late.findViewById<Button>(R.id.emailButton).visibility)
    }

    @Test
    fun unknownMailShowsDeletedOrTestMessage() {
        // An unknown id shows "Message Deleted" and no id at all shows "Test Message". In both
        // cases the header stays invisible.
        for ((extras, title) in listOf(Intent().putExtra("messageId", 999) to "Message Deleted", Intent() to "Test Message")) {
            val view = Robolectric.buildActivity(ViewEmailActivity::class.java, extras).setup().get()
            Phone.waitFor { view.title == title }
            assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.emailHeaderView).visibility)
        }
    }

    @Test
    fun inboxAndSentShowTheirMailWithMarkers() {
        val main = Steps.main()
        // Checks the inbox order, then the first row's markers: priority, ack and attachment icons
        // and a bold sender name.
        val inbox = Steps.rows(main, 3)
        assertEquals(listOf("Lab results", "Holiday hours", "Old notice"), inbox.map { Steps.text(it, R.id.subject) })
        val lab = inbox[0]
        assertEquals(View.VISIBLE, lab.findViewById<View>(R.id.emailPriority).visibility)
        assertEquals(View.VISIBLE, lab.findViewById<View>(R.id.emailAck).visibility)
        assertEquals(View.VISIBLE, lab.findViewById<View>(R.id.emailAttachments).visibility)
        assertEquals(Typeface.BOLD, lab.findViewById<TextView>(R.id.name).typeface.style)
        assertEquals(View.GONE, inbox[1].findViewById<View>(R.id.emailAck).visibility)
        assertEquals("\uE20A", Steps.text(inbox[1], R.id.emailType))
        // Clicking the date stores the previously shown text in the view's tag.
        val date = lab.findViewById<TextView>(R.id.date)
        val shown = date.text.toString()
        date.performClick()
        assertEquals(shown, date.tag)
        // Keeps the first inbox RecyclerView before navigating away, for the count check at the
        // end.
        val oldList = lab.parent as RecyclerView
        Steps.navigate(main, R.id.sentMenu)
        assertEquals(listOf("Shift swap"), Steps.rows(main, 1, R.id.sentMenu).map { Steps.text(it, R.id.subject) })
        // back to the inbox: its new view alone follows the mail
        main.onBackPressedDispatcher.onBackPressed()
        val list = Steps.rows(main, 3)[0].parent as RecyclerView
        // Deleting mail 5002 shrinks the new list to two rows, while the discarded adapter must
        // still hold three.
        Steps.query { MyApplication.emailDao.deleteEmail(5002) }
        Phone.waitFor { list.adapter!!.itemCount == 2 }
        // The pause gives any late update to the old list time to land before its count is
        // checked.
        Thread.sleep(300)
        Phone.waitFor { true }
        assertEquals(3, oldList.adapter!!.itemCount)
    }

    @Test
    fun readingFetchesTheBodyAndListsAttachments() {
        val view = open(Steps.main(), "Lab results")
        val body = view.findViewById<WebView>(R.id.bodyWebView)
        Phone.waitFor { body.visibility == View.VISIBLE }
        // The fetched body is loaded into the WebView with a base URL.
        assertTrue(shadowOf(body).lastLoadDataWithBaseURL.data.contains("Please review"))
        assertEquals("Lab results", Steps.text(view.window.decorView, R.id.subject))
        val viewAttachments = view.findViewById<TextView>(R.id.viewAttachments)
        // The link text carries the attachment count.
        assertEquals("View Attachments (2)", viewAttachments.text)
        viewAttachments.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val items = dialog.findViewById<LinearLayout>(R.id.itemList)
        Phone.waitFor { items.childCount == 2 }
        assertEquals("results.pdf", Steps.text(items.getChildAt(0), R.id.textView))
        // Tapping an attachment opens its server file URL with ACTION_VIEW.
        items.getChildAt(0).performClick()
        val browser = shadowOf(view).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://acme.messaging.example/files/5001/results.pdf", browser.dataString)
        // the server marked it read
        Phone.waitFor { Steps.query { MyApplication.emailDao.getEmail(5001) }!!.options.contains("Read:") }
    }

    @Test
    fun acknowledgeSendsTheAckAndHidesTheButton() {
        val view = open(Steps.main(), "Lab results")
        val ack = view.findViewById<Button>(R.id.ackButton)
        // The ack button appears only once the mail has loaded. Confirming the dialog stores
        // Acked: in the options and hides the button.
        Phone.waitFor { ack.visibility == View.VISIBLE }
        ack.performClick()
        assertEquals("Do you want to Acknowledge this Email?", answer(DialogInterface.BUTTON_POSITIVE))
        Phone.waitFor { ack.visibility == View.GONE }
        assertTrue(Steps.query { MyApplication.emailDao.getEmail(5001) }!!.options.contains("Acked:"))
    }

    @Test
    fun deleteAcknowledgesRemovesTheMailAndCloses() {
        val view = open(Steps.main(), "Lab results")
        // Delete asks for confirmation, then closes the screen and removes the mail locally.
        menu(view).performIdentifierAction(R.id.deleteMenu, 0)
        assertEquals("Do you want to Acknowledge and Delete this Email?", answer(DialogInterface.BUTTON_POSITIVE))
        Phone.waitFor { view.isFinishing }
        Phone.waitFor { Steps.query { MyApplication.emailDao.getEmail(5001) } == null }
    }

    @Test
    fun replyGoesToTheSenderAndLandsInSent() {
        val main = Steps.main()
        val mass = open(main, "Holiday hours")
        // The reply item is hidden for "Holiday hours", while the other mail offers forward.
        assertFalse(menu(mass).findItem(R.id.replyMenu).isVisible)
        val view = open(main, "Lab results")
        assertTrue(menu(view).findItem(R.id.forwardMenu).isVisible)
        menu(view).performIdentifierAction(R.id.replyMenu, 0)
        val compose = Steps.started(view, ComposeEmailActivity::class.java)
        val subject = compose.findViewById<EditText>(R.id.subjectEditText)
        Phone.waitFor { subject.text.toString() == "RE: Lab results" }
        assertEquals("Bob Baker", Steps.text(compose.window.decorView, R.id.recipientsView))
        // The markup typed here is escaped by ComposeEmailActivity before sending.
        compose.findViewById<EditText>(R.id.bodyEditText).setText("Seen <b>all</b>")
        compose.findViewById<Button>(R.id.sendButton).performClick()
        assertTrue(compose.isFinishing)
        Steps.navigate(main, R.id.sentMenu)
        // The reply is listed first in Sent, ahead of the older mail.
        assertEquals(listOf("RE: Lab results", "Shift swap"), Steps.rows(main, 2, R.id.sentMenu).map { Steps.text(it, R.id.subject) })
    }

    @Test
    fun forwardCarriesTheAttachmentsThatStay() {
        val main = Steps.main()
        val view = open(main, "Lab results")
        // Waits for the body so that the mail is fully loaded before forwarding.
        Phone.waitFor { view.findViewById<View>(R.id.bodyWebView).visibility == View.VISIBLE }
        menu(view).performIdentifierAction(R.id.forwardMenu, 0)
        val compose = Steps.started(view, ComposeEmailActivity::class.java)
        val attachments = compose.findViewById<LinearLayout>(R.id.attachmentList)
        // Forwarded attachments arrive asynchronously. Removing the first leaves scan.png as the
        // only row.
        Phone.waitFor { attachments.childCount == 2 }
        attachments.getChildAt(0).findViewById<View>(R.id.removeButton).performClick()
        assertEquals("scan.png", Steps.text(attachments.getChildAt(0), R.id.textView))
        val send = compose.findViewById<Button>(R.id.sendButton)
        // Send stays off until a recipient is chosen, because a forward starts with none.
        assertFalse(send.isEnabled)
        compose.findViewById<View>(R.id.addRecipientButton).performClick()
        val items = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.itemList)
        Phone.waitFor { items.childCount == 1 }
        // Choosing the only listed contact closes the dialog and enables Send.
        items.getChildAt(0).performClick()
        assertTrue(send.isEnabled)
        send.performClick()
        Steps.navigate(main, R.id.sentMenu)
        assertEquals("FW: Lab results", Steps.text(Steps.rows(main, 2, R.id.sentMenu)[0], R.id.subject))
        // The sent copy, read back as 5005, keeps only the one attachment left after the removal.
        assertEquals(1, Steps.query { MyApplication.emailDao.getEmail(5005) }!!.attachmentCount)
    }
}
