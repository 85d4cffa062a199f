/*
 * Shows dialogs, toasts, a cast volume slider and a progress spinner on the current activity, and
 * loads app strings by resource name. Each show, start and stop method posts its view work through
 * CoreUtils.runOnUiThread, so callers may invoke them from any thread. Dialogs are built on the
 * activity from the platform environment, while toasts, inflation, resources and audio use the
 * application context. The exit and notification prompts load their texts with getString and then
 * go through showAlert. The spinner is shared state in an AtomicReference, so start and stop pair
 * up around a single bar.
 */
package com.nordanix.plugins.ajavatools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.config.CoreUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the user interface elements of the software
 * 
 */
public class AJTUI {

    private final Logger logger = LoggerFactory.getLogger(AJTUI.class.getCanonicalName());
    private final AJavaToolsPlatformEnvironment platformEnvironment;
    private final Context context;
    /**
     * Run when the exit prompt's positive button is pressed, in place of the caller's callback.
     */
    private final Runnable exitAction;
    /**
     * Together with height, the layout size of the wrapper that holds the progress spinner.
     */
    private final int width;
    private final int height;
    /**
     * Holds the spinner currently on screen, or null; compareAndSet in start and getAndSet in stop
     * keep at most one installed.
     */
    private final AtomicReference<ProgressBar> indeterminateProgress;
    private final AudioManager audioManager;

    /**
     * Initialize a new AJTUI object
     * @param platformEnvironment AJavaToolsPlatformEnvironment A PlatformEnvironment object
     * @param exitAction Runnable your exit runnable
     * @param width int width in px
     * @param height int height in px
     */
    public AJTUI(final AJavaToolsPlatformEnvironment platformEnvironment, final Runnable exitAction, final int width, final int height) {
        this.platformEnvironment = platformEnvironment;
        // Dialogs still use the activity itself, because an AlertDialog needs an activity window
        // rather than the application context.
        context = platformEnvironment.getCurrentActivity().getApplicationContext();
        this.exitAction = exitAction; 
        this.width = width;
        this.height = height;
        indeterminateProgress = new AtomicReference<ProgressBar>();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
    
    private void setMediaVolume(int volume) {
        // FLAG_SHOW_UI makes the system show its volume panel on each change.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
    }

    private void showDialog(AlertDialog.Builder builder) {
        AlertDialog alert = builder.create();
        // Lets a tap outside the dialog cancel it, which closes it without calling any button
        // listener.
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
    
    /**
     * Load a string from strings.xml
     * 
     * @param key  Name of the <string> to load.
     * @param args The values to be substituted into any format placeholders in the value of the resource.
     * @return String   The value of the supplied key, or null if not found.
     */
    public String getString(final String key, final String[] args) {
        String value = null;
        Resources res = context.getResources();
        // getIdentifier returns 0 when no string of that name exists in the app's package, which
        // leaves value as null.
        int res_id = res.getIdentifier(key, "string", context.getPackageName());
        if (res_id != 0) {
            // The cast spreads each array element as its own format argument, so "Level %s" with
            // {"3"} yields "Level 3".
            value = res.getString(res_id, (Object[]) args);
        }
        return value;
    }
    
    /**
     * Load a string-array from strings.xml 
     *
     * @param key - Name of the <array> to load.
     * @param args - The values to be substituted into any format placeholders in the value of the resource.
     * @return the formatted strings, or an empty array if the resource does not exist
     */
    public String[] getStringArray(final String key, final String[] args) {
        final String packageName = context.getPackageName();
        final Resources res = context.getResources();
        final int res_id = res.getIdentifier(key, "array", packageName);
        // A missing array gives an empty array rather than null, so callers can iterate without a
        // check.
        if (res_id == 0) {
            return new String[0];
        }
        final String[] retval = res.getStringArray(res_id);
        // Formatting runs only when arguments are given, so with no args the strings come back as
        // stored, even if they contain %.
        if (args != null && args.length > 0) {
            for(int i = 0, count = retval.length; i < count; ++i) {
                retval[i] = String.format(retval[i], (Object[]) args);
            }
        }
        return retval;
    }
    
    public void showAlert(final AlertCallback callback, final String title, final String message, final String positiveBtn, final String negativeBtn, final String neutralBtn) {
        logger.trace("showAlert({}, {}, {}, {}, {}, {})", callback, title, message, positiveBtn, negativeBtn, neutralBtn);
        
        CoreUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One listener serves all three buttons; which is the BUTTON_POSITIVE,
                // BUTTON_NEGATIVE or BUTTON_NEUTRAL constant and is passed to the callback
                // unchanged.
                OnClickListener buttonListener = new OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        logger.debug("onAlertDismissed : {}", Integer.valueOf(which));
                        callback.onAlertButtonClicked(which);
                    }
                };
                // A cancel is reported as BUTTON_NEGATIVE, so the callback cannot tell it apart
                // from pressing the negative button.
                OnCancelListener cancelListener = new OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        logger.debug("onAlertDismissed : {}", Integer.valueOf(DialogInterface.BUTTON_NEGATIVE));
                        callback.onAlertButtonClicked(DialogInterface.BUTTON_NEGATIVE);
                    }
                };
                AlertDialog alertDialog = new AlertDialog.Builder(platformEnvironment.getCurrentActivity()).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setOnCancelListener(cancelListener);
                // A null or empty label leaves that button out; the exit and notification prompts
                // pass null here for the neutral one, so they show two buttons.
                if (!TextUtils.isEmpty(positiveBtn)) {
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveBtn, buttonListener);
                }
                if (!TextUtils.isEmpty(negativeBtn)) {
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeBtn, buttonListener);
                }
                if (!TextUtils.isEmpty(neutralBtn)) {
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralBtn, buttonListener);
                }
                alertDialog.show();
            }
        });

    }
    
    public void showCastChooserDialog(final CastDialogCallback callback, final String title, final String message, final String[] items) {
    	// The list is built before posting so the click handler can map a row index back to its
    	// item; null or empty items lead to a message-only dialog.
    	final List<String> itemList = (items != null ? Arrays.asList(items) : null);
		CoreUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(platformEnvironment.getCurrentActivity());

                if (itemList != null && itemList.size() > 0) {
                    builder.setTitle(title);
                    // Each item is drawn with the cast_list row layout, and the title is shown
                    // only in this branch.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(platformEnvironment.getCurrentActivity(), R.layout.cast_list, itemList);
                    builder.setAdapter(adapter, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the row index, so it selects the matching entry of
                            // itemList.
                            callback.onCastDeviceSelected(itemList.get(which));
                            dialog.dismiss();
                        }
                    });
                }
                else {
                    // With nothing to choose, the dialog shows the message and a single button
                    // labelled with the platform's OK text that only dismisses.
                    builder.setMessage(message);
                    builder.setNegativeButton(android.R.string.ok, new OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                }

                showDialog(builder);
            }
        });
    }
    
    public void showCastControllerDialog(final CastDialogCallback callback, final String title, final String stopCastingButtonTitle) {
        // The volume is captured on the calling thread before the dialog opens, so stop casting
        // can restore it after the slider has changed it.
        final int previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        CoreUtils.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(platformEnvironment.getCurrentActivity());
                builder.setTitle(title);
                builder.setMessage("");
                View seekView = View.inflate(context, R.layout.cast_seekbar, /* root */ null);
                builder.setView(seekView);
                SeekBar volumeSlider = (SeekBar) seekView.findViewById(R.id.volumeSlider);
                // The slider runs from 0 to the music stream's maximum, so a progress value is
                // directly a volume index.
                volumeSlider.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                volumeSlider.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                // The listener is attached after setProgress, so setting the starting position
                // does not call setMediaVolume.
                volumeSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Every change of position sets the music volume at once, not only when
                        // the drag ends.
                        setMediaVolume(progress);
                    }
                });

                builder.setNegativeButton(stopCastingButtonTitle, new OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        // The callback is told first, then the dialog closes and the volume
                        // captured earlier is restored; closing the dialog another way keeps the
                        // slider's volume.
                        callback.onStopCastingClicked();
                        dialog.dismiss();
                        setMediaVolume(previousVolume);
                    }
                });
                showDialog(builder);
                
            }
        });
    }
    
    /**
     * Convenience method to display an exit dialog
     * 
     * @param callback the exit callback
     */
    public void showExitPrompt(final AlertCallback callback) {
        logger.trace("showExitPrompt({})", callback);

        // Positive runs exitAction and the caller is not told; every other button id, and a cancel
        // reported as negative, goes to the caller's callback.
        AlertCallback exitCallback = new AlertCallback() {
            @Override
            public void onAlertButtonClicked(final int buttonId) {
                if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                    exitAction.run();
                } else {
                    callback.onAlertButtonClicked(buttonId);
                }
            }
        };

        // Empty args mean no placeholders are filled; a missing key gives a null text, and a null
        // button label drops that button.
        String[] args = new String[0];
        final String title = getString("exit_prompt_title", args);
        final String message =  getString("exit_prompt_message", args);
        final String btnPos = getString("exit_prompt_button_exit", args);
        final String btnNeg = getString("exit_prompt_button_cancel", args);

        // Only exit and cancel buttons are shown.
        showAlert(exitCallback, title, message, btnPos, btnNeg, null);
        
    }
    
    /**
     * Convenience method to display a notification prompt dialog
     * 
     * @param callback - the callback delegate for handling user response
     */
    public void showNotificationPrompt(final AlertCallback callback) {
        logger.trace("showNotificationPrompt({})", callback);

        String[] args = new String[0];
        final String title = getString("notification_prompt_title", args);
        final String message = getString("notification_prompt_message", args);
        final String btnPos = getString("notification_prompt_button_yes", args);
        final String btnNeg = getString("notification_prompt_button_no", args);

        // Unlike the exit prompt, every button press goes straight to the caller's callback.
        showAlert(callback, title, message, btnPos, btnNeg, null);
    }
    
    /**
     * Display a quick message
     * 
     * @param message String to display
     */
    public void showToast(final String message) {
        logger.trace("showToast({})", message);
        CoreUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the application context, so the toast does not depend on the current
                // activity.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    public void startIndeterminateProgress(final int gravity) {
        logger.trace("startIndeterminateProgress({})", gravity);
        CoreUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new bar is made on each call but attached only if the slot is empty, so
                // repeated starts leave a single spinner on screen and the extra bar is dropped.
                final ProgressBar progress = new ProgressBar(context);
                if (indeterminateProgress.compareAndSet(null, progress)) {
                    progress.setIndeterminate(true);
                    LinearLayout linearLayout = new LinearLayout(context);
                    // The gravity places the bar inside a wrapper sized width by height.
                    linearLayout.setGravity(gravity);
                    linearLayout.addView(progress);
                    // addContentView lays the wrapper over the activity's existing content instead
                    // of replacing it.
                    platformEnvironment.getCurrentActivity().getWindow().addContentView(linearLayout, new ViewGroup.LayoutParams(width, height));
                }
            }
        });
    }

    public void stopIndeterminateProgress() {
        logger.trace("stopIndeterminateProgress()");
        CoreUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the slot atomically means a second stop finds null and does nothing,
                // and a later start can install a fresh bar.
                final ProgressBar progress = indeterminateProgress.getAndSet(null);
                if (progress != null) {
                    // The parent is the wrapper layout, which is removed from the content view
                    // together with the bar.
                    final ViewGroup v = (ViewGroup) progress.getParent();
                    if (v != null) {
                        v.removeView(progress);
                        // The instanceof test also covers a wrapper that has no parent.
                        if (v.getParent() instanceof ViewGroup) {
                            ((ViewGroup) v.getParent()).removeView(v);
                        }
                    }
                }
            }
        });
    }

}
