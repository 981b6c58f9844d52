/*
 * Shows one contact, chosen by the integer "userid" extra (default 0), and decides whether its
 * email button may be used. Contact and account data arrive through two separate LiveData
 * observers. Each observer stores its value in a field and calls updateView, so the screen is
 * redrawn from whichever values have loaded so far. Tapping the email button opens the compose
 * screen with the contact's id and name.
 */
package com.brariro.stc.ui.contacts

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.brariro.stc.R
import com.brariro.stc.db.AccountEntity
import com.brariro.stc.db.AccountViewModel
import com.brariro.stc.db.ContactEntity
import com.brariro.stc.db.ContactViewModel
import com.brariro.stc.ui.mail.ComposeEmailActivity

class ContactDetails : AppCompatActivity() {
    private lateinit var accountViewModel: AccountViewModel
    private lateinit var contactViewModel: ContactViewModel

    /**
     * Stays null until the account LiveData first emits; updateView must cope with that.
     */
    private var account: AccountEntity? = null
    /**
     * Null both before the first emission and when the lookup emits null, which updateView treats
     * as a deleted contact.
     */
    private var contact: ContactEntity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_details)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        contactViewModel = ViewModelProviders.of(this).get(ContactViewModel::class.java)
        // The row is looked up by the id from the launching intent; a missing extra queries id 0.
        contactViewModel.getLiveDataContact(intent.getIntExtra("userid",0)).observe(this,
            Observer<ContactEntity?> { contact ->
                this.contact = contact
                updateView()
            })

        accountViewModel = ViewModelProviders.of(this).get(AccountViewModel::class.java)
        accountViewModel.account.observe(this,
            Observer<AccountEntity?> { account ->
                this.account = account
                updateView()
            })

        // Hidden before any data arrives; updateView shows it only for contacts whose email is
        // blocked.
        findViewById<TextView>(R.id.disabledText).visibility = View.GONE

        findViewById<Button>(R.id.emailButton).setOnClickListener {
            val newIntent = Intent(this, ComposeEmailActivity::class.java)
            // Before the contact has loaded these are null, so the compose screen gets no usable
            // id or name.
            newIntent.putExtra("userid", contact?.userid)
            newIntent.putExtra("name", contact?.name)
            startActivity(newIntent)
        }
    }

    /**
     * Runs after either observer fires, so it may see a contact with no account yet, or the
     * reverse.
     */
    private fun updateView() {
        // A null emission means the row no longer exists, so the name and email controls are
        // hidden.
        if (contact == null) {
            title = "Contact Deleted"
            findViewById<Button>(R.id.emailButton).visibility = View.GONE
            findViewById<TextView>(R.id.disabledText).visibility = View.GONE
        } else {
            title = contact?.name ?: ""
            findViewById<Button>(R.id.emailButton).visibility = View.VISIBLE
            // A null type counts as 0. Type 0 always disables email. Any other type, such as 2, is
            // disabled only when the account's permissions lack "Email_allow_Contacts".
            if ((contact?.type ?: 0) != 0) {
                // Comparing with false means a null account or null permissions gives null, not
                // false. The button then stays enabled until the account loads.
                if (account?.permissions?.contains("Email_allow_Contacts") == false) {
                    findViewById<Button>(R.id.emailButton).isEnabled = false
                    findViewById<TextView>(R.id.disabledText).visibility = View.VISIBLE
                }
            } else {
                findViewById<Button>(R.id.emailButton).isEnabled = false
                findViewById<TextView>(R.id.disabledText).visibility = View.VISIBLE
            }
        }
        // When the contact is null these fields are cleared to empty text.
        findViewById<TextView>(R.id.titleView).text = contact?.title ?: ""
        findViewById<TextView>(R.id.programView).text = contact?.program ?: ""
        findViewById<TextView>(R.id.locationView).text = contact?.location ?: ""
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
