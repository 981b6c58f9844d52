/*
 * Room row for the account table, keyed by a caller-supplied userid; later updates change only the
 * var fields.
 */
package com.brariro.stc.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "account")
data class AccountEntity(
    @Suppress("unused") @PrimaryKey(autoGenerate = false)
    val userid: Int,
    val server: String,
    val username: String,
    var lastEmailCheckTime: Int,
    var lastContactCheckTime: Int,
    var permissions: String,
    var errorMsg: String?
)
