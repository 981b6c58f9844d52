/*
 * Exposes stored emails to the UI through the DAO. Lookups return LiveData, and the two deletions
 * run on AsyncTask background threads, returning immediately without signalling completion.
 */
package com.brariro.stc.db

import android.app.Application
import android.os.AsyncTask
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

class EmailViewModel (application : Application) : AndroidViewModel (application) {

    private val emailDao : EmailDao = STCDatabase.getInstance(application).emailDao()

    fun getLiveDataEmail(messageId : Int) : LiveData<EmailEntity?> {
        return emailDao.getLiveDataEmail(messageId)
    }

    /**
     * Each read of this getter calls the DAO again and gets a new LiveData, so keep one reference
     * to observe.
     */
    val allSentEmails : LiveData<List<EmailEntity>> get() {
        return emailDao.getAllSentEmails()
    }

    val allReceivedEmails : LiveData<List<EmailEntity>> get() {
        return emailDao.getAllReceivedEmails()
    }

    fun deleteExpiredEmails() {
        class DeleteExpiredEmailsTask : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg params : Void?) : Void? {
                // Expiry times are stored in seconds
                val currentTime : Long = System.currentTimeMillis() / 1000
                // Milliseconds are divided down to seconds and narrowed to Int to match the expiry
                // column; 12345678 ms becomes 12345.
                emailDao.deleteExpiredEmails(currentTime.toInt())
                return null
            }
        }
        // The delete is fire-and-forget, so this returns before any rows are removed.
        DeleteExpiredEmailsTask().execute()
    }

    fun deleteEmail(messageId: Int) {
        // The id is kept in the task's own field instead of being passed through execute's params.
        class DeleteEmailTask(private val messageId: Int) : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg params : Void?) : Void? {
                emailDao.deleteEmail(messageId)
                return null
            }
        }
        DeleteEmailTask(messageId).execute()
    }

}
