// The start: runs STC in Robolectric as the phone would, beside the stand-in STC server. The app
// starts from its launcher intent; a user's steps come from -Dstc.do, split by ";":
//   type VIEW TEXT   types into the view with that id (a text field or its layout)
//   tap VIEW         taps the view, or the drawer's or toolbar's menu item, with that id
//   row N            taps row N (from 1) of the list on screen
//   answer TEXT      taps the button with that text in the newest dialog
//   back             leaves the screen
// After the start and after each step it prints the screen (activity, title, visible texts) and
// writes it as a PNG (-Dstc.screens, app/target/screens by default). Activities that the app
// starts are opened as the phone would, and the browser follows the sign-in page's redirect.
package com.brariro.stc.phone

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.brariro.stc.MainActivity
import com.brariro.stc.server.StcServer
import com.brariro.stc.ui.settings.AddAccountActivity
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(PhoneRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneStart {
    private val screens = ArrayList<ActivityController<out Activity>>()
    private val current get() = screens.last().get()
    private val folder = File(System.getProperty("stc.screens", "target/screens")).apply { mkdirs() }

    @Test
    fun start() {
        StcServer.start()
        Phone.networkUp()
        val launch = Phone.app.packageManager.getLaunchIntentForPackage(Phone.app.packageName)!!
        screens.add(Robolectric.buildActivity(MainActivity::class.java, launch).setup())
        settle()
        show(0, "start")
        System.getProperty("stc.do", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { i, step -> act(step); show(i + 1, step) }
    }

    private fun view(name: String): View? =
        current.findViewById(current.resources.getIdentifier(name, "id", current.packageName))

    private fun act(step: String) {
        val words = step.split(" ", limit = 3)
        when (words[0]) {
            "type" -> (view(words[1]).let { (it as? TextInputLayout)?.editText ?: it as EditText }).setText(words.getOrElse(2) { "" })
            "tap" -> view(words[1])?.performClick() ?: current.resources.getIdentifier(words[1], "id", current.packageName).let { id ->
                val menus = listOfNotNull(current.findViewById<NavigationView>(com.brariro.stc.R.id.navView)?.menu,
                    current.findViewById<Toolbar>(com.brariro.stc.R.id.toolbar)?.menu)
                menus.first { it.findItem(id) != null }.performIdentifierAction(id, 0)
            }
            "row" -> Phone.visible(current.window.decorView).filterIsInstance<RecyclerView>().first()
                .getChildAt(words[1].toInt() - 1).performClick()
            "answer" -> Phone.visible(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<Button>()
                .first { it.text.toString().equals(words.drop(1).joinToString(" "), true) }.performClick()
            "back" -> current.finish()
        }
        settle()
    }

    private var quietSince = 0L

    /** Follows the app until no screen opens or closes for five seconds (a sign-in takes four). */
    private fun settle() {
        quietSince = System.currentTimeMillis()
        Phone.waitFor(30) {
            follow()
            System.currentTimeMillis() - quietSince > 5000
        }
    }

    /** Opens what the app asked for, and closes screens that finished. */
    private fun follow() {
        val next: Intent? = shadowOf(current).nextStartedActivity
        if (next?.component?.packageName == current.packageName) {
            screens.add(Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup())
        } else if (next?.data?.path?.startsWith("/oauth/") == true) {
            val back = Phone.browse(next)
            screens.add(Robolectric.buildActivity(AddAccountActivity::class.java, back).setup())
        } else if (next != null) {
            println("opens: $next")
        }
        if (current.isFinishing && screens.size > 1) {
            screens.removeAt(screens.size - 1).pause().stop().destroy()
            screens.last().resume()
        }
        if (next != null || current.isFinishing) quietSince = System.currentTimeMillis()
    }

    private fun show(number: Int, step: String) {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        println("== $step: ${current.javaClass.simpleName} \"${current.title ?: ""}\"")
        println("   " + Phone.texts(current.window.decorView).joinToString(" | "))
        dialog?.let { println("   dialog: " + Phone.texts(it.window!!.decorView).joinToString(" | ")) }
        Phone.screenshot(current, File(folder, "screen-$number.png"))
    }
}
