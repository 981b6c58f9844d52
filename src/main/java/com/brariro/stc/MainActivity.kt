/*
 * Acts as the app's main screen: it hosts a navigation drawer, watches the current account and
 * keeps the device's security provider up to date. Each account change redraws the drawer header,
 * the error snackbar and the compose button, and opens the add-account screen when there is no
 * account. Provider installation starts in onCreate and reports back through the install listener
 * methods. If it fails with an error the user can fix, a dialog result sets a flag that
 * onPostResume uses for one retry. Otherwise a dialog that cannot be dismissed offers Update or
 * Close.
 */
package com.brariro.stc

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.brariro.stc.db.AccountEntity
import com.brariro.stc.db.AccountViewModel
import com.brariro.stc.db.ContactEntity
import com.brariro.stc.db.EmailEntity
import com.brariro.stc.ui.contacts.ContactDetails
import com.brariro.stc.ui.contacts.ContactFragment
import com.brariro.stc.ui.mail.ComposeEmailActivity
import com.brariro.stc.ui.mail.EmailFragment
import com.brariro.stc.ui.mail.ViewEmailActivity
import com.brariro.stc.ui.settings.AddAccountActivity

/**
 * Request code to use when launching the resolution activity
 */
private const val ERROR_DIALOG_REQUEST_CODE = 1

class MainActivity : AppCompatActivity(), ContactFragment.OnContactListFragmentInteractionListener,
    EmailFragment.OnEmailListFragmentInteractionListener,
    ProviderInstaller.ProviderInstallListener {
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var accountViewModel: AccountViewModel
    private var snackbar: Snackbar? = null
    /**
     * Set in onActivityResult and read and cleared in onPostResume, so each returned error-dialog
     * result causes at most one retry of the provider install.
     */
    private var retryProviderInstall: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs asynchronously, and the outcome comes back to this activity through
        // onProviderInstalled or onProviderInstallFailed.
        ProviderInstaller.installIfNeededAsync(this, this)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        accountViewModel = ViewModelProviders.of(this)[AccountViewModel::class.java]
        // The observer runs on each account emission while the activity is at least started. A
        // null account opens the add-account screen, and any non-null account leads to the
        // notification permission check.
        accountViewModel.account.observe(this) { curAccount: AccountEntity? ->
            if (curAccount == null) {
                val addAccountIntent = Intent(this, AddAccountActivity::class.java)
                startActivity(addAccountIntent)
            } else {
                // Request notification permissions
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // The permission is requested again on every non-null emission for as long as
                    // it stays ungranted.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        101
                    )
                }
            }
            // One indefinite snackbar is kept in the field, and its text is updated instead of
            // stacking new ones. A null or empty errorMsg, for example "", dismisses it and sets
            // the field to null, so the next error builds a fresh snackbar.
            if (curAccount?.errorMsg?.isNotEmpty() == true) {
                val msg = curAccount?.errorMsg ?: "Error..."
                if (snackbar == null) {
                    snackbar = Snackbar.make(toolbar, msg, Snackbar.LENGTH_INDEFINITE)
                } else {
                    snackbar?.setText(msg)
                }
                snackbar?.show()
            } else {
                snackbar?.dismiss()
                snackbar = null
            }
            // With a null account both header lines fall back to empty text.
            val v = findViewById<NavigationView>(R.id.navView)
            val userView = v.getHeaderView(0).findViewById<TextView>(R.id.user)
            userView.text = curAccount?.username ?: ""
            val serverView = v.getHeaderView(0).findViewById<TextView>(R.id.server)
            serverView.text = curAccount?.server ?: ""
            // The compose button is visible only when the account's permissions contain that exact
            // entry, and it is hidden when there is no account.
            if (curAccount != null && curAccount.permissions.contains("Email_allow_Contacts")) {
                findViewById<FloatingActionButton>(R.id.fab).show()
            } else {
                findViewById<FloatingActionButton>(R.id.fab).hide()
            }
        }
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            val composeEmail =
                Intent(this, ComposeEmailActivity::class.java)
            startActivity(composeEmail)
        }
        // These destinations show the drawer toggle instead of an up arrow.
        val topLevelDestinations = setOf(
            R.id.contactsMenu,
            R.id.inboxMenu,
            R.id.sentMenu,
            R.id.accountSettingsMenu
        )
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        appBarConfiguration = AppBarConfiguration.Builder(
            topLevelDestinations
        )
            .setOpenableLayout(drawerLayout)
            .setFallbackOnNavigateUpListener {
                // Returning false means no further action is taken when the navigation controller
                // cannot go up.
                false
            }
            .build()
        val navController = findNavController(R.id.nav_host_fragment)
        setupActionBarWithNavController(navController, appBarConfiguration)
        val navView = findViewById<NavigationView>(R.id.navView)
        navView.setupWithNavController(navController)
        // Clear nav
        navView.getHeaderView(0)
            .findViewById<TextView>(R.id.user).text = ""
        // Blanking the header here comes before the observer's first delivery, which waits until
        // the activity is started, so account values are not overwritten.
        navView.getHeaderView(0)
            .findViewById<TextView>(R.id.server).text = ""
        navView.getHeaderView(0).findViewById<TextView>(R.id.version).text =
            "App Version: 20.3.1"
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // The navigation controller handles up and drawer opening first, and the default handling
        // is used only when it reports nothing was done.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    override fun onContactListFragmentInteraction(contact: ContactEntity) {
        val intent = Intent(this, ContactDetails::class.java)
        // ContactDetails receives the contact under the "userid" extra key.
        intent.putExtra("userid", contact.userid)
        startActivity(intent)
    }

    override fun onEmailListFragmentInteraction(email: EmailEntity) {
        val intent = Intent(this, ViewEmailActivity::class.java)
        // ViewEmailActivity receives the message under the "messageId" extra key.
        intent.putExtra("messageId", email.messageId)
        startActivity(intent)
    }

    override fun onProviderInstalled() {}

    /**
     * Errors the user can fix get the Play services error dialog, and cancelling it leads to the
     * same blocking dialog as errors that cannot be fixed.
     */
    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        val availability = GoogleApiAvailability.getInstance()
        if (availability.isUserResolvableError(errorCode)) {
            availability.showErrorDialogFragment(
                this,
                errorCode,
                ERROR_DIALOG_REQUEST_CODE
            ) {
                // The user chose not to take the recovery action
                onProviderInstallerNotAvailable()
            }
        } else {
            onProviderInstallerNotAvailable()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This code matches the one given to showErrorDialogFragment, so only that dialog's result
        // schedules a retry.
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // Retry the provider installation once the activity has resumed.
            retryProviderInstall = true
        }
    }

    /**
     * On resume, check to see if we flagged that we need to reinstall the
     * provider.
     */
    override fun onPostResume() {
        super.onPostResume()
        // The retry runs here instead of in onActivityResult, which is delivered before the
        // activity has resumed.
        if (retryProviderInstall) {
            ProviderInstaller.installIfNeededAsync(this, this)
        }
        // The flag is cleared whether or not a retry happened, so a single result never triggers
        // repeated installs.
        retryProviderInstall = false
    }

    /**
     * The dialog cannot be cancelled. Update starts the install again, which reports back through
     * the same listener, and Close calls finishAffinity to finish this activity and the ones below
     * it in the task.
     */
    private fun onProviderInstallerNotAvailable() {
        val builder = AlertDialog.Builder(this)
        with(builder)
        {
            setMessage("You must update in order to use STC")
            setTitle("Closing STC")
            setCancelable(false)
            setPositiveButton(
                "Update"
            )
            { _, _ ->
                ProviderInstaller.installIfNeededAsync(this@MainActivity, this@MainActivity)
            }
            setNegativeButton("Close"
            )
            { _, _ ->
                finishAffinity()
            }
            create().show()
        }
    }
}
