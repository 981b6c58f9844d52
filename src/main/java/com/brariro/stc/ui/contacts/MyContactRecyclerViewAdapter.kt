/*
 * Binds a list of contacts to rows that show each contact's name. One click listener is shared by
 * all rows. It reads the contact from the tapped view's tag and forwards it to the listener given
 * at construction. setContacts replaces the whole list and redraws every row.
 */
package com.brariro.stc.ui.contacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brariro.stc.R
import com.brariro.stc.db.ContactEntity

class MyContactRecyclerViewAdapter(
    private val mListener: ContactFragment.OnContactListFragmentInteractionListener?
) : RecyclerView.Adapter<MyContactRecyclerViewAdapter.ContactViewHolder>() {

    /**
     * One instance serves every row, so it depends on the tag set in onBindViewHolder to know
     * which contact was tapped.
     */
    private val mOnClickListener: View.OnClickListener
    private var contacts: List<ContactEntity> = ArrayList()

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as ContactEntity
            // With a null listener, taps are ignored.
            mListener?.onContactListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_contact, parent, false)
        return ContactViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val contact = contacts[position]
        holder.view.findViewById<TextView>(R.id.name).text = contact.name
        with(holder.view) {
            // The tag is reset on every bind because recycled views are reused for other
            // positions.
            tag = contact
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = contacts.size

    /**
     * Keeps the given list itself. notifyDataSetChanged redraws all rows with no per-item
     * animation.
     */
    internal fun setContacts(contacts: List<ContactEntity>) {
        this.contacts = contacts
        notifyDataSetChanged()
    }

    inner class ContactViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        override fun toString(): String {
            // Appends the row's displayed name to help identify holders in logs.
            return super.toString() + " '" + view.findViewById<TextView>(R.id.name).text + "'"
        }
    }

}
