/*
 * Stores server messages in a local Room database of accounts, contacts, emails and attachments.
 * getInstance lazily creates one shared database. The companion's processing functions reach the
 * DAOs through that shared instance with safe calls, so they do nothing until getInstance has run.
 * Email headers arrive either as MsgEmailHeader objects or as string maps, and both go through one
 * private upsert. Status updates and body responses then change the email rows that headers
 * created, while contact lists reconcile the stored contacts.
 */
package com.brariro.stc.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.brariro.stc.MyApplication
import com.brariro.stc.io.MsgContactDetails
import com.brariro.stc.io.MsgContactsList
import com.brariro.stc.io.MsgEmailGetBodyResp
import com.brariro.stc.io.MsgEmailHeader
import com.brariro.stc.io.MsgEmailStatusUpdate
import com.brariro.stc.io.MsgMobileConnectResp
import java.util.Date

/**
 * The version here must match the newest migration target, since Room opens an older on-disk file
 * only through a registered migration path.
 */
@Database(entities = [AccountEntity::class, ContactEntity::class, EmailEntity::class, EmailAttachmentEntity::class ], version = 2)
abstract class STCDatabase : RoomDatabase() {
    abstract fun accountDao(): AccountDao
    abstract fun contactDao(): ContactDao
    abstract fun emailDao(): EmailDao
    abstract fun emailAttachmentDao(): EmailAttachmentDao


    companion object {
        /**
         * Volatile makes a write from one thread visible to the unsynchronized first null check in
         * other threads.
         */
        @Volatile
        private  var INSTANCE: STCDatabase? = null

        /**
         * Double-checked locking: the outer check skips the lock once the database exists, and the
         * inner check stops two threads that both passed the outer check from each building one.
         */
        fun getInstance(context: Context): STCDatabase {
            if (INSTANCE == null) {
                synchronized(this) {
                    if (INSTANCE == null) {
                        // The application context is used so the database does not hold on to a
                        // shorter-lived Activity context.
                        INSTANCE = Room.databaseBuilder(
                            context.applicationContext,
                            STCDatabase::class.java, "STC_db"
                        ).addMigrations(MIGRATION_1_2).build()
                    }
                }
            }

            return INSTANCE!!

        }

        /**
         * The NOT NULL column needs the DEFAULT so that email rows already on disk get an
         * attachmentCount of 0 when upgrading from version 1.
         */
        val MIGRATION_1_2 = object : Migration(1,2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("alter table email add column attachmentCount tinyint NOT NULL DEFAULT 0")
            }
        }

        /**
         * On success, the stored permissions change only when an account row exists for this
         * server and userid and its value differs from the message.
         */
        fun processMobileConnectResp(msg: MsgMobileConnectResp) {
            if (msg.isSuccess) {
                val accountEntity = INSTANCE?.accountDao()?.getAccount(msg.server, msg.userid)
                if (accountEntity != null) {
                    if (accountEntity.permissions != msg.permissions) {
                        accountEntity.permissions = msg.permissions
                        INSTANCE?.accountDao()?.updatePermissions(accountEntity.permissions)
                    }
                }
            } else {
                // A failed connect clears emails, contacts and accounts, in that order.
                INSTANCE?.emailDao()?.deleteAllEmails()
                INSTANCE?.contactDao()?.deleteAllContacts()
                INSTANCE?.accountDao()?.deleteAllAccounts()
            }


        }

        /**
         * Unpacks the message fields in the order the private overload expects.
         */
        fun processEmailHeader(msg: MsgEmailHeader) {
            processEmailHeader(msg.messageId, msg.senderId, msg.subject, msg.options, msg.userCount, msg.sentTime, msg.expireTime, msg.displayName, msg.prevMessageId, msg.attachmentCount)
        }

        /**
         * Upserts one email keyed by messageId, after making sure the sender exists as a contact.
         */
        private fun processEmailHeader(
            messageId: Int,
            senderId: Int,
            subject: String,
            options: String,
            userCount: Int,
            sentTime: Int,
            expireTime: Int?,
            displayName: String,
            prevMessageId: Int?,
            attachmentCount: Int
        ) {
            // An unknown positive sender gets a placeholder contact of type 0 that holds only its
            // display name.
            if (senderId > 0) {
                val contact = INSTANCE?.contactDao()?.getContact(senderId)
                if (contact == null) {
                    val newContact = ContactEntity(senderId, 0, displayName, "", "", "", 0, 0)
                    INSTANCE?.contactDao()?.createContact(newContact)
                }
            }

            // A header with senderId -1 and prevMessageId 7, for example, deletes stored email 7
            // before email messageId is upserted.
            if (senderId == -1) {
                if ((prevMessageId ?: 0) > 0) {
                    INSTANCE?.emailDao()?.deleteEmail(prevMessageId!!)
                }
            }

            // A new email is created with a null message body, which processEmailGetBodyResp fills
            // in later.
            val email = INSTANCE?.emailDao()?.getEmail(messageId)

            if (email == null) {
                val newEmail = EmailEntity(
                    messageId,
                    senderId,
                    subject,
                    options,
                    userCount,
                    sentTime,
                    expireTime,
                    displayName,
                    prevMessageId,
                    null,
                    attachmentCount
                )

                INSTANCE?.emailDao()?.createEmail(newEmail)
            } else {
                // Every header field is overwritten, but the stored message body is left
                // unchanged.
                email.senderId = senderId
                email.subject = subject
                email.options = options
                email.userCount = userCount
                email.sentTime = sentTime
                email.expireTime = expireTime
                email.displayName = displayName
                email.prevMessageId = prevMessageId
                email.attachmentCount = attachmentCount

            // Only reached for an existing email; new ones were already inserted by createEmail.
            INSTANCE?.emailDao()?.updateEmail(email)
        }
    }

        /**
         * Builds a header from a push payload and stores it only when the essential fields are
         * present.
         */
        fun processEmailRemoteMessage(data:Map<String, String>) {
            // toInt throws NumberFormatException on a non-numeric value; an absent key falls back
            // to the default shown.
            val messageId = data["stc.messageId"]?.toInt() ?: 0
            val senderId = data["stc.senderId"]?.toInt()
            val subject = data["stc.subject"] ?: ""
            val options = data["stc.options"] ?: "Ack:N;"
            val userCount = data["stc.userCount"]?.toInt() ?: 0
            val sentTime = data["stc.sentTime"]?.toInt() ?: 0
            val expireTime = data["stc.expireTime"]?.toInt()
            val displayName = data["stc.name"] ?: ""
            val prevMessageId = data["stc.prevMessageId"]?.toInt()
            val attachmentCount = data["stc.attachmentCount"]?.toInt() ?: 0

            // An absent stc.senderId gives null, so the payload is ignored; an explicit -1 passes
            // this check and triggers the previous-message delete.
            if (messageId > 0 && senderId != null && subject.isNotEmpty() && displayName.isNotEmpty() && sentTime > 0) {
                processEmailHeader(messageId, senderId, subject, options, userCount, sentTime, expireTime, displayName, prevMessageId, attachmentCount)
            }
        }

        fun processEmailStatusUpdate(msg: MsgEmailStatusUpdate) {
            // Codes other than A, D, R and T change nothing.
            when (msg.status) {
                "A" -> INSTANCE?.emailDao()?.updateOptions(msg.messageId, "Acked")
                "D" -> INSTANCE?.emailDao()?.deleteEmail(msg.messageId)
                "R" -> INSTANCE?.emailDao()?.updateOptions(msg.messageId, "Read")
                "T" -> INSTANCE?.accountDao()?.updateLastEmailCheckTime((Date().time / 1000).toInt())
            }
        }

        /**
         * Stores the body and then inserts one attachment row per attachment.
         */
        fun processEmailGetBodyResp(msg: MsgEmailGetBodyResp) {
            // With no message body the function returns early, so attachments are not stored
            // either.
            val message = msg.message ?: return

            INSTANCE?.emailDao()?.updateMessage(msg.messageId, message)


            // The loop index is stored as each attachment's position, and fileName and location
            // must be non-null.
            for (i  in 0 until  msg.attachments.size) {
                val attachment = msg.attachments[i]
                val emailAttachmentEntity = EmailAttachmentEntity(msg.messageId, i,
                    attachment.fileName!!, attachment.fileSize, attachment.location!!
                )
                INSTANCE?.emailAttachmentDao()?.createEmailAttachment(emailAttachmentEntity)
            }
        }

        /**
         * type 1 marks a regular contact and 2 an added one; userId 0 or below is ignored.
         */
        private fun addContact(contact: MsgContactDetails, type: Int) {
            if (contact.userId > 0) {
                val existing = INSTANCE?.contactDao()?.getContact(contact.userId)
                if (existing == null) {
                    val newContact =
                        ContactEntity(contact.userId, type, contact.name, contact.title, contact.location, contact.program, 0,0)
                    INSTANCE?.contactDao()?.createContact(newContact)
                } else {
                    // Each field ends up equal to the message value whether or not it differed,
                    // and updateContact is called for every existing contact.
                    if (existing.name != contact.name)
                        existing.name = contact.name
                    existing.type = type
                    if (existing.title != contact.title)
                        existing.title = contact.title
                    if (existing.location != contact.location)
                        existing.location = contact.location
                    if (existing.program != contact.program)
                        existing.program = contact.program

                    INSTANCE?.contactDao()?.updateContact(existing)
                }
            }
        }

        /**
         * Reconciles stored contacts with the server's two lists and then records the check time.
         */
        fun processContactsList(msg: MsgContactsList) {
            val oldContacts = INSTANCE?.contactDao()?.getAllContacts()

            // Contacts of type above 0 that appear in neither list are demoted to type 0 rather
            // than deleted, so emails can still show their names.
            oldContacts?.forEach {
                if (it.type > 0) {
                    if (msg.contacts.find { c -> c.userId == it.userid } == null && msg.addedContacts.find { c -> c.userId == it.userid } == null) {
                        it.type = 0
                        INSTANCE?.contactDao()?.updateContact(it)
                    }
                }
            }

            // Demotion runs before these upserts, so a contact that is still listed gets its type
            // set back.
            for (contact in msg.contacts) {
                addContact(contact, 1)
            }

            // This loop runs last, so a user in both lists ends with type 2.
            for (contact in msg.addedContacts) {
                addContact(contact, 2)
            }

            // Without a logged-in account the contacts are still saved but no check time is
            // recorded.
            if (MyApplication.myAccount == null) return

            MyApplication.myAccount?.lastContactCheckTime = (Date().time / 1000).toInt()
            INSTANCE?.accountDao()?.updateLastContactCheckTime(MyApplication.myAccount!!.lastContactCheckTime)
        }
    }
}
