/*
 * Lists the saved session names found in the current and legacy folders and lets the user load or
 * delete one. onResume reloads and sorts the names each time, toggles the empty message and builds
 * a new RecyclerView adapter over that list. Loading hands the chosen name back to the caller as
 * INTENT_EXTRA_FILENAME with RESULT_OK and closes the screen. Deleting asks for confirmation
 * first, clears the in-memory session if it is the one open, removes the files, and then drops the
 * row from the list and the adapter.
 */
package com.belvato.nailthepitch;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvato.nailthepitch.Model.AppStates;
import com.belvato.nailthepitch.Utils.FolderAndDiskHelper;
import com.belvato.nailthepitch.Utils.SessionSaveLoadHelper;
import com.belvato.nailthepitch.Utils.UITools;
import com.belvato.nailthepitch.View.SessionListView.ClickListener;
import com.belvato.nailthepitch.View.SessionListView.SessionListAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class SessionListActivity extends AppCompatActivity {
    public static final String INTENT_EXTRA_FILENAME="filename";

    ArrayList<String> sessions;
    TextView noSavedSessionMessageTextView;

    /**
     * The name check and clearSession run between getWriteLock and releaseWriteLock, so they
     * happen together; the lock is released before the files are deleted. With no session open the
     * name is null and nothing is cleared.
     */
    private void deleteSessionFromDisk(String sessionFileName) {
        AppStates appStates = AppStates.getSharedInstance(this);
        appStates.getWriteLock();
        String currentSessionName=appStates.sessionModel.getSessionName();
        if(currentSessionName!=null&&currentSessionName.equals(sessionFileName))
        {
            appStates.clearSession();
        }
        appStates.releaseWriteLock();
        SessionSaveLoadHelper.deleteSessionIn(sessionFileName,
                FolderAndDiskHelper.getSavedSessionsFolder(this),
                FolderAndDiskHelper.getLegacySavedSessionsFolder(this));
    }

    /**
     * Names come from both the current and the legacy folder; onResume sorts whatever order this
     * returns.
     */
    private ArrayList<String> getAllSessionNames() {
        return SessionSaveLoadHelper.getSessionNamesIn(
                FolderAndDiskHelper.getSavedSessionsFolder(this),
                FolderAndDiskHelper.getLegacySavedSessionsFolder(this)
        );
    }

    private void initRecyclerView(ArrayList<String> sessions) {
        //GETTING A REFERENCE TO THE RECYCLER VIEW
        RecyclerView recyclerView = findViewById(R.id.sessionListRecyclerView);
        //CREATING OUR ADAPTER THAT HOLDS THE SAVED SESSION NAMES
        SessionListAdapter adapter = new SessionListAdapter(this, sessions);
        // Inside the anonymous listener this means the listener, so the activity is held in a
        // local to reach its fields and its context.
        SessionListActivity activity = this;
        adapter.setListener(new ClickListener() {
            @Override
            public void deleteOnClick(int position, View view) {
                // A row on its way out of the list has no position any more.
                if (position == RecyclerView.NO_POSITION) return;
                // One handler serves both buttons; only BUTTON_POSITIVE acts, so Cancel just
                // closes the dialog.
                DialogInterface.OnClickListener onClickListener=(dialog, clicked) -> {
                    if(clicked==DialogInterface.BUTTON_POSITIVE){
                        //because when remove and rearrange the elements in the animation they might get clicked
                        view.setOnClickListener(null);
                        // The name must be read before remove(position) drops it: with [a, b, c]
                        // and position 1 this deletes "b", while removing first would pass "c" and
                        // delete the wrong session.
                        deleteSessionFromDisk(activity.sessions.get(position));
                        activity.sessions.remove(position);
                        adapter.notifyItemRemoved(position);
                        Toast.makeText(activity, R.string.session_deleted, Toast.LENGTH_LONG).show();
                        // When the last row goes, the empty message comes back, matching the check
                        // in onResume.
                        if(activity.sessions.size()<=0) activity.noSavedSessionMessageTextView.setVisibility(View.VISIBLE);
                    }
                };

                //Show the dialog
                (new AlertDialog.Builder(activity))
                        .setMessage(String.format(getResources().getString(R.string.are_you_sure_you_want_to_delete_filename),
                                activity.sessions.get(position)))
                        .setPositiveButton(R.string.delete, onClickListener)
                        .setNegativeButton(R.string.cancel, onClickListener)
                        .show();
            }

            @Override
            public void loadOnClick(int position, View view) {//called when the user wants to load a session
                // Same NO_POSITION guard as for delete.
                if (position == RecyclerView.NO_POSITION) return;
                //because when remove and rearrange the elements in the animation they might get clicked
                view.setOnClickListener(null);
                // The caller reads the chosen session name from INTENT_EXTRA_FILENAME in this
                // result.
                Intent resultData=new Intent();
                resultData.putExtra(INTENT_EXTRA_FILENAME, activity.sessions.get(position));
                setResult(Activity.RESULT_OK, resultData);
                finish();
            }
        });
        //apply the settings we specified for the recycler view by giving it the adapter
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_list);
        noSavedSessionMessageTextView=findViewById(R.id.noSavedSessionMessageTextView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UITools.enterFullScreenMode(this);
        UITools.keepScreenOn(this);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.navigationBackground));
        //LOAD AND SORT ALL OF THE SAVED SESSION NAMES
        sessions = getAllSessionNames();
        Collections.sort(sessions);
        if(sessions.size()<=0) {
            noSavedSessionMessageTextView.setVisibility(View.VISIBLE);
        } else {
            noSavedSessionMessageTextView.setVisibility(View.GONE);
        }
        // Each resume builds a new adapter and layout manager, replacing the ones from the last
        // visit.
        initRecyclerView(sessions);
    }
}
