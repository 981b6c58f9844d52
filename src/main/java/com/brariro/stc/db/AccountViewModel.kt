/*
 * Exposes the account row to the UI as LiveData, using the DAO from STCDatabase.getInstance.
 */
package com.brariro.stc.db

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val accountDao : AccountDao = STCDatabase.getInstance(application).accountDao()
    /**
     * Built once per view model, so observers share this query across configuration changes.
     */
    val account : LiveData<AccountEntity?> = accountDao.getAccount()
}
