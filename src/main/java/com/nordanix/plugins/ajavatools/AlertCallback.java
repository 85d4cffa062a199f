package com.nordanix.plugins.ajavatools;

/** AlertCallback interface */
public interface AlertCallback
{
    /** Pass the button that closed the alert
     * @param which one of DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL
     */
    public void onAlertButtonClicked(int which);
}
