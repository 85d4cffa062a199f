package com.nordanix.plugins.ajavatools;

/** CastDialogCallback interface */
public interface CastDialogCallback
{
    /** Pass the cast device the user picked
     * @param device the chosen item of the list
     */
    public void onCastDeviceSelected(String device);

    /** Pass a click on the stop casting button */
    public void onStopCastingClicked();
}
