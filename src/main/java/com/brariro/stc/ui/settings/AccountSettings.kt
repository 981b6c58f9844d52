/*
 * Shows the stored account on the settings screen and lets the user add an account, sign out, or
 * open the system notification settings. All wiring happens in onStart, after onCreateView has
 * inflated the layout, because every lookup goes through view!!. The view model's account stream
 * decides which panel is visible. Sign-out is confirmed in a dialog and then runs on a background
 * task. The notification panel is shown or hidden from a permission check made on each start.
 */
package com.brariro.stc.ui.settings

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.brariro.stc.MyApplication
import com.brariro.stc.R
import com.brariro.stc.db.AccountEntity
import com.brariro.stc.db.AccountViewModel
import com.brariro.stc.io.MsgMobileLogoutReq
import com.brariro.stc.io.TurboConnection

/**
 * Settings fragment whose visible state follows the stored account and the notification
 * permission.
 */
class AccountSettings : Fragment() {
    private var account: AccountEntity? = null
    private lateinit var accountViewModel: AccountViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_settings, container, false)
    }

    override fun onStart() {
        super.onStart()

        // ViewModelProviders.of(this) returns the same instance for this fragment, so each later
        // onStart reattaches to the same account stream.
        accountViewModel = ViewModelProviders.of(this).get(AccountViewModel::class.java)
        // Each emission replaces the cached account and switches between the details panel and the
        // add-account button. The observer of an earlier start is replaced.
        accountViewModel.account.removeObservers(this)
        accountViewModel.account.observe(this) {
            account = it
            if (it == null) {
                view!!.findViewById<LinearLayout>(R.id.accountDetailsView).visibility =
                    View.GONE
                view!!.findViewById<Button>(R.id.addAccountButton).visibility=View.VISIBLE
            } else {
                view!!.findViewById<LinearLayout>(R.id.accountDetailsView).visibility =
                    View.VISIBLE
                view!!.findViewById<Button>(R.id.addAccountButton).visibility=View.GONE
                view!!.findViewById<TextView>(R.id.userView).text = it.username
                view!!.findViewById<TextView>(R.id.serverView).text = it.server
            }
        }

        // Adding an account is handed off to AddAccountActivity. This screen changes only when the
        // observer above receives a new emission.
        view!!.findViewById<Button>(R.id.addAccountButton).setOnClickListener {
            startActivity(Intent(activity, AddAccountActivity::class.java))
        }
        view!!.findViewById<Button>(R.id.signOutButton).setOnClickListener {
            /**
             * Sends a logout request, stops the connection and clears account data
             */
            class SignOutTask : AsyncTask<Void, Void, Void>() {
                override fun doInBackground(vararg params: Void?): Void? {
                    // The logout request goes out before the connection is stopped, so it can
                    // still use the live connection. Local data is cleared only after both calls
                    // return. An exception in either call skips the deletions, since nothing
                    // catches it.
                    TurboConnection.sendMsg(MsgMobileLogoutReq())
                    TurboConnection.stop()
                    MyApplication.emailDao.deleteAllEmails()
                    MyApplication.contactDao.deleteAllContacts()
                    // Account rows are deleted last. After that the observed account can become
                    // null, which switches the screen back to the add-account button.
                    MyApplication.accountDao.deleteAllAccounts()
                    return null
                }
            }

            // Nothing happens until the user confirms. "No" passes a null listener, so it only
            // closes the dialog, and the task starts only from "Yes".
            AlertDialog.Builder(activity)
                .setTitle("Do you want to logout?")
                .setCancelable(true)
                .setNegativeButton("No", null)
                .setPositiveButton("Yes"){ _, _->
                    SignOutTask().execute()
                }
                .create()
                .show()
        }

        // The disabled-notifications panel and its button appear only when the permission, which
        // exists from Android 13 on, is not granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(requireContext().applicationContext,
                "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            view!!.findViewById<LinearLayout>(R.id.notificationsDisabledPanel).visibility = View.GONE
        } else {
            view!!.findViewById<LinearLayout>(R.id.notificationsDisabledPanel).visibility = View.VISIBLE
            view!!.findViewById<Button>(R.id.notificationSettingsButton).setOnClickListener {
                // Opens this app's page in the system notification settings, using the platform's
                // action string and package extra. NEW_TASK starts that screen in its own task.
                val settingsIntent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("android.provider.extra.APP_PACKAGE", activity?.packageName)
                startActivity(settingsIntent)
            }
        }
    }
}
