/*
 * Adds an account in steps: the user picks a server name, the app fetches that server's login
 * options, then the user signs in with a username and password or through a browser OAuth flow
 * that reopens this activity with a code. Each network step runs in an AsyncTask that opens a
 * TurboConnection, sends one request, reads one reply, closes it and hands the reply or null to
 * the UI thread. launchOauth saves a random key, a message and the server name in
 * SharedPreferences, and onCreate reads and deletes them when the redirect arrives. Both login
 * paths end in processLoginResponse. Meanwhile the activity asks Play services to update the
 * security provider and offers to retry or close the app if that fails.
 */
package com.brariro.stc.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.google.android.material.textfield.TextInputLayout
import com.brariro.stc.MyApplication
import com.brariro.stc.R
import com.brariro.stc.db.AccountEntity
import com.brariro.stc.io.MsgLoginOptionsReq
import com.brariro.stc.io.MsgLoginOptionsResp
import com.brariro.stc.io.MsgMobileLoginReq
import com.brariro.stc.io.MsgMobileLoginResp
import com.brariro.stc.io.MsgMobileOauthReq
import com.brariro.stc.io.TurboConnection
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Request code for the Play services error dialog; onActivityResult matches it to schedule a
 * retry.
 */
private const val ERROR_DIALOG_REQUEST_CODE = 1

class AddAccountActivity  : AppCompatActivity(), ProviderInstaller.ProviderInstallListener {
    /**
     * Set by onActivityResult and read once, then cleared, in onPostResume.
     */
    private var retryProviderInstall: Boolean = false

    /**
     * Server used by every request, by launchOauth and by the stored account. It is filled either
     * from the domain field or from the saved OAuth preferences.
     */
    var serverName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //make sure the security provider is up to date
        ProviderInstaller.installIfNeededAsync(this, this)

        setContentView(R.layout.activity_add_account)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val intent = this.getIntent()
        val data=intent?.data
        // The code query parameter comes from a data URI such as the redirect_uri built in
        // launchOauth. A normal launch has no data, so authCode is null and the server-name flow
        // below runs.
        val authCode = data?.getQueryParameter("code")

        if (authCode != null) {
            //we have an auth code, time to login!!!
            val clientPrefs = applicationContext.getSharedPreferences("stc.oauth", Context.MODE_PRIVATE)
            val sessionKey = clientPrefs.getString("clientKey", "none")!!
            val sessionMessage = clientPrefs.getString("clientMessage", "none")!!
            serverName = clientPrefs.getString("server", "none")!!

            // The three values are removed with a synchronous commit before they are used, so they
            // serve one redirect only. A second redirect reads "none" for all three and falls
            // through to the normal flow.
            clientPrefs.edit().remove("clientKey").remove("clientMessage").remove("server").commit()

            // If any of the values is missing, execution continues to the server-name setup, which
            // resets serverName.
            if (sessionKey != "none" && sessionMessage != "none" && serverName != "none") {
                // Hides server entry and password sign-in and disables every provider button, so
                // no second flow can start while the code is being exchanged.
                findViewById<LinearLayout>(R.id.serverNameView).visibility=View.GONE
                findViewById<LinearLayout>(R.id.stcSignInView).visibility=View.GONE
                findViewById<Button>(R.id.stcSignInButton).isEnabled=false
                findViewById<Button>(R.id.googleSignInButton).isEnabled=false
                findViewById<Button>(R.id.windowsSignInButton).isEnabled=false
                findViewById<Button>(R.id.o365SignInButton).isEnabled=false

                // Exchanges the browser's code, together with the key and message that launchOauth
                // used to compute client_hash, for a login reply.
                class OauthLoginTask(private val code: String, private val clientKey: String, private val clientMessage: String) : AsyncTask<Void, Void, MsgMobileLoginResp>() {
                    override fun doInBackground(vararg params: Void?): MsgMobileLoginResp? {
                        try {
                            val tcpCon = TurboConnection(serverName,null)

                            tcpCon.sendMessage(MsgMobileOauthReq(this@AddAccountActivity.serverName, code, clientKey, clientMessage))
                    
                            val resp = tcpCon.readMessage()
                            tcpCon.close()

                            // A reply of any other type, or an exception, ends as null, which
                            // processLoginResponse reports as "Unable to connect to Server".
                            if (resp is MsgMobileLoginResp) {
                                return resp
                            }
                        }
                        catch (e: Exception)
                        {
                            //print the exception and return nothing
                            System.out.print(e)
                        }
                        return null
                    }

                    override fun onPostExecute(resp: MsgMobileLoginResp?) {
                        findViewById<ProgressBar>(R.id.signInProgressBar).visibility=View.GONE

                        processLoginResponse(resp, findViewById(R.id.oauthSignInErrorTextView))
                    }
                }

                OauthLoginTask(authCode, sessionKey, sessionMessage).execute()

                // Returning here leaves all of the listeners below unset for this OAuth path.
                return
            }
        }

        // Clears any value read from the preferences when they were incomplete.
        serverName = ""

        // The starting state shows only the server-name entry.
        findViewById<LinearLayout>(R.id.signInOptionsView).visibility=View.GONE
        findViewById<LinearLayout>(R.id.stcSignInView).visibility=View.GONE

        findViewById<ProgressBar>(R.id.serverProgressBar).visibility=View.INVISIBLE

        findViewById<TextInputLayout>(R.id.domainNameEditText).editText!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val old = findViewById<TextInputLayout>(R.id.domainNameEditText).editText!!.text.toString()
                // The domain is lowercased with Locale.US and then stripped of everything outside
                // a to z, e.g. "My-Co2" becomes "myco". The setText below fires this watcher
                // again, but then new equals old, so the edit does not recurse.
                val new = "[^a-z]".toRegex().replace(old.toLowerCase(Locale.US), "")

                if (new != old) {
                    findViewById<TextInputLayout>(R.id.domainNameEditText).editText!!.setText(new)
                    // setText moves the cursor, so it is put back at the end of the filtered text.
                    findViewById<TextInputLayout>(R.id.domainNameEditText).editText!!.setSelection(new.length)
                }

                // e.g. "myco" gives "myco.messaging.example". An empty field gives a bare suffix,
                // but Next stays disabled in that case.
                serverName = new + ".messaging.example"
                findViewById<TextView>(R.id.serverNameTextView).text = if (new.isEmpty()) "" else "Server: $serverName"

                findViewById<Button>(R.id.nextButton).isEnabled=new.isNotEmpty()

                findViewById<TextView>(R.id.serverErrorTextView).text = ""
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Next and the domain field are locked while the lookup runs. A failure re-enables the
        // field only, so Next comes back on the next edit, through the watcher above.
        findViewById<Button>(R.id.nextButton).setOnClickListener {
            findViewById<Button>(R.id.nextButton).isEnabled=false
            findViewById<TextInputLayout>(R.id.domainNameEditText).isEnabled=false
            findViewById<ProgressBar>(R.id.serverProgressBar).visibility=View.VISIBLE

            class LoginOptionsTask : AsyncTask<Void, Void, MsgLoginOptionsResp>() {
                override fun doInBackground(vararg params: Void?): MsgLoginOptionsResp? {
                    try {
                        val tcpCon = TurboConnection(serverName,null)
                    
                        tcpCon.sendMessage(MsgLoginOptionsReq(serverName))
                    
                        val resp = tcpCon.readMessage()
                        tcpCon.close()

                        if (resp is MsgLoginOptionsResp) {
                            return resp
                        }
                    }
                    catch (e: Exception)
                    {
                        //print the exception and return nothing
                        System.out.print(e)
                    }
                    return null
                }

                override fun onPostExecute(result: MsgLoginOptionsResp?) {
                    // Null covers failed connections, exceptions and unexpected reply types alike,
                    // and all of them show as an invalid server name.
                    if (result == null)
                    {
                        findViewById<ProgressBar>(R.id.serverProgressBar).visibility=View.INVISIBLE
                        findViewById<TextView>(R.id.serverErrorTextView).text = "Invalid Server Name"
                        findViewById<TextInputLayout>(R.id.domainNameEditText).isEnabled = true
                        return
                    }

                    findViewById<LinearLayout>(R.id.serverNameView).visibility=View.GONE
                    findViewById<LinearLayout>(R.id.signInOptionsView).visibility=View.VISIBLE
                    findViewById<ProgressBar>(R.id.signInProgressBar).visibility=View.GONE

                    // Each provider button appears only when the server reports support for it.
                    // The password sign-in button is never hidden here.
                    findViewById<Button>(R.id.googleSignInButton).visibility=if (result.supportsGoogle) View.VISIBLE else View.GONE
                    findViewById<Button>(R.id.windowsSignInButton).visibility=if (result.supportsWindows) View.VISIBLE else View.GONE
                    findViewById<Button>(R.id.o365SignInButton).visibility=if (result.supportsO365) View.VISIBLE else View.GONE
                }
            }

            LoginOptionsTask().execute()
        }

        findViewById<Button>(R.id.googleSignInButton).setOnClickListener {
            launchOauth("google")
        }
        // The Windows and Office 365 buttons both open the "adfs" OAuth path.
        findViewById<Button>(R.id.windowsSignInButton).setOnClickListener {
            launchOauth("adfs")
        }
        findViewById<Button>(R.id.o365SignInButton).setOnClickListener {
            launchOauth("adfs")
        }
        // Switches from the provider list to the username and password form. INVISIBLE hides the
        // progress bar but keeps its space in the layout.
        findViewById<Button>(R.id.stcSignInButton).setOnClickListener {
            findViewById<LinearLayout>(R.id.signInOptionsView).visibility=View.GONE
            findViewById<LinearLayout>(R.id.stcSignInView).visibility=View.VISIBLE

            findViewById<ProgressBar>(R.id.stcLoginProgressBar).visibility=View.INVISIBLE
        }

        findViewById<TextInputLayout>(R.id.usernameEditText).editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val old = findViewById<TextInputLayout>(R.id.usernameEditText).editText!!.text.toString()
                // The username keeps only lowercase letters, digits and @ . _ -, e.g. "John.Doe@X"
                // becomes "john.doe@x". Re-entry works the same way as for the domain watcher.
                val new = "[^a-z0-9@._-]".toRegex().replace(old.toLowerCase(Locale.US), "")

                if (new != old) {
                    findViewById<TextInputLayout>(R.id.usernameEditText).editText!!.setText(new)
                    findViewById<TextInputLayout>(R.id.usernameEditText).editText!!.setSelection(new.length)
                }

                // Login is enabled only while both fields are non-empty. The password watcher
                // applies the same rule but does not filter the password.
                findViewById<Button>(R.id.loginButton).isEnabled=(findViewById<TextInputLayout>(R.id.usernameEditText).editText!!.text.isNotEmpty() && findViewById<TextInputLayout>(R.id.passwordEditText).editText!!.text.isNotEmpty())

                findViewById<TextView>(R.id.loginErrorTextView).text = ""
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        findViewById<TextInputLayout>(R.id.passwordEditText).editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                findViewById<Button>(R.id.loginButton).isEnabled=(findViewById<TextInputLayout>(R.id.usernameEditText).editText!!.text.isNotEmpty() && findViewById<TextInputLayout>(R.id.passwordEditText).editText!!.text.isNotEmpty())
            
                findViewById<TextView>(R.id.loginErrorTextView).text = ""
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        findViewById<Button>(R.id.loginButton).setOnClickListener {
            findViewById<Button>(R.id.loginButton).isEnabled=false
            findViewById<TextInputLayout>(R.id.usernameEditText).isEnabled=false
            findViewById<TextInputLayout>(R.id.passwordEditText).isEnabled=false
            findViewById<ProgressBar>(R.id.stcLoginProgressBar).visibility=View.VISIBLE

            val username = findViewById<TextInputLayout>(R.id.usernameEditText).editText?.text.toString()
            val password = findViewById<TextInputLayout>(R.id.passwordEditText).editText?.text.toString()

            // Username and password are captured when the button is clicked, so later edits do not
            // affect a request already running.
            class LoginTask(private val username: String, private val password: String) : AsyncTask<Void, Void, MsgMobileLoginResp>() {
                override fun doInBackground(vararg params: Void?): MsgMobileLoginResp? {
                    try {
                        val tcpCon = TurboConnection(serverName,null)

                        tcpCon.sendMessage(MsgMobileLoginReq(this@AddAccountActivity.serverName, username, password))
                
                        val resp = tcpCon.readMessage()
                        tcpCon.close()

                        if (resp is MsgMobileLoginResp) {
                            return resp
                        }
                    }
                    catch (e: Exception)
                    {
                        //print the exception and return nothing
                        System.out.print(e)
                    }
                    return null
                }

                // The input fields are unlocked again, but the login button stays disabled until
                // either field is edited.
                override fun onPostExecute(resp: MsgMobileLoginResp?) {
                    findViewById<TextInputLayout>(R.id.usernameEditText).isEnabled=true
                    findViewById<TextInputLayout>(R.id.passwordEditText).isEnabled=true
                    findViewById<ProgressBar>(R.id.stcLoginProgressBar).visibility=View.INVISIBLE

                    processLoginResponse(resp, findViewById(R.id.loginErrorTextView))
                }
            }

            LoginTask(username, password).execute()
        }
    
    }

    /**
     * Shared result handler for both login paths. A null reply gives a connection message and a
     * server error string is shown as it is. Success needs a positive userid and a user that is
     * not an empty string. Anything else, e.g. userid 0, is reported as an invalid response.
     */
    fun processLoginResponse(resp: MsgMobileLoginResp?, errorTextView: TextView) {
        if (resp == null) {
            errorTextView.text = "Unable to connect to Server"
        }
        else if (resp.error != null) {
            errorTextView.text = resp.error
        }
        else if (resp.userid > 0 && (resp.user == null || resp.user!!.isNotEmpty())) {
            // Runs off the UI thread: it wipes data from earlier accounts, stores the session
            // cookie, creates the account row and then closes the activity.
            class CreateAccountTask : AsyncTask<Void, Void, Void>() {
                override fun doInBackground(vararg params: Void?): Void? {
                
                    //delete all data for previous accounts
                    MyApplication.emailDao.deleteAllEmails()
                    MyApplication.contactDao.deleteAllContacts()
                    MyApplication.accountDao.deleteAllAccounts()

                    //pause before storing the new session cookie
                    Thread.sleep(4000)

                    // The cookie is saved before the account row is created.
                    MyApplication.updateCookie(resp.cookie!!)

                    // The account takes the reply's userid and user and the current serverName.
                    val account = AccountEntity(resp.userid, serverName, resp.user!!, 0, 0, "", null)
                    MyApplication.accountDao.createAccount(account)

                    return null
                }

                override fun onPostExecute(result: Void?) {
                    // Runs on the UI thread only after the account row has been written.
                    finish()
                }
            }
            CreateAccountTask().execute()
            // The toast appears at once, while the task is still running.
            MyApplication.makeToast("Adding Account...")
        }
        else {
            errorTextView.text = "Invalid Server Response (Contact Support)"
        }
    }

    /**
     * Builds a string of the given length. Each character is an independent SecureRandom pick from
     * 62 letters and digits, e.g. 26 calls give 26 characters.
     */
    private fun getRandomString(length: Int) : String {
        val allowedChars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        val random = SecureRandom()
        return (1..length).map { random.nextInt(allowedChars.size) }
            .map(allowedChars::get)
            .joinToString("")
    }
    /**
     * Starts browser sign-in for authType. The key and message are kept on the device, and only
     * their HMAC goes into the URL.
     */
    private fun launchOauth(authType: String) {
        findViewById<Button>(R.id.stcSignInButton).isEnabled=false
        findViewById<Button>(R.id.googleSignInButton).isEnabled=false
        findViewById<Button>(R.id.windowsSignInButton).isEnabled=false
        findViewById<Button>(R.id.o365SignInButton).isEnabled=false
        findViewById<ProgressBar>(R.id.signInProgressBar).visibility=View.VISIBLE

        // Key and message have 26 and 42 characters. They are committed with serverName before the
        // browser opens, so they are on disk when the redirect reaches onCreate.
        val clientKey = getRandomString(26)
        val clientMessage = getRandomString(42)

        val clientPrefs = applicationContext.getSharedPreferences("stc.oauth", Context.MODE_PRIVATE)
        clientPrefs.edit().putString("clientKey", clientKey).putString("clientMessage", clientMessage).putString("server", serverName).commit()

        val hashKey="STC${clientKey}KEY"
        val hashMessage="STC${clientMessage}MSG"

        // HMAC-SHA256 is keyed with the wrapped key and computed over the wrapped message, both
        // ASCII-encoded.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(hashKey.toByteArray(Charsets.US_ASCII), "HmacSHA256"))
        mac.update(hashMessage.toByteArray(Charsets.US_ASCII))

        // The 32-byte MAC becomes 64 lowercase hex characters. "%02x" on a Byte prints negative
        // values unsigned, e.g. -1 gives "ff".
        val clientHash = mac.doFinal().joinToString("") { "%02x".format(it) }

        val server = if (serverName == "dev.messaging.example") "https://dev.messaging.example:8080" else "https://$serverName"
        val url = Uri.parse("$server/oauth/$authType?client_hash=$clientHash&redirect_uri=com.brariro.stc://oauth")
        val intent = Intent(Intent.ACTION_VIEW, url)
        // ACTION_VIEW hands the URL to a browser. The redirect_uri in it is what brings the code
        // back to onCreate.
        this.startActivity(intent)
    }

    override fun onProviderInstalled() {

    }

    /**
     * A user-resolvable error opens the Play services dialog, and its result returns through
     * onActivityResult with ERROR_DIALOG_REQUEST_CODE. Declining the dialog, or an error the user
     * cannot resolve, leads to the update-or-close prompt.
     */
    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        val availability = GoogleApiAvailability.getInstance()
        if (availability.isUserResolvableError(errorCode)) {
            // Recoverable error. Show a dialog prompting the user to
            // install/update/enable Google Play services.
            availability.showErrorDialogFragment(
                    this,
                    errorCode,
                    ERROR_DIALOG_REQUEST_CODE
            ) { // The user chose not to take the recovery action
                onProviderInstallerNotAvailable()
            }
        } else {
            // Google Play services is not available.
            onProviderInstallerNotAvailable()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // Flag a retry of the provider install for onPostResume.
            retryProviderInstall = true;
        }
    }

    /**
     * On resume, check to see if we flagged that we need to reinstall the
     * provider.
     */
    override fun onPostResume() {
        super.onPostResume();
        if (retryProviderInstall) {
            // Retry installation.
            ProviderInstaller.installIfNeededAsync(this, this)
        }
        // The flag is cleared on every resume, so each dialog result triggers at most one retry.
        retryProviderInstall = false
    }

    /**
     * The prompt cannot be dismissed. "Update" reruns the install, which reports back through the
     * same callbacks. "Close" calls finishAffinity, which finishes this activity and the ones
     * below it in the task.
     */
    private fun onProviderInstallerNotAvailable() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("You must update in order to use STC")
        builder.setTitle("Closing STC")
        builder.setCancelable(false) // Forcing the user to respond
        builder.setPositiveButton("Update") { _, _ ->
            ProviderInstaller.installIfNeededAsync(this, this)
        }
        builder.setNegativeButton("Close") { _, _ ->
            finishAffinity()
        }
        builder.create().show()
    }
}
