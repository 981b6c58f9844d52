package com.brariro.stc

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.brariro.stc.phone.Phone
import com.brariro.stc.phone.PhoneRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(PhoneRunner::class)
class ConnectionTest {
    @Test
    fun serverStepShowsTheServersSignInButtons() {
        val add = Steps.serverStep("Acme-1").get()
        assertEquals("acme.messaging.example", add.serverName)
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.signInOptionsView).visibility)
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.googleSignInButton).visibility)
        assertEquals(View.GONE, add.findViewById<View>(R.id.o365SignInButton).visibility)
    }

    @Test
    fun passwordSignInAddsTheAccountAndConnects() {
        val add = Steps.signIn("alice")
        assertTrue(add.get().isFinishing)
        assertNotNull(MyApplication.myAccountCookie)
        Steps.connected()
        val account = Steps.query { MyApplication.accountDao.getAccount("acme.messaging.example", 101) }
        assertEquals("alice", account.username)
        assertEquals("Email_allow_Contacts", account.permissions)
        assertEquals(1, Steps.query { MyApplication.contactDao.getContact(102) }!!.type)
        assertEquals(2, Steps.query { MyApplication.contactDao.getContact(103) }!!.type)
        assertNotNull(Steps.query { MyApplication.emailDao.getEmail(5001) })
    }
}
