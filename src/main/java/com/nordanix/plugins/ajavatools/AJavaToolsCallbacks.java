package com.nordanix.plugins.ajavatools;

/** AJavaToolsCallbacks interface */
public interface AJavaToolsCallbacks
{
    /** Pass json string to callback handler
     * @param jsonString string to process
     */
    public void onWebViewEvent(String jsonString);

    /** Pass alert event
     * @param title Title of the alert
     * @param message Message to display in the alert
     */
    public void onAlertEvent(String title, String message);
}
