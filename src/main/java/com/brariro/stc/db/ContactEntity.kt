/*
 * Room row for the contact table, keyed by a caller-supplied userid; type 1 marks primary
 * contacts.
 */
package com.brariro.stc.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Suppress("unused")
@Entity(tableName = "contact")
data class ContactEntity(
    @PrimaryKey(autoGenerate = false)
    val userid: Int,
    var type: Int,
    var name: String,
    var title: String?,
    var location: String?,
    var program: String?,
    var status: Int?,
    var statusTime: Int?
)
