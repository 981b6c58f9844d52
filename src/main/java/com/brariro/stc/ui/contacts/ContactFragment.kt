/*
 * Shows the primary contacts in a vertical list and reports a tapped contact to the host activity
 * through OnContactListFragmentInteractionListener. onAttach stores the host as the listener
 * before onCreateView passes it to the adapter. The fragment's ContactViewModel supplies LiveData,
 * and each emission replaces the adapter's list and switches an empty-state message.
 */
package com.brariro.stc.ui.contacts

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brariro.stc.R
import com.brariro.stc.db.ContactEntity
import com.brariro.stc.db.ContactViewModel

/**
 * A fragment representing a list of contacts.
 *
 * Activities containing this fragment MUST implement the
 * [OnContactListFragmentInteractionListener] interface.
 */
class ContactFragment : Fragment() {
    /**
     * Set in onAttach, which runs before onCreateView, so the adapter receives the host rather
     * than null.
     */
    private var listener: OnContactListFragmentInteractionListener? = null
    private lateinit var contactViewModel: ContactViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_contact_list, container, false)
        // The list is wired up only if the layout contains the RecyclerView; otherwise the view is
        // returned with no data attached.
        if (view.findViewById<RecyclerView>(R.id.list) != null) {
            with(view.findViewById<RecyclerView>(R.id.list)) {
                layoutManager = LinearLayoutManager(context)
                adapter = MyContactRecyclerViewAdapter(listener)
                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
                contactViewModel =
                    ViewModelProviders.of(this@ContactFragment).get(ContactViewModel::class.java)
                // Observing with viewLifecycleOwner removes the observer when the view is
                // destroyed, so a recreated view does not pile up observers.
                contactViewModel.getPrimaryContacts().observe(viewLifecycleOwner,
                    Observer<List<ContactEntity>> { contacts ->
                        (adapter as MyContactRecyclerViewAdapter).setContacts(contacts)
                        // An empty list, for example zero primary contacts, shows the empty-state
                        // text instead of a blank list.
                        view.findViewById<TextView>(R.id.emptyText).visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE
                    })
            }
        }
        return view
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any host activity that does not implement the interface fails at attach time, not later
        // on a tap.
        if (context is OnContactListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnContactListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnContactListFragmentInteractionListener {
        fun onContactListFragmentInteraction(item: ContactEntity)
    }
}
