// Stand-in for Google Play services' ProviderInstaller (no Play services app here): it reports the
// security provider as installed, asynchronously on the main thread like the real one.
package com.google.android.gms.security

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

object ProviderInstaller {
    interface ProviderInstallListener {
        fun onProviderInstalled()
        fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?)
    }

    @JvmStatic
    fun installIfNeededAsync(context: Context, listener: ProviderInstallListener) {
        Handler(Looper.getMainLooper()).post { listener.onProviderInstalled() }
    }
}
