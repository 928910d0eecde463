/*
 * Shows a list of session title strings in a RecyclerView, where each row has a title plus load
 * and delete buttons. onCreateViewHolder inflates the row layout and hands the adapter's current
 * listener to the new holder, and onBindViewHolder fills in the title for a position. Button
 * clicks are routed by view id to the listener, along with the row's adapter position. A holder
 * keeps the listener it was created with, so setListener should be called before rows are created.
 */
package com.belvato.nailthepitch.View.SessionListView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvato.nailthepitch.R;

import java.util.ArrayList;

public class SessionListAdapter extends RecyclerView.Adapter<SessionListAdapter.ViewHolder> {
    private ArrayList<String> sessions;
    private Context context;
    private ClickListener listener;

    public SessionListAdapter(Context _context, ArrayList<String> _sessions) {
        sessions = _sessions;

        // A do-nothing listener is the default, so clicks before setListener do nothing instead of
        // failing on a null listener.
        listener = new ClickListener() {
            @Override
            public void loadOnClick(int position, View view) {}

            @Override
            public void deleteOnClick(int position, View view) {}
        };
    }

    @Override
    public int getItemCount() {
        // Reads the caller's list directly, so changes to it show only once the adapter is
        // notified.
        return sessions.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.sessionTitle.setText(sessions.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View sessionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.session_list_item,
                parent, false);
        // The holder keeps this listener for as long as it is recycled.
        return new ViewHolder(sessionView, listener);
    }

    /**
     * Only holders created after this call get the new listener; existing holders keep the earlier
     * one.
     */
    public void setListener(ClickListener _listener) {
        listener = _listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView sessionTitle;
        public Button loadButton;
        public Button deleteButton;
        private ClickListener listener;

        public ViewHolder(View itemView, ClickListener _listener) {
            super(itemView);

            listener = _listener;

            sessionTitle = itemView.findViewById(R.id.sessionTitle);
            loadButton = itemView.findViewById(R.id.sessionLoadButton);
            deleteButton = itemView.findViewById(R.id.sessionDeleteButton);


            loadButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // One handler serves both buttons and tells them apart by view id; clicks on any other
            // view are ignored.
            if(v.getId() == R.id.sessionLoadButton) {
                // The position is read at click time, so it reflects where the row is now rather
                // than where it was first bound.
                listener.loadOnClick(getAdapterPosition(), v);
            } else if(v.getId() == R.id.sessionDeleteButton) {
                listener.deleteOnClick(getAdapterPosition(), v);
            }
        }
    }
}
