package com.brariro.stc.db

/**
 * expireTime must be in seconds, because deleteExpiredEmails compares it with epoch seconds.
 */
data class EmailEntity (
    val messageId : Int,
    var senderId : Int,
    var subject : String,
    var options : String,
    var userCount : Int,
    var sentTime : Int,
    var expireTime : Int?,
    var displayName : String,
    var prevMessageId : Int?,
    var message: String?,
    var attachmentCount: Int
) {

}
