/*
 * Holds process-wide session state in volatile companion fields and decides when TurboConnection
 * runs. onCreate loads the device UUID, Firebase instance id and cookie from encrypted
 * preferences, then routes network, account and foreground changes into processConnectionChange.
 * That method starts the connection only when the app is in the foreground with an account, a
 * network and an instance id, and stops it otherwise. The same call limits expired-email cleanup
 * to once per five minutes. Every companion accessor dereferences myApplication with !!, so it
 * throws NullPointerException if called before onCreate assigns it.
 */
package com.brariro.stc

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.brariro.stc.db.AccountDao
import com.brariro.stc.db.AccountEntity
import com.brariro.stc.db.AccountViewModel
import com.brariro.stc.db.ContactDao
import com.brariro.stc.db.ContactViewModel
import com.brariro.stc.db.EmailDao
import com.brariro.stc.db.EmailViewModel
import com.brariro.stc.db.STCDatabase
import com.brariro.stc.io.TurboConnection
import java.util.Locale
import java.util.UUID

class MyApplication : Application(), LifecycleObserver {

    companion object {
        @Volatile
        var myAccount: AccountEntity? = null
        @Volatile
        var myNetwork: Network? = null
        @Volatile
        var myInstanceId: String? = null
        @Volatile
        var myDeviceUuid: String? = null
        @Volatile
        var myFirebaseToken: String? = null
        @Volatile
        var myAccountCookie: String? = null
        @Volatile
        var myApplication: MyApplication? = null
        @Volatile
        var myAppIsRunning = false
        /**
         * Time in milliseconds of the last expired-email deletion; it starts at 0, so the first
         * qualifying call always runs the cleanup. It is not volatile, unlike the fields above.
         */
        private var expireEmailRunTime = 0L

        fun getDatabase(): STCDatabase {
            return STCDatabase.getInstance(myApplication!!.applicationContext)
        }

        /**
         * Each access calls STCDatabase.getInstance again instead of caching the DAO here.
         */
        val accountDao: AccountDao
            get() {
            return STCDatabase.getInstance(myApplication!!.applicationContext).accountDao()
        }

        val contactDao: ContactDao
            get() {
            return STCDatabase.getInstance(myApplication!!.applicationContext).contactDao()
        }

        val emailDao: EmailDao
            get() {
            return STCDatabase.getInstance(myApplication!!.applicationContext).emailDao()
        }

        /**
         * Builds a fresh view model on every call rather than one scoped to a lifecycle owner.
         */
        fun getAccountViewModel(): AccountViewModel {
            return AccountViewModel(myApplication!!)
        }

        fun getContactViewModel(): ContactViewModel {
            return ContactViewModel(myApplication!!)
        }

        fun getEmailViewModel(): EmailViewModel {
            return EmailViewModel(myApplication!!)
        }

        fun processConnectionChange() {
            // The Firebase token is not part of this condition, although onCreate calls this
            // method again once the token arrives.
            if (myAppIsRunning && myAccount != null && myNetwork != null && myInstanceId != null) {
                TurboConnection.start(myAccount!!)
            } else {
                TurboConnection.stop()
            }
            if (myAppIsRunning && myAccount != null) {
                // 5 * 60 * 1000 is 300000 ms. If the last run was at t, a call at t + 300001
                // deletes expired emails and resets the timestamp, while a call at t + 299999
                // skips the cleanup.
                if (System.currentTimeMillis() - expireEmailRunTime > 5 * 60 * 1000) {
                    getEmailViewModel().deleteExpiredEmails()
                    expireEmailRunTime = System.currentTimeMillis()
                }
            }
        }

        fun getAccountPreferences(): SharedPreferences {
            // The master key alias is created on first use and reused after that, but the
            // preferences file is reopened on every call.
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            return EncryptedSharedPreferences.create(
                "com.brariro.stc.account",
                masterKeyAlias,
                myApplication!!.applicationContext,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }

        /**
         * The cookie is kept in memory and persisted with apply, which writes asynchronously, so
         * the in-memory value is current before the file is.
         */
        fun updateCookie(cookie: String) {
            myAccountCookie = cookie
            getAccountPreferences().edit().putString("accountCookie", myAccountCookie).apply()
        }

        fun makeToast(text: String) {
            val callback = {
                val toast = Toast.makeText(
                    myApplication?.applicationContext,
                    text,
                    Toast.LENGTH_LONG
                )
                toast.setGravity(Gravity.CENTER, 0, 0)

                toast.view?.background?.setColorFilter(
                    PorterDuffColorFilter(
                        Color.argb(255, 255, 160, 160),
                        PorterDuff.Mode.SRC_IN
                    )
                )
                toast.show()
            }
            // A Toast has to be created and shown on the main thread, so calls from other threads
            // post the same callback to the main looper.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                callback.invoke()
            } else {
                Handler(Looper.getMainLooper()).post(callback)
            }
        }

        /**
         * Keeps myNetwork in step with the system's choice of internet-capable network and
         * re-evaluates the connection on each change.
         */
        class MyNetworkCallback : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                myNetwork = network
                processConnectionChange()
            }

            override fun onUnavailable() {
                super.onUnavailable()
                myNetwork = null
                processConnectionChange()
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                // Only the tracked network clears the state, so losing some other network leaves a
                // running connection alone.
                if (network == myNetwork) {
                    myNetwork = null
                    processConnectionChange()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        myApplication = this
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        val preferences = getAccountPreferences()
        // A random lowercase UUID is only the fallback when none is stored, and it is not saved
        // here; it is persisted only in the instance-id branch below.
        myDeviceUuid = preferences.getString("deviceUuid", UUID.randomUUID().toString().toLowerCase(Locale.ENGLISH))
        FirebaseInstallations.getInstance().id.addOnCompleteListener(OnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) {
                // The default "none" never equals a real installation id, so the first successful
                // run always stores the id and a UUID.
                myInstanceId = preferences.getString("instanceId", "none")
                myAccountCookie = preferences.getString("accountCookie", null)
                if(!myInstanceId.equals(task.result)) {
                    myInstanceId = task.result
                    // A changed installation id is treated as a new device identity, so the UUID
                    // is regenerated with it.
                    myDeviceUuid = UUID.randomUUID().toString().toLowerCase(Locale.ENGLISH)
                    preferences.edit().putString("instanceId", myInstanceId)
                        .putString("deviceUuid", myDeviceUuid).apply()
                }

                // The messaging token is requested only after the installation id succeeds, so the
                // instance id is set before this call to processConnectionChange.
                FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { tokenTask ->
                    if (tokenTask.isSuccessful && tokenTask.result != null) {
                        myFirebaseToken = tokenTask.result
                        processConnectionChange()
                    }
                })
            }
        })

        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(), MyNetworkCallback()
        )

        // LiveData observed with the process owner delivers values only while the app is started,
        // and it replays the latest account when the app returns to the foreground.
        accountDao.getAccount().observe(ProcessLifecycleOwner.get()) { account ->
            myAccount = account
            processConnectionChange()
        }

        // Notification channels exist only on API 26 and above, and creating the channel again
        // with the same id is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelEmail =
                NotificationChannel(
                    "email",
                    "Email",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            channelEmail.description = "Email(Normal Priority)"
            val notificationManager = this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channelEmail)
        }

    }

    /**
     * ProcessLifecycleOwner fires ON_START when the first activity of the process starts, so this
     * marks the whole app as foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        print("in foreground")
        myAppIsRunning = true
        processConnectionChange()
    }

    /**
     * ON_STOP comes only after every activity has stopped, so the connection is stopped when the
     * app as a whole leaves the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        print("Awww App in background")
        myAppIsRunning = false
        processConnectionChange()
    }
}
