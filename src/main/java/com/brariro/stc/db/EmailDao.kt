/*
 * Room access to the email table: lookups by messageId, and received and sent lists split on
 * senderId and sorted newest first. It also has insert, update and deletes, including removal by
 * timestamp cutoff, plus in-place edits of the options and message columns.
 */
package com.brariro.stc.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface EmailDao {
    @Query("SELECT * FROM email WHERE messageId = :messageId")
    fun getEmail(messageId: Int): EmailEntity?

    @Query("SELECT * FROM email WHERE messageId = :messageId")
    fun getLiveDataEmail(messageId: Int): LiveData<EmailEntity?>

    /**
     * Any row whose senderId is not 1 counts as received; rows with senderId 1 go to the sent
     * list.
     */
    @Query("SELECT * FROM email WHERE senderId != 1 ORDER BY timestamp DESC")
    fun getAllReceivedEmails(): LiveData<List<EmailEntity>>

    @Query("SELECT * FROM email WHERE senderId = 1 ORDER BY timestamp DESC")
    fun getAllSentEmails(): LiveData<List<EmailEntity>>

    /**
     * REPLACE overwrites any existing row that has the same messageId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun createEmail(email: EmailEntity)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateEmail(email: EmailEntity)

    @Query("DELETE FROM email")
    fun deleteAllEmails()

    /**
     * Strictly less than: with timeNow 1000, a row stamped 999 is deleted and one stamped 1000 is
     * kept.
     */
    @Query("DELETE FROM email WHERE timestamp < :timeNow")
    fun deleteExpiredEmails(timeNow: Int)

    @Query("DELETE FROM email WHERE messageId = :messageId")
    fun deleteEmail(messageId: Int)

    /**
     * Passing null clears options; an unknown messageId changes no rows.
     */
    @Query("UPDATE email SET options = :option WHERE messageId = :messageId")
    fun updateOptions(messageId: Int, option: String?)

    /**
     * Passing null clears message; an unknown messageId changes no rows.
     */
    @Query("UPDATE email SET message = :message WHERE messageId = :messageId")
    fun updateMessage(messageId: Int, message: String?)
}
