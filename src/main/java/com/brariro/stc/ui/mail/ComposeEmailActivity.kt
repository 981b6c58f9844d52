/*
 * Builds and sends an email from a compose screen. Intent extras can preload one recipient. When a
 * prior message is given, the subject gets a RE: or FW: prefix, and the view models' LiveData
 * fills in the original sender for a reply or the attachment copies for a forward. The recipients
 * map and attachments list hold the screen's state, and changes to them or to the subject are
 * followed by updateView. updateView redraws the To line and attachment rows and decides whether
 * Send is enabled. Send escapes the body, queues one MsgEmailSendReq on TurboConnection and closes
 * the screen.
 */
package com.brariro.stc.ui.mail

import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import com.brariro.stc.R
import com.brariro.stc.db.ContactViewModel
import com.brariro.stc.db.EmailAttachmentViewModel
import com.brariro.stc.db.EmailViewModel
import com.brariro.stc.io.MsgEmailAttachment
import com.brariro.stc.io.MsgEmailSendReq
import com.brariro.stc.io.TurboConnection

/**
 * Writes a new email, a reply ("messageId" with "isReply") or a forward ("messageId" alone), or an
 * email to one contact ("userid" and "name"). Send puts MsgEmailSendReq on the connection's queue.
 */
class ComposeEmailActivity : AppCompatActivity() {
    /**
     * Keyed by user id, so adding the same contact twice keeps a single entry. The map keeps
     * insertion order, so the To line shows recipients in the order they were first added.
     */
    private val recipients = LinkedHashMap<Int, String>()
    /**
     * Copies of the forwarded message's attachments. The user can only remove entries, and the
     * send request carries whatever is left.
     */
    private val attachments = ArrayList<MsgEmailAttachment>()
    /**
     * Id of the message being replied to or forwarded, or 0 for a new email. It also acts as a
     * guard, so the email observer fills the subject and sender only on its first non-null
     * emission.
     */
    private var prevMessageId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose_email)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Compose Email"

        // A missing extra reads as 0, so only a positive id adds a recipient. A missing name
        // becomes an empty string.
        val userid = intent.getIntExtra("userid", 0)
        if (userid > 0) {
            recipients[userid] = intent.getStringExtra("name") ?: ""
        }

        val messageId = intent.getIntExtra("messageId", 0)
        if (messageId > 0) {
            val isReply = intent.getBooleanExtra("isReply", false)
            // The LiveData can emit again after every database change. The prevMessageId check
            // keeps a later emission from overwriting a subject the user has already edited. If
            // the email is null, prevMessageId stays 0 and the subject stays empty.
            ViewModelProviders.of(this).get(EmailViewModel::class.java).getLiveDataEmail(messageId)
                .observe(this) { email ->
                    if (email != null && prevMessageId == 0) {
                        prevMessageId = email.messageId
                        // For an original subject "Lab results", a reply gets "RE: Lab results"
                        // and a forward gets "FW: Lab results".
                        findViewById<EditText>(R.id.subjectEditText)
                            .setText((if (isReply) "RE: " else "FW: ") + email.subject)
                        // Only a reply adds the original sender to the To list. A forward starts
                        // with no recipient unless a userid extra supplied one.
                        if (isReply) {
                            recipients[email.senderId] = email.displayName
                            updateView()
                        }
                    }
                }
            // Only a forward copies attachments. Each emission clears the list and rebuilds it
            // from the stored rows.
            if (!isReply) {
                ViewModelProviders.of(this).get(EmailAttachmentViewModel::class.java)
                    .getLiveDataEmailAttachment(messageId).observe(this) {
                        attachments.clear()
                        for (attachment in it) {
                            // Copies each row into the wire type, so the list can go straight into
                            // MsgEmailSendReq.
                            val item = MsgEmailAttachment()
                            item.fileName = attachment.fileName
                            item.fileSize = attachment.fileSize
                            item.location = attachment.location
                            attachments.add(item)
                        }
                        updateView()
                    }
            }
        }

        findViewById<Button>(R.id.addRecipientButton).setOnClickListener { pickRecipient() }
        // Only afterTextChanged acts; it re-checks the Send button after every subject edit.
        findViewById<EditText>(R.id.subjectEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateView()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        findViewById<Button>(R.id.sendButton).setOnClickListener {
            val body = findViewById<EditText>(R.id.bodyEditText).text.toString()
            // Escaping runs before the newline replacement, so the inserted <br> tags are not
            // escaped themselves. For example, "Seen <b>all</b>" then a newline then "ok" becomes
            // "Seen &lt;b&gt;all&lt;/b&gt;<br>ok".
            TurboConnection.sendMsg(
                MsgEmailSendReq(
                    findViewById<EditText>(R.id.subjectEditText).text.toString(),
                    Html.escapeHtml(body).replace("\n", "<br>"),
                    "Ack:N;Reply:Me;",
                    recipients,
                    prevMessageId,
                    attachments
                )
            )
            // Closes as soon as the request is queued; the result of sendMsg is not checked here.
            finish()
        }
        // Sets the To line and Send state before any LiveData arrives, so a recipient from the
        // userid extra is shown at once.
        updateView()
    }

    /**
     * Lists the primary contacts in the same dialog view as the attachments; a tap adds one.
     */
    private fun pickRecipient() {
        // Each row reuses attachment_row_view with its remove button hidden, and the whole row is
        // the tap target.
        val dialogView = layoutInflater.inflate(R.layout.dialog_list_view, null)
        val dialog = AlertDialog.Builder(this)
            .setTitle("To")
            .setView(dialogView)
            .setNegativeButton("Close", null)
            .create()
        // This LiveData is observed with the activity as owner. Without the dismiss listener
        // below, every opening of the dialog would add another observer that outlives it.
        val primaryContacts = ViewModelProviders.of(this).get(ContactViewModel::class.java).getPrimaryContacts()
        primaryContacts
            .observe(this) { contacts ->
                val itemList = dialogView.findViewById<LinearLayout>(R.id.itemList)
                // Clears the list before refilling it, because the contacts can emit again while
                // the dialog is open.
                itemList.removeAllViews()
                for (contact in contacts) {
                    val rowView = layoutInflater.inflate(R.layout.attachment_row_view, null)
                    rowView.findViewById<TextView>(R.id.textView).text = contact.name
                    rowView.findViewById<View>(R.id.removeButton).visibility = View.GONE
                    rowView.setOnClickListener {
                        // Reassigning an existing user id only replaces the name, so picking
                        // someone already in the To list does not duplicate them.
                        recipients[contact.userid] = contact.name
                        updateView()
                        dialog.dismiss()
                    }
                    itemList.addView(rowView)
                }
            }
        dialog.setOnDismissListener { primaryContacts.removeObservers(this) }
        dialog.show()
    }

    /**
     * Rebuilds the recipient text and every attachment row from scratch on each call, then
     * recomputes whether Send is enabled.
     */
    private fun updateView() {
        findViewById<TextView>(R.id.recipientsView).text = recipients.values.joinToString(", ")
        val attachmentList = findViewById<LinearLayout>(R.id.attachmentList)
        attachmentList.removeAllViews()
        for (attachment in attachments) {
            val rowView = layoutInflater.inflate(R.layout.attachment_row_view, null)
            rowView.findViewById<TextView>(R.id.textView).text = attachment.fileName
            // Removes the captured attachment object and redraws, so the rows match the list
            // again.
            rowView.findViewById<Button>(R.id.removeButton).setOnClickListener {
                attachments.remove(attachment)
                updateView()
            }
            attachmentList.addView(rowView)
        }
        // Send needs at least one recipient and a non-empty subject. A subject of only spaces
        // still counts as non-empty.
        findViewById<Button>(R.id.sendButton).isEnabled =
            recipients.isNotEmpty() && findViewById<EditText>(R.id.subjectEditText).text.isNotEmpty()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the Back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
