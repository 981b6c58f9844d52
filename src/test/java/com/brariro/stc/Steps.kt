package com.brariro.stc

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.brariro.stc.phone.Phone
import com.brariro.stc.server.StcServer
import com.brariro.stc.ui.settings.AddAccountActivity
import com.google.android.material.textfield.TextInputLayout
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** What a user does on the way to a connected account, shared by the tests. */
object Steps {
    fun type(activity: AddAccountActivity, id: Int, text: String) =
        activity.findViewById<TextInputLayout>(id).editText!!.setText(text)

    fun click(activity: android.app.Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** Opens AddAccountActivity and reaches the sign-in buttons of the company's server. */
    fun serverStep(company: String = "acme"): ActivityController<AddAccountActivity> {
        StcServer.start()
        Phone.networkUp()
        val add = Robolectric.buildActivity(AddAccountActivity::class.java).setup()
        type(add.get(), R.id.domainNameEditText, company)
        click(add.get(), R.id.nextButton)
        Phone.waitFor {
            add.get().findViewById<View>(R.id.signInOptionsView).visibility == View.VISIBLE ||
                add.get().findViewById<TextView>(R.id.serverErrorTextView).text.isNotEmpty()
        }
        return add
    }

    /** Signs in with a password and waits until the account's connection is up. */
    fun signIn(login: String = "alice", password: String = "$login-pw"): ActivityController<AddAccountActivity> {
        val add = serverStep()
        click(add.get(), R.id.stcSignInButton)
        type(add.get(), R.id.usernameEditText, login)
        type(add.get(), R.id.passwordEditText, password)
        click(add.get(), R.id.loginButton)
        Phone.waitFor(20) { add.get().isFinishing || add.get().findViewById<Button>(R.id.loginButton).isEnabled }
        return add
    }

    /** Room refuses the main thread, so the tests read the database from a worker. */
    fun <T> query(block: () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching(block) }.apply { start() }.join()
        return result!!.getOrThrow()
    }

    fun connected() = Phone.waitFor(20) {
        MyApplication.myAccount?.errorMsg == null && MyApplication.myAccount?.lastEmailCheckTime ?: 0 > 0
    }
}
