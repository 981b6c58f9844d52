/*
 * Room row for email_attachment, keyed by the pair emailId and attachmentIndex.
 */
package com.brariro.stc.db

import androidx.room.Entity

@Entity(
    tableName = "email_attachment",
    primaryKeys = ["emailId", "attachmentIndex"]
)
data class EmailAttachmentEntity(
    var emailId: Int,
    var attachmentIndex: Int,
    var fileName: String,
    var fileSize: Int,
    var location: String
)
