/*
 * Callbacks for a session row's buttons, given the row position.
 */
package com.belvato.nailthepitch.View.SessionListView;

import android.view.View;

public interface ClickListener {
    public void deleteOnClick(int position, View button);
    public void loadOnClick(int position, View button);
}
