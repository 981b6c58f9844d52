/*
 * Room access to the contact table: one-shot and observable lookups by userid, a full list and an
 * observable list of type 1 contacts. It also has insert, update, delete and wipe operations.
 */
package com.brariro.stc.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ContactDao {
    @Query("SELECT * FROM contact WHERE userid = :userid")
    fun getContact(userid: Int): ContactEntity?

    @Query("SELECT * FROM contact WHERE userid = :userid")
    fun getLiveDataContact(userid: Int): LiveData<ContactEntity?>

    @Query("SELECT * FROM contact")
    fun getAllContacts(): List<ContactEntity>

    /**
     * Only rows whose type is 1 appear, sorted by name.
     */
    @Query("SELECT * FROM contact WHERE type = 1 ORDER BY name")
    fun getPrimaryContacts(): LiveData<List<ContactEntity>>

    /**
     * REPLACE overwrites an existing row that has the same userid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun createContact(contact: ContactEntity)

    /**
     * Matches the row by userid; when no row matches, nothing changes and nothing is inserted.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateContact(contact: ContactEntity)

    /**
     * Matches by the primary key userid; the other fields are ignored.
     */
    @Delete
    fun deleteContact(contact: ContactEntity)

    @Query("DELETE FROM contact")
    fun deleteAllContacts()
}
