/*
 * Shows one list of emails, either received or sent, chosen by the "isInbox" boolean argument, in
 * a divided RecyclerView. onAttach runs first and stores the host as the click listener, which
 * onCreateView then hands to the adapter. The view model's live list feeds the adapter and shows
 * or hides an empty-state message. onDetach clears the fragment's reference again.
 */
package com.brariro.stc.ui.mail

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
import com.brariro.stc.db.EmailEntity
import com.brariro.stc.db.EmailViewModel

class EmailFragment : Fragment() {

    /**
     * The host activity, set in onAttach and cleared in onDetach. The adapter gets a non-null
     * value only because the fragment lifecycle attaches before it creates views.
     */
    private var listener: OnEmailListFragmentInteractionListener? = null
    private lateinit var emailViewModel: EmailViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_email_list, container, false)

        // Set the adapter
        if (view.findViewById<RecyclerView>(R.id.list) != null) {
            // Everything below runs only when the layout contains the list; otherwise the bare
            // view is returned with no view model and no observers.
            with(view.findViewById<RecyclerView>(R.id.list)) {
                layoutManager = LinearLayoutManager(context)
                adapter = MyEmailRecyclerViewAdapter(listener)
                val dividerItemDecoration = DividerItemDecoration(
                    context,
                    RecyclerView.VERTICAL
                )
                addItemDecoration(dividerItemDecoration)
                // The view model is scoped to this fragment, so the same instance outlives
                // configuration changes for as long as the fragment does.
                emailViewModel = ViewModelProviders.of(this@EmailFragment).get(EmailViewModel::class.java)
                // Missing arguments and a missing key both fall back to false, so the sent list is
                // the default.
                val isInbox = arguments?.getBoolean("isInbox") ?: false
                if (isInbox) {
                    // Observing with the view lifecycle stops updates when this view is destroyed,
                    // and a recreated view registers a fresh observer instead of stacking a second
                    // one.
                    emailViewModel.allReceivedEmails.observe(viewLifecycleOwner, Observer { emails ->
                        // Update the cached copy of the emails in the adapter.
                        (adapter as MyEmailRecyclerViewAdapter).setEmails(emails)
                        // An empty list shows the explanatory text. Any non-empty list sets it to
                        // GONE so it takes no layout space.
                        if (emails.isEmpty()) {
                            view.findViewById<TextView>(R.id.emptyText).visibility = TextView.VISIBLE
                            view.findViewById<TextView>(R.id.emptyText).text = "No Inbox Messages\n\nYou may not see all your messages in the app because of permissions and policies assigned to you by your company"
                        } else {
                            view.findViewById<TextView>(R.id.emptyText).visibility = TextView.GONE
                        }
                    })
                } else {
                    // Works like the inbox branch but is fed from sent emails and has its own
                    // empty message.
                    emailViewModel.allSentEmails.observe(viewLifecycleOwner, Observer { emails ->
                        // Update the cached copy of the emails in the adapter.
                        (adapter as MyEmailRecyclerViewAdapter).setEmails(emails)
                        if (emails.isEmpty()) {
                            view.findViewById<TextView>(R.id.emptyText).visibility = TextView.VISIBLE
                            view.findViewById<TextView>(R.id.emptyText).text = "No Sent Messages\n\nYou may not see all your messages in the app because of permissions and policies assigned to you by your company"
                        } else {
                            view.findViewById<TextView>(R.id.emptyText).visibility = TextView.GONE
                        }
                    })
                }
            }
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This fails fast when the host cannot receive row clicks, so the fragment can never be
        // attached to such a host.
        if (context is OnEmailListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnEmailListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }


    /**
     * The host activity implements this and receives the EmailEntity of the tapped row.
     */
    interface OnEmailListFragmentInteractionListener {
        fun onEmailListFragmentInteraction(email: EmailEntity)
    }

}
