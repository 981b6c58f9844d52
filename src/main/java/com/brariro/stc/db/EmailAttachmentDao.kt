/*
 * Room access to email attachment rows: a strict insert and an observable per-email list.
 */
package com.brariro.stc.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EmailAttachmentDao {
    /**
     * ABORT: a second insert with the same emailId and attachmentIndex fails instead of replacing
     * the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun createEmailAttachment(emailAttachment: EmailAttachmentEntity)

    /**
     * Ordering by attachmentIndex keeps attachments in their stored sequence.
     */
    @Query(value = "SELECT * FROM email_attachment WHERE emailId = :emailId ORDER BY attachmentIndex")
    fun getLiveDataEmailAttachments(emailId: Int): LiveData<List<EmailAttachmentEntity>>
}
