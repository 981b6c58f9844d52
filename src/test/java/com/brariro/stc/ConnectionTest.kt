/*
 * Robolectric tests, run under PhoneRunner against the in-process StcServer, for adding an account
 * and keeping its connection alive. They cover the server step of AddAccountActivity, password and
 * OAuth sign-in, raw frame exchange over TurboConnection, and the connection's response to network
 * loss and to the app going to the background. The tests drive the UI through the Steps and Phone
 * helpers. Asynchronous results are polled with Phone.waitFor until they show up in views or in
 * the DAOs.
 */
package com.brariro.stc

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.brariro.stc.io.MsgLoginOptionsReq
import com.brariro.stc.io.MsgLoginOptionsResp
import com.brariro.stc.io.TurboConnection
import com.brariro.stc.phone.Phone
import com.brariro.stc.phone.PhoneRunner
import com.brariro.stc.server.StcServer
import com.brariro.stc.ui.settings.AddAccountActivity
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(PhoneRunner::class)
class ConnectionTest {
    /**
     * Returns the current text of a TextView on the add-account screen; used for both labels and
     * error messages.
     */
    private fun error(add: AddAccountActivity, id: Int) = add.findViewById<TextView>(id).text.toString()

    @Test
    fun serverStepShowsTheServersSignInButtons() {
        // Two of the three external sign-in buttons must be visible and the third gone, so the
        // visibility of each button follows the server's own options.
        val add = Steps.serverStep("Acme-1").get()
        assertEquals("acme.messaging.example", add.serverName)
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.signInOptionsView).visibility)
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.googleSignInButton).visibility)
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.windowsSignInButton).visibility)
        assertEquals(View.GONE, add.findViewById<View>(R.id.o365SignInButton).visibility)
    }

    @Test
    fun framesRoundTripAndKeepAlivesAreIgnored() {
        // Starts the test server so that a bare TurboConnection can reach it without any account.
        StcServer.start()
        val connection = TurboConnection("plain.messaging.example", null)
        // The keep-alive must not produce a reply frame. If it did, readMessage would return that
        // frame instead of the login-options response, and the cast would fail.
        connection.sendKeepAlive()
        connection.sendMessage(MsgLoginOptionsReq("plain.messaging.example"))
        val answer = connection.readMessage() as MsgLoginOptionsResp
        connection.close()
        assertEquals("plain.messaging.example", answer.server)
        // This server offers none of the external sign-in providers.
        assertFalse(answer.supportsGoogle || answer.supportsWindows || answer.supportsO365)
    }

    @Test
    fun unknownOrUnreachableServerIsInvalid() {
        // Both names must produce the same error, so the screen does not tell an unknown server
        // from an unreachable one.
        for (company in listOf("retired", "nowhere")) {
            val add = Steps.serverStep(company).get()
            // The server line still shows the full resolved name when that name is invalid, and
            // Next stays disabled.
            assertEquals("Server: $company.messaging.example", error(add, R.id.serverNameTextView))
            assertEquals("Invalid Server Name", error(add, R.id.serverErrorTextView))
            assertFalse(add.findViewById<Button>(R.id.nextButton).isEnabled)
        }
    }

    @Test
    fun passwordSignInAddsTheAccountAndConnects() {
        // signIn returns the activity controller; success shows up as the add-account screen
        // finishing.
        val add = Steps.signIn("alice")
        assertTrue(add.get().isFinishing)
        assertNotNull(MyApplication.myAccountCookie)
        Steps.connected()
        val account = Steps.query { MyApplication.accountDao.getAccount("acme.messaging.example", 101) }
        assertEquals("alice", account.username)
        assertEquals("Email_allow_Contacts", account.permissions)
        // DataTest ties type 1 to the contacts list and type 2 to the added contacts, which these
        // two ids are expected to match.
        assertEquals(1, Steps.query { MyApplication.contactDao.getContact(102) }!!.type)
        assertEquals(2, Steps.query { MyApplication.contactDao.getContact(103) }!!.type)
        assertNotNull(Steps.query { MyApplication.emailDao.getEmail(5001) })
    }

    @Test
    fun usernameFilterLoginButtonAndRefusedOrFailedLogin() {
        val add = Steps.serverStep().get()
        Steps.click(add, R.id.stcSignInButton)
        val login = add.findViewById<Button>(R.id.loginButton)
        // Input is filtered as it is typed: letters are lowercased and the space and '!' are
        // dropped, while '@' and '.' are kept.
        Steps.type(add, R.id.usernameEditText, "Alice Archer!@x.org")
        assertEquals("alicearcher@x.org", add.findViewById<TextInputLayout>(R.id.usernameEditText).editText!!.text.toString())
        // Login stays disabled until a password is also entered.
        assertFalse(login.isEnabled)
        Steps.type(add, R.id.passwordEditText, "wrong")
        assertTrue(login.isEnabled)
        login.performClick()
        Phone.waitFor { error(add, R.id.loginErrorTextView).isNotEmpty() }
        assertEquals("Invalid Username or Password", error(add, R.id.loginErrorTextView))
        // Calls the response handler directly with null to cover the no-response path. That path
        // shows a connection error instead of the credentials error.
        add.processLoginResponse(null, add.findViewById(R.id.loginErrorTextView))
        assertEquals("Unable to connect to Server", error(add, R.id.loginErrorTextView))
    }

    /**
     * Starts Google sign-in and returns the activity relaunched by the browser redirect. With
     * tamper set, the stored client key is reversed before the redirect, so the hash no longer
     * matches.
     */
    private fun oauth(tamper: Boolean): AddAccountActivity {
        val add = Steps.serverStep().get()
        Steps.click(add, R.id.googleSignInButton)
        val page = shadowOf(add).nextStartedActivity
        // The page URL must carry a 64-hex-digit client_hash and the app's custom-scheme redirect
        // URI.
        assertTrue(page.dataString!!.matches(Regex(
            "https://acme.messaging.example/oauth/google\\?client_hash=[0-9a-f]{64}&redirect_uri=com.brariro.stc://oauth")))
        val prefs = Phone.app.getSharedPreferences("stc.oauth", 0)
        val key = prefs.getString("clientKey", null)!!
        val message = prefs.getString("clientMessage", null)!!
        // The hash sent to the server must equal StcServer.hmac over the key and message saved in
        // the stc.oauth preferences.
        assertEquals(page.data!!.getQueryParameter("client_hash"), StcServer.hmac(key, message))
        // commit writes synchronously, so the relaunched activity reads the altered key.
        if (tamper) prefs.edit().putString("clientKey", key.reversed()).commit()
        return Robolectric.buildActivity(AddAccountActivity::class.java, Phone.browse(page)).setup().get()
    }

    @Test
    fun oauthSignInAddsTheAccount() {
        val back = oauth(false)
        // On an OAuth return the server-name step is hidden.
        assertEquals(View.GONE, back.findViewById<View>(R.id.serverNameView).visibility)
        Phone.waitFor(20) { back.isFinishing }
        Steps.connected()
        assertEquals("alice", MyApplication.myAccount!!.username)
    }

    @Test
    fun oauthWithABadHashIsRefused() {
        val back = oauth(true)
        Phone.waitFor { error(back, R.id.oauthSignInErrorTextView).isNotEmpty() }
        assertEquals("Sign-in Failed", error(back, R.id.oauthSignInErrorTextView))
    }

    @Test
    fun redirectWithoutStoredKeyShowsTheServerStep() {
        // A redirect code arrives but no client key was saved, so the screen falls back to asking
        // for a server.
        val redirect = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("com.brariro.stc://oauth?code=abc"))
        val add = Robolectric.buildActivity(AddAccountActivity::class.java, redirect).setup().get()
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.serverNameView).visibility)
        assertEquals(View.GONE, add.findViewById<View>(R.id.signInOptionsView).visibility)
    }

    @Test
    fun connectionStopsWhenTheNetworkIsLostAndStartsWhenItReturns() {
        Steps.signIn()
        Steps.connected()
        val manager = Phone.app.getSystemService(ConnectivityManager::class.java)
        // Reports loss of the active network to every registered callback.
        shadowOf(manager).networkCallbacks.forEach { it.onLost(manager.activeNetwork!!) }
        Phone.waitFor { MyApplication.myAccount?.errorMsg == "Connection Closed" }
        // Restoring the network must reconnect without further action, which shows as errorMsg
        // clearing.
        Phone.networkUp()
        Phone.waitFor { MyApplication.myAccount?.errorMsg == null }
    }

    @Test
    fun connectionStopsInTheBackgroundAndARefusedConnectWipesTheData() {
        val add = Steps.signIn()
        Steps.connected()
        // Going to the background clears myAppIsRunning and closes the connection; the closure is
        // recorded in the stored account's errorMsg.
        Phone.background(add)
        assertFalse(MyApplication.myAppIsRunning)
        Phone.waitFor {
            Steps.query { MyApplication.accountDao.getAccount("acme.messaging.example", 101) }.errorMsg == "Connection Closed"
        }
        StcServer.start() // the server forgets its cookies
        // Relaunching reconnects with the old cookie. The refusal must delete the stored mail and
        // contacts first and then the account itself.
        Robolectric.buildActivity(AddAccountActivity::class.java).setup()
        Phone.waitFor { Steps.query { MyApplication.emailDao.getEmail(5001) } == null }
        assertNull(Steps.query { MyApplication.contactDao.getContact(102) })
        Phone.waitFor { MyApplication.myAccount == null }
    }
}
