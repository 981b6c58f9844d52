/*
 * Binds EmailEntity items to rows showing subject, sender, type glyph, date and several markers.
 * setEmails replaces the whole list and redraws every row. onBindViewHolder styles each row from
 * the entity's options text and sender fields, and stores the entity in the row tag so one shared
 * click listener can pass it to the fragment's host. Each date view holds two formats, one in its
 * text and one in its tag, and tapping swaps them.
 */
package com.brariro.stc.ui.mail

import android.graphics.Color
import android.graphics.Typeface
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brariro.stc.R
import com.brariro.stc.db.EmailEntity

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class MyEmailRecyclerViewAdapter(
    private val mListener: EmailFragment.OnEmailListFragmentInteractionListener?
) : RecyclerView.Adapter<MyEmailRecyclerViewAdapter.EmailViewHolder>() {

    /**
     * Starts empty, so getItemCount returns 0 until the first setEmails call.
     */
    private var emails: List<EmailEntity> = ArrayList()
    /**
     * Short date plus short time in the default locale. Its output goes into the date view's tag
     * as the alternate text.
     */
    private val shortDateTimeFormatter: DateFormat = SimpleDateFormat.getDateTimeInstance(
        SimpleDateFormat.SHORT,
        SimpleDateFormat.SHORT
    )

    /**
     * One listener is shared by all rows. It casts the row tag, so it relies on onBindViewHolder
     * having stored the EmailEntity there.
     */
    private val mOnClickListener: View.OnClickListener = View.OnClickListener { v ->
        val item = v.tag as EmailEntity
        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mListener?.onEmailListFragmentInteraction(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmailViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_email, parent, false)
        //OnClick for date text view
        view.findViewById<TextView>(R.id.date).setOnClickListener {
            var tempTag = view.findViewById<TextView>(R.id.date).tag
            view.findViewById<TextView>(R.id.date).tag = view.findViewById<TextView>(R.id.date).text
            view.findViewById<TextView>(R.id.date).text = tempTag as String
        }
        return EmailViewHolder(view)
    }

    override fun onBindViewHolder(holder: EmailViewHolder, position: Int) {
        val item = emails[position]
        holder.view.findViewById<TextView>(R.id.subject).text = item.subject
        val priority = holder.view.findViewById<TextView>(R.id.emailPriority)
        // Plain substring matching on the options string: any options containing "Notify:H;" show
        // the priority marker.
        if (item.options.contains("Notify:H;")) {
            priority.visibility = View.VISIBLE
        } else {
            priority.visibility = View.GONE
        }
        val senderName = holder.view.findViewById<TextView>(R.id.name)
        senderName.text = item.displayName
        // There are three styles. A nonzero sender without "Read:" is bold red. A nonzero sender
        // with "Ack:Y;" but no "Acked:" is bold orange. All other rows, including every row whose
        // senderId is 0, are normal black. Every branch sets both typeface and colour, so a
        // recycled view never keeps the previous row's style.
        if (item.senderId != 0 && !item.options.contains("Read:")) {
            senderName.setTypeface(null, Typeface.BOLD)
            senderName.setTextColor(Color.rgb(213, 0, 0))
        } else if (item.senderId != 0) {
            if (item.options?.contains("Ack:Y;") == true && item.options?.contains("Acked:") == false) {
                senderName.setTypeface(null, Typeface.BOLD)
                senderName.setTextColor(Color.rgb(240, 160, 0))
            } else {
                senderName.setTypeface(null, Typeface.NORMAL)
                senderName.setTextColor(Color.rgb(0, 0, 0))
            }
        } else {
            senderName.setTypeface(null, Typeface.NORMAL)
            senderName.setTextColor(Color.rgb(0, 0, 0))
        }

        val emailType = holder.view.findViewById<TextView>(R.id.emailType)
        // The first matching rule wins. senderId -1 and 0 each get their own glyph before
        // userCount is checked, so only other senders choose between the userCount-above-1 glyph
        // and the single one.
        if (item.senderId == -1) {
            emailType.setText("\uF0A1")
        } else if (item.senderId == 0) {
            emailType.setText("\uE20A")
        } else if (item.userCount > 1) {
            emailType.setText("\uF0C0")
        } else {
            emailType.setText("\uF007")
        }

        val sentTime = item.sentTime
        // sentTime is in seconds and Date expects milliseconds, so a sentTime of 90 becomes 90000
        // ms.
        val sentDate = Date(sentTime * 1000L)
        holder.view.findViewById<TextView>(R.id.date).tag = shortDateTimeFormatter.format(sentDate)
        // Shows only the time if the email was sent today and only the date otherwise. The tag set
        // just above holds the full date and time for the tap toggle.
        holder.view.findViewById<TextView>(R.id.date).text = DateUtils.formatSameDayTime(sentTime*1000L, Date().time, SimpleDateFormat.SHORT, SimpleDateFormat.SHORT)
        if (item.options.contains("Ack:Y;")) {
            holder.view.findViewById<TextView>(R.id.emailAck).visibility = View.VISIBLE
        } else {
            holder.view.findViewById<TextView>(R.id.emailAck).visibility = View.GONE
        }


        // The tag must be the entity itself because mOnClickListener casts it back to EmailEntity.
        with(holder.view) {
            this.tag = item
            this.setOnClickListener(mOnClickListener)
        }
        // Rows with an attachmentCount of zero or less hide the attachment marker.
        holder.view.findViewById<TextView>(R.id.emailAttachments).visibility = if (item.attachmentCount > 0) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int = emails.size

    /**
     * Keeps the given list itself. notifyDataSetChanged rebinds all visible rows because no
     * per-item diff is computed.
     */
    internal fun setEmails(emails: List<EmailEntity>) {
        this.emails = emails
        notifyDataSetChanged()
    }

    /**
     * Holds the row view. Every child lookup goes through findViewById on it at bind time.
     */
    inner class EmailViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        override fun toString(): String {
            return super.toString() + " '" + view.findViewById<TextView>(R.id.name).text + "'"
        }
    }
}
