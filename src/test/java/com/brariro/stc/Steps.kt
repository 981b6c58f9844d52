package com.brariro.stc

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.brariro.stc.phone.Phone
import com.brariro.stc.server.StcServer
import com.brariro.stc.ui.settings.AddAccountActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** What a user does on the way to a connected account, shared by the tests. */
object Steps {
    fun type(activity: AddAccountActivity, id: Int, text: String) =
        activity.findViewById<TextInputLayout>(id).editText!!.setText(text)

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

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
    fun signIn(login: String = "alice", password: String = "$login-pw", company: String = "acme"): ActivityController<AddAccountActivity> {
        val add = serverStep(company)
        click(add.get(), R.id.stcSignInButton)
        type(add.get(), R.id.usernameEditText, login)
        type(add.get(), R.id.passwordEditText, password)
        click(add.get(), R.id.loginButton)
        Phone.waitFor(20) { add.get().isFinishing || add.get().findViewById<Button>(R.id.loginButton).isEnabled }
        return add
    }

    /** Signs in, waits for the connection, then opens the app from its launcher. */
    fun main(login: String = "alice", company: String = "acme"): MainActivity {
        signIn(login, company = company)
        connected()
        val launch = Phone.app.packageManager.getLaunchIntentForPackage(Phone.app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    fun navigate(main: MainActivity, menuId: Int) =
        main.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(menuId, 0)

    /** The rows of the shown destination's list, once it has at least that many. */
    fun rows(main: MainActivity, count: Int, destination: Int = R.id.inboxMenu): List<View> {
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        var list: RecyclerView? = null
        Phone.waitFor {
            list = host.childFragmentManager.primaryNavigationFragment?.view?.findViewById(R.id.list)
            host.navController.currentDestination?.id == destination && list!!.childCount >= count
        }
        return (0 until list!!.childCount).map { list!!.getChildAt(it) }
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** Starts the activity that the given one asked for, as the phone does. */
    fun <T : Activity> started(activity: Activity, type: Class<T>): T {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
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
