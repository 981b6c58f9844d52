/*
 * Tests how STCDatabase applies server messages to the stored tables: contact lists, email
 * headers, status updates, push payloads, the expired-mail purge and the schema migration.
 * Messages are built in memory with the contact and header helpers, passed to the processing
 * methods inside Steps.query, and then checked through the DAOs.
 */
package com.brariro.stc

import android.app.NotificationManager
import android.database.sqlite.SQLiteDatabase
import com.brariro.stc.db.AccountEntity
import com.brariro.stc.db.EmailEntity
import com.brariro.stc.db.STCDatabase
import com.brariro.stc.io.MsgContactDetails
import com.brariro.stc.io.MsgContactsList
import com.brariro.stc.io.MsgEmailHeader
import com.brariro.stc.io.MsgEmailStatusUpdate
import com.brariro.stc.phone.Phone
import com.brariro.stc.phone.PhoneRunner
import com.brariro.stc.ui.mail.ViewEmailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(PhoneRunner::class)
class DataTest {
    /**
     * A getter, so each use reads MyApplication.emailDao again instead of capturing it when the
     * test instance is created.
     */
    private val emails get() = MyApplication.emailDao
    /**
     * Current time in whole seconds, the unit used for the header time fields here.
     */
    private val now = (System.currentTimeMillis() / 1000).toInt()

    private fun contact(id: Int, name: String) = MsgContactDetails().apply { userId = id; this.name = name }

    /**
     * Builds a header that expires one hour after now, with the display name "Sender <id>". A
     * nonzero prev names a message that this header replaces.
     */
    private fun header(id: Int, sender: Int, subject: String, prev: Int = 0) = MsgEmailHeader().apply {
        messageId = id; senderId = sender; this.subject = subject; displayName = "Sender $sender"
        sentTime = now; expireTime = now + 3600; prevMessageId = prev
    }

    @Test
    fun contactTypesFollowTheListsAndDroppedContactsBecomeType0() {
        val first = MsgContactsList().apply {
            contacts = arrayListOf(contact(11, "Ann"), contact(12, "Ben"))
            addedContacts = arrayListOf(contact(13, "Cy"))
        }
        // Entries in contacts get type 1 and entries in addedContacts get type 2, checked in the
        // order getAllContacts returns them.
        Steps.query { STCDatabase.processContactsList(first) }
        assertEquals(listOf(1, 1, 2), Steps.query { MyApplication.contactDao.getAllContacts() }.map { it.type })
        // The second list leaves out ids 11 and 13. Those contacts are kept with type 0 instead of
        // being deleted, while id 12 takes the new name.
        val second = MsgContactsList().apply { contacts = arrayListOf(contact(12, "Benjamin")) }
        Steps.query { STCDatabase.processContactsList(second) }
        assertEquals(0, Steps.query { MyApplication.contactDao.getContact(11) }!!.type)
        assertEquals("Benjamin", Steps.query { MyApplication.contactDao.getContact(12) }!!.name)
        assertEquals(0, Steps.query { MyApplication.contactDao.getContact(13) }!!.type)
    }

    @Test
    fun headersCreateUpdateAndReplaceMail() {
        // A header from an unknown sender also creates a contact, named from the header's
        // displayName.
        Steps.query { STCDatabase.processEmailHeader(header(1, 20, "First")) }
        assertEquals("Sender 20", Steps.query { MyApplication.contactDao.getContact(20) }!!.name)
        // The same messageId again updates the stored email instead of adding a second one.
        Steps.query { STCDatabase.processEmailHeader(header(1, 20, "First, edited")) }
        assertEquals("First, edited", Steps.query { emails.getEmail(1) }!!.subject)
        // Message 2, with prev = 1, removes message 1 and is stored in its place.
        Steps.query { STCDatabase.processEmailHeader(header(2, -1, "Recall", prev = 1)) }
        assertNull(Steps.query { emails.getEmail(1) })
        assertNotNull(Steps.query { emails.getEmail(2) })
    }

    @Test
    fun statusUpdatesChangeTheStoredMailAndAccount() {
        Steps.query {
            // Creates account 101 first so that its lastEmailCheckTime can be read back after the
            // updates.
            MyApplication.accountDao.createAccount(AccountEntity(101, "acme.messaging.example", "alice", 0, 0, "", null))
            listOf(1, 2, 3).forEach { STCDatabase.processEmailHeader(header(it, 20, "Mail $it")) }
        }
        fun update(id: Int, status: String) = Steps.query {
            STCDatabase.processEmailStatusUpdate(MsgEmailStatusUpdate().apply { messageId = id; this.status = status })
        }
        // After these four updates, mail 1 reads Acked, mail 2 reads Read, mail 3 is gone, and the
        // account's lastEmailCheckTime is at least now.
        update(1, "A")
        update(2, "R")
        update(3, "D")
        update(0, "T")
        assertEquals("Acked", Steps.query { emails.getEmail(1) }!!.options)
        assertEquals("Read", Steps.query { emails.getEmail(2) }!!.options)
        assertNull(Steps.query { emails.getEmail(3) })
        assertTrue(Steps.query { MyApplication.accountDao.getAccount("acme.messaging.example", 101) }.lastEmailCheckTime >= now)
    }

    @Test
    fun pushStoresTheMailAndNotifiesUnlessIncompleteOrForAnotherUser() {
        // Push payload as string pairs. userId 0 counts as addressed to this user, unlike 999
        // below.
        val data = mapOf(
            "stc.category" to "email", "stc.userId" to "0", "stc.messageId" to "7001", "stc.senderId" to "102",
            "stc.subject" to "Call me", "stc.name" to "Bob Baker", "stc.sentTime" to "$now"
        )
        Phone.push(data)
        assertEquals("Call me", Steps.query { emails.getEmail(7001) }!!.subject)
        val notifications = shadowOf(Phone.app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
        assertEquals("Bob Baker", shadowOf(notifications[0]).contentTitle)
        // Tapping the notification opens ViewEmailActivity for that messageId.
        val open = shadowOf(notifications[0].contentIntent).savedIntent
        assertEquals(ViewEmailActivity::class.java.name, open.component!!.className)
        assertEquals(7001, open.getIntExtra("messageId", 0))
        // Map plus and minus build the variants: 7002 lacks a subject, and 7003 targets userId
        // 999.
        Phone.push(data + ("stc.messageId" to "7002") - "stc.subject")
        Phone.push(data + ("stc.messageId" to "7003") + ("stc.userId" to "999"))
        assertNull(Steps.query { emails.getEmail(7002) ?: emails.getEmail(7003) })
        // the incomplete push is not stored but still notified; another user's is neither
        assertEquals(2, shadowOf(Phone.app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun expiredMailIsPurgedAtMostEveryFiveMinutes() {
        // Built with times in the past, so it counts as expired.
        fun expired(id: Int) = EmailEntity(id, 20, "Old", "", 1, now - 7200, now - 60, "Sender", 0, null, 0)
        Steps.query {
            MyApplication.accountDao.createAccount(AccountEntity(101, "acme.messaging.example", "alice", 0, 0, "", null))
            emails.createEmail(expired(1))
        }
        // Starting MainActivity triggers the first purge, which removes mail 1.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Phone.waitFor { Steps.query { emails.getEmail(1) } == null }
        // A second expired mail followed by a connection change must survive, because the purge
        // runs at most every five minutes.
        Steps.query { emails.createEmail(expired(2)) }
        MyApplication.processConnectionChange()
        Phone.waitFor { true }
        assertNotNull(Steps.query { emails.getEmail(2) })
    }

    @Test
    fun databaseOpensAtVersion2AndMigratesAVersion1File() {
        // Writes a version-1 database file by hand before the app opens it, so the app's migration
        // runs on the old tables.
        val file = Phone.app.getDatabasePath("STC_db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            // The version-1 email table has no attachmentCount column.
            it.execSQL("CREATE TABLE `email` (`messageId` INTEGER NOT NULL, `senderId` INTEGER NOT NULL, `subject` TEXT NOT NULL, `options` TEXT NOT NULL, `userCount` INTEGER NOT NULL, `sentTime` INTEGER NOT NULL, `timestamp` INTEGER, `displayName` TEXT NOT NULL, `prevMessageId` INTEGER, `message` TEXT, PRIMARY KEY(`messageId`))")
            it.execSQL("CREATE TABLE `account` (`userid` INTEGER NOT NULL, `server` TEXT NOT NULL, `username` TEXT NOT NULL, `lastEmailCheckTime` INTEGER NOT NULL, `lastContactCheckTime` INTEGER NOT NULL, `permissions` TEXT NOT NULL, `errorMsg` TEXT, PRIMARY KEY(`userid`))")
            it.execSQL("CREATE TABLE `contact` (`userid` INTEGER NOT NULL, `type` INTEGER NOT NULL, `name` TEXT NOT NULL, `title` TEXT, `location` TEXT, `program` TEXT, `status` INTEGER, `statusTime` INTEGER, PRIMARY KEY(`userid`))")
            it.execSQL("CREATE TABLE `email_attachment` (`emailId` INTEGER NOT NULL, `attachmentIndex` INTEGER NOT NULL, `fileName` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `location` TEXT NOT NULL, PRIMARY KEY(`emailId`, `attachmentIndex`))")
            it.execSQL("INSERT INTO email VALUES (9, 20, 'Kept', '', 1, 1, NULL, 'Sender', 0, 'body')")
            // Setting the version sets SQLite's user_version, which marks the file as schema 1.
            it.version = 1
        }
        val db = STCDatabase.getInstance(Phone.app)
        // The migrated row keeps its data and gains attachmentCount 0, and the file ends at
        // version 2.
        assertEquals(0, Steps.query { db.emailDao().getEmail(9) }!!.attachmentCount)
        assertEquals(2, db.openHelper.readableDatabase.version)
    }
}
