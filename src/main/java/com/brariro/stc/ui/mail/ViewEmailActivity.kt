/*
 * Shows one email, chosen by the "messageId" intent extra, by observing it in the local database
 * through view models and rendering its header, body and attachments. When the stored email has no
 * body yet, the screen asks the server for it through TurboConnection and shows a progress bar; a
 * later emission of the same observed email then fills the web view. The latest email and account
 * are kept in fields that the menu handlers and setMenuVisibility read, so menu and ack-button
 * visibility is recomputed whenever either value arrives or the menu is created. Reply and forward
 * pass the message id to ComposeEmailActivity, while delete may acknowledge first, then asks the
 * server to delete, removes the local row and closes the screen.
 */
package com.brariro.stc.ui.mail

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import com.brariro.stc.R
import com.brariro.stc.db.AccountEntity
import com.brariro.stc.db.AccountViewModel
import com.brariro.stc.db.EmailAttachmentViewModel
import com.brariro.stc.db.EmailEntity
import com.brariro.stc.db.EmailViewModel
import com.brariro.stc.io.MsgEmailAckReq
import com.brariro.stc.io.MsgEmailDeleteReq
import com.brariro.stc.io.MsgEmailGetBodyReq
import com.brariro.stc.io.TurboConnection
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Read-only email screen whose whole display is driven by LiveData observers registered in
 * onCreate.
 */
class ViewEmailActivity : AppCompatActivity() {
    private lateinit var emailViewModel: EmailViewModel
    private lateinit var accountViewModel: AccountViewModel
    private lateinit var emailAttachmentViewModel: EmailAttachmentViewModel


    /**
     * Both use the device's default locale and short styles and only build the alternate text that
     * a tap on the date view swaps in.
     */
    private val shortDateFormatter: DateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT)
    private val shortTimeFormatter: DateFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT)

    /**
     * Latest observed values, null until the first emission; email becomes null again when its row
     * no longer exists.
     */
    private var email: EmailEntity? = null
    private var account: AccountEntity? = null

    /**
     * Null until onCreateOptionsMenu runs, which may happen before or after the observers fire, so
     * setMenuVisibility is called from both sides and uses safe calls.
     */
    private var replyMenuItem: MenuItem? = null
    private var forwardMenuItem: MenuItem? = null
    private var deleteMenuItem: MenuItem? = null

    /**
     * Each getter calls findViewById on every access instead of caching, so these are usable only
     * after setContentView in onCreate.
     */
    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)
    private val ackButton: Button get() = findViewById(R.id.ackButton)
    private val emailHeaderView: View get() = findViewById(R.id.emailHeaderView)
    private val bodyWebView: WebView get() = findViewById(R.id.bodyWebView)
    private val progressBarView: ProgressBar get() = findViewById(R.id.progressBarView)
    private val subject: TextView get() = findViewById(R.id.subject)
    private val emailPriority: TextView get() = findViewById(R.id.emailPriority)
    private val name: TextView get() = findViewById(R.id.name)
    private val emailType: TextView get() = findViewById(R.id.emailType)
    private val date: TextView get() = findViewById(R.id.date)
    private val emailAck: TextView get() = findViewById(R.id.emailAck)
    private val emailAttachments: TextView get() = findViewById(R.id.emailAttachments)
    private val viewAttachments: TextView get() = findViewById(R.id.viewAttachments)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_email)
        setSupportActionBar(toolbar)

        // The ack request is built from the email current at confirm time, and it carries id 0 if
        // no email has been observed.
        ackButton.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Do you want to Acknowledge this Email?")
                .setCancelable(true)
                .setNegativeButton("No", null)
                .setPositiveButton("Yes") { _, _ ->
                    TurboConnection.sendMsg(
                        MsgEmailAckReq(email?.messageId ?: 0)
                    )
                }.create().show()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The header stays hidden until a non-null email arrives, and the body stays hidden until
        // content is loaded into it.
        emailHeaderView.visibility = View.INVISIBLE
        emailHeaderView.setBackgroundColor(Color.parseColor("#9AD4E3FF"))
        bodyWebView.visibility = View.GONE
        title = null

        accountViewModel = ViewModelProviders.of(this).get(AccountViewModel::class.java)
        accountViewModel.account.observe(this) { account ->
            this.account = account
            setMenuVisibility()
        }

        emailViewModel = ViewModelProviders.of(this).get(EmailViewModel::class.java)

        // A missing extra gives 0, which the null-email branch below treats as a test message
        // instead of a deleted one.
        val messageId = intent.getIntExtra("messageId", 0)

        emailViewModel.getLiveDataEmail(messageId).observe(this) { email ->
            this.email = email
            setMenuVisibility()

            // A null email means no row exists for the id: with id 5 the title is "Message
            // Deleted", with id 0 it is "Test Message", and the body shows the deleted text in
            // both cases.
            if (email == null) {
                title = if (messageId > 0) "Message Deleted" else "Test Message"
                emailHeaderView.visibility = View.INVISIBLE
                progressBarView.visibility = View.GONE
                bodyWebView.loadData("Message has been deleted.", null, "UTF-8")
                bodyWebView.visibility = View.VISIBLE
            }
            else {
                emailHeaderView.visibility = View.VISIBLE
                subject.text = email.subject
                // Options is one string of tagged segments checked by substring: "Notify:H;" shows
                // the priority mark, and any "Read:" segment makes the name normal weight instead
                // of bold.
                emailPriority.visibility = if (email.options.contains("Notify:H;")) View.VISIBLE else View.GONE
                name.text = email.displayName
                name.setTypeface(null, if (email.options.contains("Read:")) Typeface.NORMAL else Typeface.BOLD)
                // The checks run in order: -1, then 0, then more than one user for any other
                // sender id, with the last glyph as the fallback.
                if (email.senderId == -1)
                    emailType.text = "\uf0a1" // STC
                else if (email.senderId == 0)
                    emailType.text = "\ue20a" // MASS
                else if (email.userCount > 1)
                    emailType.text = "\uf0c0" // GROUP
                else
                    emailType.text = "\uf007" // PERSON

                // sentTime holds seconds, so it is scaled to milliseconds; for example, 90 becomes
                // 90000.
                val sentDate = Date(email.sentTime * 1000L)
                this.date.text = DateUtils.getRelativeDateTimeString(
                    applicationContext,
                    email.sentTime * 1000L,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE
                )
                // The tag holds the alternate text: the short date, or only the short time when
                // the sent day formats the same as today's date.
                this.date.tag = shortDateFormatter.format(sentDate)
                if (this.date.tag == shortDateFormatter.format(Date())) {
                    this.date.tag = shortTimeFormatter.format(sentDate)
                }
                // Each tap swaps text and tag, so the view toggles between relative and absolute
                // forms; every emission resets the tag and replaces this listener.
                this.date.setOnClickListener {
                    val text = this.date.tag
                    this.date.tag = this.date.text
                    this.date.text = text as String
                }

                if (email.options.contains("Ack:Y;")) {
                    emailAck.visibility = View.VISIBLE
                } else {
                    emailAck.visibility = View.GONE
                }

                // The body is requested on every emission whose message is still null; the flag
                // passed is true while the options contain no "Read:" segment.
                if (email.message == null) {
                    TurboConnection.sendMsg(
                        MsgEmailGetBodyReq(
                            email.messageId,
                            !email.options.contains("Read:")
                        )
                    )
                    progressBarView.visibility = View.VISIBLE
                    bodyWebView.visibility = View.GONE
                } else {
                    // The base URL and history URL are empty and the MIME type is null, and the
                    // stored message is loaded as HTML text.
                    bodyWebView.loadDataWithBaseURL("", email.message!!, null, "UTF-8", "")
                    bodyWebView.visibility = View.VISIBLE
                    progressBarView.visibility = View.GONE

                    // Attachment views are only updated in this branch, so while the body loads
                    // they keep whatever visibility they had before.
                    if (email.attachmentCount > 0) {
                        emailAttachments.visibility = View.VISIBLE
                        viewAttachments.visibility = View.VISIBLE
                        viewAttachments.text = "View Attachments (" + email.attachmentCount + ")"
                        // Each click inflates a new dialog view and registers a new observer, and
                        // the dismiss listener below removes the observers again.
                        viewAttachments.setOnClickListener {
                            val dialogView = layoutInflater.inflate(R.layout.dialog_list_view, null)

                            emailAttachmentViewModel = ViewModelProviders.of(this).get(EmailAttachmentViewModel::class.java)
                            val attachments = emailAttachmentViewModel.getLiveDataEmailAttachment(email.messageId)
                            attachments
                                .observe(this) {
                                    // Each emission replaces the rows of the list view with one
                                    // row per attachment.
                                    dialogView.findViewById<LinearLayout>(R.id.itemList).removeAllViews()
                                    // The LiveData delivers the full list each time, so the rows
                                    // are rebuilt from scratch on each emission.
                                    for (attachment in it) {
                                        val rowView = layoutInflater.inflate(R.layout.attachment_row_view, null)
                                        rowView.findViewById<TextView>(R.id.textView).text =
                                            attachment.fileName
                                        rowView.findViewById<TextView>(R.id.removeButton).visibility = View.GONE
                                        rowView.setOnClickListener {
                                            // The location's first character is dropped before it
                                            // is appended, so a location "/x/a.pdf" becomes
                                            // baseURL followed by "x/a.pdf".
                                            val url =
                                                TurboConnection.baseURL +
                                                        attachment.location.substring(1)
                                            // The URL is opened in whichever app handles
                                            // ACTION_VIEW for it.
                                            startActivity(
                                                Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(url)
                                                )
                                            )
                                        }
                                        dialogView.findViewById<LinearLayout>(R.id.itemList)
                                            .addView(rowView)
                                    }
                                }

                            // Closing or dismissing the dialog removes this activity's observers
                            // from that LiveData, so later emissions stop touching a discarded
                            // view.
                            AlertDialog.Builder(this)
                                .setTitle("Attachments")
                                .setView(dialogView)
                                .setPositiveButton("Close", null)
                                .setOnDismissListener { attachments.removeObservers(this) }
                                .create().show()
                        }
                    }
                    else {
                        emailAttachments.visibility = View.GONE
                        viewAttachments.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * The stored items are compared by identity in onOptionsItemSelected, and visibility is
     * applied at once because the email or account may already be loaded.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.view_email, menu)
        replyMenuItem = menu.findItem(R.id.replyMenu)
        forwardMenuItem = menu.findItem(R.id.forwardMenu)
        deleteMenuItem = menu.findItem(R.id.deleteMenu)
        setMenuVisibility()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            // The toolbar's up arrow behaves as back.
            item.itemId == android.R.id.home -> {
                onBackPressed()
                true
            }
            // Reply sets isReply to true, and forward sends the same id without that flag.
            item == replyMenuItem -> {
                val composeIntent = Intent(this, ComposeEmailActivity::class.java)
                composeIntent.putExtra("messageId", email?.messageId)
                composeIntent.putExtra("isReply", true)
                startActivity(composeIntent)
                true
            }
            item == forwardMenuItem -> {
                val composeIntent = Intent(this, ComposeEmailActivity::class.java)
                composeIntent.putExtra("messageId", email?.messageId)
                startActivity(composeIntent)
                true
            }
            item == deleteMenuItem -> {
                // notAcked is true only for a non-null email without "Acked:"; for example,
                // options "Ack:Y;" gives the acknowledge-and-delete prompt, while "Ack:Y;Acked:1;"
                // gives the plain one.
                val needsAck = email?.options?.contains("Ack:Y;") == true
                val notAcked = email?.options?.contains("Acked:") == false
                val title = if (needsAck && notAcked)
                    "Do you want to Acknowledge and Delete this Email?"
                else
                    "Delete Email?"
                AlertDialog.Builder(this)
                    .setTitle(title)
                    .setCancelable(true)
                    .setNegativeButton("No", null)
                    .setPositiveButton("Yes") { _, _ ->
                        val needsAck = email?.options?.contains("Ack:Y;") == true
                        // The checks are repeated here so the confirm action uses the email
                        // current when Yes is pressed, which may have changed while the dialog was
                        // open.
                        val notAcked = email?.options?.contains("Acked:") == false
                        if (needsAck && notAcked) {
                            TurboConnection.sendMsg(
                                MsgEmailAckReq(email?.messageId ?: 0)
                            )
                        }
                        // The second argument is true only for sender id 0.
                        TurboConnection.sendMsg(
                            MsgEmailDeleteReq(email?.messageId ?: 0, email?.senderId == 0)
                        )
                        // The local row is removed and the screen closed without waiting for any
                        // server reply.
                        emailViewModel.deleteEmail(email?.messageId ?: 0)
                        finish()
                    }.create().show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Recomputes every control from the current fields; it is safe to call repeatedly and before
     * the menu exists.
     */
    private fun setMenuVisibility() {
        replyMenuItem?.let {
            // Reply needs a positive sender id and a "Reply:Me;" option, and the leading null
            // check keeps the !! from failing.
            it.isVisible = email != null &&
                    email?.senderId?.compareTo(0)!! > 0 &&
                    email?.options?.contains("Reply:Me;") == true
        }
        forwardMenuItem?.let {
            // Forward depends only on the account's permission string, not on the email.
            it.isVisible = account != null &&
                    account?.permissions?.contains("Email_allow_Contacts") == true
        }
        deleteMenuItem?.let {
            it.isVisible = email != null
        }
        // The getter never returns null, so this block always runs; the button is hidden for
        // sender id 0, when no ack is requested, when already acked, and when email is null,
        // because the null options fail the second check.
        ackButton?.let {
            it.visibility =
                if (
                    email?.senderId == 0 ||
                    email?.options?.contains("Ack:Y;") != true ||
                    email?.options?.contains("Acked:") != false
                )
                    View.GONE
                else
                    View.VISIBLE
        }
    }
}
