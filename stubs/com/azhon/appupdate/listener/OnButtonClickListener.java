// Replacement for the changed copy of the com.azhon.appupdate library that this app uses (no registry serves it): only the members the app calls.
package com.azhon.appupdate.listener;

public interface OnButtonClickListener {
    int UPDATE = 0;
    int CANCEL = 1;

    void onButtonClick(int id);
}
