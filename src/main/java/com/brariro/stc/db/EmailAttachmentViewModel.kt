/*
 * Gives the UI an observable attachment list for one email, forwarding the call to
 * EmailAttachmentDao.
 */
package com.brariro.stc.db

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

class EmailAttachmentViewModel(application: Application) : AndroidViewModel(application) {
    private val emailAttachmentDao: EmailAttachmentDao = STCDatabase.getInstance(application).emailAttachmentDao()
    /**
     * Every call creates a new LiveData; an emailId with no rows yields an empty list.
     */
    fun getLiveDataEmailAttachment(emailId: Int): LiveData<List<EmailAttachmentEntity>> {
        return emailAttachmentDao.getLiveDataEmailAttachments(emailId)
    }
}
