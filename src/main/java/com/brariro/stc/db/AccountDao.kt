/*
 * Room queries for the account table: a lookup by server and userid, an observable read, a
 * replacing insert, a wipe and single-column updates. None of the update queries has a WHERE
 * clause, so each one writes its column on every account row.
 */
package com.brariro.stc.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AccountDao {
    @Query("SELECT * FROM account WHERE server = :server AND userid = :userid")
    fun getAccount(server: String, userid: Int): AccountEntity

    /**
     * Selects without a filter but yields one nullable entity, null while the table is empty.
     */
    @Query("SELECT * FROM account")
    fun getAccount(): LiveData<AccountEntity?>

    /**
     * REPLACE overwrites a row that has the same userid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun createAccount(account: AccountEntity)

    @Query("DELETE FROM account")
    fun deleteAllAccounts()

    @Query("UPDATE account SET lastEmailCheckTime = :lastEmailCheckTime")
    fun updateLastEmailCheckTime(lastEmailCheckTime: Int)

    @Query("UPDATE account SET lastContactCheckTime = :lastContactCheckTime")
    fun updateLastContactCheckTime(lastContactCheckTime: Int)

    @Query("UPDATE account SET permissions = :permissions")
    fun updatePermissions(permissions: String)

    @Query("UPDATE account SET errorMsg = :errorMsg")
    fun updateErrorMsg(errorMsg: String?)
}
