// Stand-in for Google Play services' GoogleApiAvailability (no Play services app here): the codes
// for a missing, outdated or disabled Play services app are resolvable, and the error dialog offers
// the app's settings page, answered through onActivityResult with the given request code.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings

class GoogleApiAvailability private constructor() {
    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance() = instance
    }

    fun isUserResolvableError(errorCode: Int) = errorCode in 1..3

    fun showErrorDialogFragment(
        activity: Activity,
        errorCode: Int,
        requestCode: Int,
        cancelListener: DialogInterface.OnCancelListener?
    ): Boolean {
        AlertDialog.Builder(activity)
            .setTitle("Google Play services")
            .setMessage("Google Play services must be updated (error $errorCode)")
            .setPositiveButton("Update") { _, _ ->
                activity.startActivityForResult(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.google.android.gms")),
                    requestCode
                )
            }
            .setOnCancelListener(cancelListener)
            .show()
        return true
    }
}
