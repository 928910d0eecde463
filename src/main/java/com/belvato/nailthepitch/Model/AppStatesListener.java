package com.belvato.nailthepitch.Model;

/**
 * Told by AppStates of each operating state change and of the Pro version being turned on. Calls
 * come on the thread that made the change, not always the UI thread.
 */
public interface AppStatesListener {
    void operatingStateOnChange(int prevState, int newState);

    void proVersionStatusChanged();
}
