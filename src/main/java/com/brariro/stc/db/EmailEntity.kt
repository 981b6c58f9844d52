/*
 * Room row type for the "email" table, storing each message's sender, subject, timing,
 * previous-message link, optional body and attachment count.
 */
package com.brariro.stc.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "email")
data class EmailEntity (
    @PrimaryKey(autoGenerate = false)
    val messageId : Int,
    var senderId : Int,
    var subject : String,
    var options : String,
    var userCount : Int,
    var sentTime : Int,
    @ColumnInfo(name = "timestamp")
    var expireTime : Int?,
    var displayName : String,
    var prevMessageId : Int?,
    var message: String?,
    var attachmentCount: Int
) {

}
