// The phone harness (Robolectric stands for the phone): what a phone does by itself and Robolectric
// does not, shared by the start (PhoneStart) and the tests. PhoneRunner installs the device's key
// store before the Application from the manifest is created; Phone reports a network to the
// registered callbacks, delivers a push on a worker thread, lets the browser follow a page's
// redirect back into the app, runs the main looper while the app's threads work, and reads the
// screen.
package com.brariro.stc.phone

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.brariro.stc.MyApplication
import com.brariro.stc.db.STCDatabase
import com.brariro.stc.io.TurboConnection
import com.brariro.stc.fcm.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.DefaultTestLifecycle
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Method
import java.net.URL
import java.security.Security
import java.time.Duration
import javax.net.ssl.HttpsURLConnection

class PhoneRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        init {
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }

    override fun getTestLifecycleClass() = PhoneLifecycle::class.java
}

/**
 * A phone starts each app process afresh; Robolectric keeps one class loader for many tests, so
 * after each test the app's process-wide state goes: its connection, database and settings.
 */
class PhoneLifecycle : DefaultTestLifecycle() {
    /** Creates the content providers of the manifest, as the phone does when the process starts. */
    override fun beforeTest(method: Method) {
        super.beforeTest(method)
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }

    override fun afterTest(method: Method) {
        val process = ProcessLifecycleOwner.get()
        field(process.javaClass, "mRegistry").set(process, LifecycleRegistry(process))
        field(process.javaClass, "mStartedCounter").set(process, 0)
        field(process.javaClass, "mResumedCounter").set(process, 0)
        field(process.javaClass, "mPauseSent").set(process, true)
        field(process.javaClass, "mStopSent").set(process, true)
        TurboConnection.connection?.socket?.close()
        (field(TurboConnection::class.java, "readerThread").get(null) as Thread?)?.join(5000)
        (field(TurboConnection::class.java, "writerQueue").get(null) as MutableCollection<*>).clear()
        TurboConnection.connection = null
        (field(STCDatabase::class.java, "INSTANCE").get(null) as STCDatabase?)?.close()
        field(STCDatabase::class.java, "INSTANCE").set(null, null)
        field(MyApplication::class.java, "expireEmailRunTime").set(null, 0L)
        MyApplication.myAccount = null
        MyApplication.myNetwork = null
        MyApplication.myInstanceId = null
        MyApplication.myAccountCookie = null
        MyApplication.myAppIsRunning = false
    }

    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
}

object Phone {
    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    fun networkUp() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The process goes to the background: the last activity stops and the delay passes. */
    fun background(activity: ActivityController<*>) {
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    fun push(data: Map<String, String>) {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val worker = Thread { service.onMessageReceived(RemoteMessage(data)) }
        worker.start()
        worker.join()
    }

    /** The browser opens the page and follows its redirect into the activity that handles it. */
    fun browse(intent: Intent): Intent {
        val connection = URL(intent.data.toString()).openConnection() as HttpsURLConnection
        connection.instanceFollowRedirects = false
        val location = connection.getHeaderField("Location")
        connection.disconnect()
        return Intent(Intent.ACTION_VIEW, Uri.parse(location))
    }

    /** The visible views, in layout order. */
    fun visible(view: View): List<View> = when {
        view.visibility != View.VISIBLE -> listOf()
        view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { visible(view.getChildAt(it)) }
        else -> listOf(view)
    }

    /** The texts of the visible views, in layout order. */
    fun texts(view: View): List<String> = visible(view).filterIsInstance<TextView>()
        .map { if (it.transformationMethod is PasswordTransformationMethod) "****" else it.text.toString() }
        .filter { it.isNotEmpty() }

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
