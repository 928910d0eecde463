/*
 * Feeds a RecyclerView with one row per session name, showing the name and wiring each row's load
 * and delete buttons to a ClickListener. The listener is handed to each ViewHolder when the holder
 * is created. The holder then reports which button was clicked together with the row's current
 * adapter position.
 */
package com.belvato.nailthepitch.SessionListView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belvato.nailthepitch.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SessionListAdapter  extends RecyclerView.Adapter<SessionListAdapter.ViewHolder>{

    /**
     * Kept by reference, so getItemCount and onBindViewHolder read the caller's list as it stands
     * at that moment.
     */
    private ArrayList<String> sessions;
    private ClickListener listener;
    private Context context;

    public SessionListAdapter(Context context, ArrayList<String> sessions) {
        this.sessions = sessions;

        // Create dummy click listener which should normally not be used.
        this.listener = new ClickListener() {
            @Override
            public void deleteOnClick(int position, View button) {

            }

            @Override
            public void loadOnClick(int position, View button) {

            }
        };
    }

    /**
     * Only holders created after this call get the new listener; rows already created keep the one
     * they were given in onCreateViewHolder.
     */
    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView sessionTitle;
        public Button loadButton;
        public Button deleteButton;

        private WeakReference<ClickListener> listenerRef;

        public ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            // Held weakly, so the holder does not by itself keep the listener alive; the adapter's
            // field holds the strong reference.
            this.listenerRef = new WeakReference<>(listener);

            // Find all views
            this.sessionTitle = (TextView) itemView.findViewById(R.id.sessionTitle);
            this.loadButton = (Button) itemView.findViewById(R.id.sessionLoadButton);
            this.deleteButton = (Button) itemView.findViewById(R.id.sessionDeleteButton);

            // Connect click listeners
            this.loadButton.setOnClickListener(this);
            this.deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.sessionLoadButton) {
                // getAdapterPosition() is passed through as is, which is NO_POSITION (-1) while
                // the row has no position in the adapter.
                listenerRef.get().loadOnClick(getAdapterPosition(), v);
            } else if (v.getId() == R.id.sessionDeleteButton) {
                listenerRef.get().deleteOnClick(getAdapterPosition(), v);
            }
        }
    }

    @NonNull
    @Override
    public SessionListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // inflate your own layout
        View view = inflater.inflate(R.layout.session_list_item, parent, false);

        return new ViewHolder(view, this.listener);
    }

    @Override
    public void onBindViewHolder(@NonNull SessionListAdapter.ViewHolder holder, int position) {
        TextView txtView = holder.sessionTitle;
        txtView.setText(sessions.get(position));
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }
}
