/*
 * Gives the UI observable contact data, with each method forwarding straight to ContactDao.
 */
package com.brariro.stc.db

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

class ContactViewModel(application: Application) : AndroidViewModel(application) {
    private val contactDao: ContactDao = STCDatabase.getInstance(application).contactDao()
    /**
     * Each call builds a new LiveData query; nothing is cached here, so callers keep the returned
     * object to keep observing.
     */
    fun getPrimaryContacts(): LiveData<List<ContactEntity>> = contactDao.getPrimaryContacts()
    fun getLiveDataContact(userid: Int): LiveData<ContactEntity?> = contactDao.getLiveDataContact(userid)
}
