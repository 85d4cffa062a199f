/*
 * Shows a form built from the offer response's required-information list, checks the user's
 * answers, and hands them to the offer holder to request offers. onCreate first confirms that the
 * helper, the offer holder and the current offers exist. It then adds one label and one input per
 * requirement to the form container, wires the submit button, and styles the title, background,
 * button and footer from the response's form UI data. Five image slots each report once to
 * imageLoadFinished, and the form stays hidden behind the progress bar until all five have
 * reported. The footer opens its link in an embedded web view that back or the close button
 * dismisses, and the offers listener finishes the activity with a result code once the submitted
 * request completes.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.draratix.android.R;
import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.api.data.Image;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.api.data.Requirement;
import com.draratix.android.sdk.api.data.UserInfoForm;
import com.draratix.android.sdk.api.data.Value;
import com.draratix.android.sdk.api.data.prequal.Footer;
import com.draratix.android.sdk.utility.DraraTixErrorType;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.ImageCacheManager;
import com.draratix.android.sdk.utility.OnOffersAvailableBaseImpl;
import com.draratix.android.sdk.utility.OnOffersAvailableResponseImpl;
import com.draratix.android.sdk.utility.OnOffersAvailableResponseListener;
import com.draratix.android.sdk.utility.SizeConstraint;
import com.draratix.android.sdk.utility.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * <h1>DraraTixRequiredInformationActivity</h1>
 * <p>This activity is displayed to the user if the offer from ads server has provided a set of required information to show the offer.</p>
 */
public class DraraTixRequiredInformationActivity extends Activity {

    // Required for dp conversion
    float density;

    // The number of images that need to finish loading to eliminate a loading screen.
    private int pendingImageCount = 5;

    // Reference to the scroller on the page.
    private ScrollView scroller;
    // Reference to the container for the form elements.
    private LinearLayout formContainer;
    // Reference to the title background used by the form.
    FrameLayout titleBackground;
    // Reference to the background used by the form.
    LinearLayout infoBackground;
    // Reference to the title transition used by the form.
    ImageView titleTransition;

    // Reference to the submit button for the form.
    Button submitButton;
    // Reference to the loading progress bar.
    private ProgressBar progressBar;

    // Reference to the footer container.
    private LinearLayout footerContainer;
    // Reference to the footer image view.
    ImageView footerImageView;
    // Reference to the footer text view.
    private TextView footerTextView;

    // Reference to the offer footer image.
    ImageView footerImage;

    // Reference to the webview.
    WebView webView;
    // Reference used to determine if navigation is happening.
    boolean webViewNavigating = false;
    // Reference to the container for the webview.
    LinearLayout webViewContainer;

    // Reference to the dialog.
    DatePickerDialog datePickerDialog;

    // Reference to calendar instance
    Calendar calendar;

    // Reference to previously selectedDate
    SelectedDate selectedDate;

    // Reference used for tracking when the offer has already been requested.
    boolean offerSubmitted = false;

    // The offers response currently held by the offer holder.
    OffersAvailableResponse offersResponse = null;

    // Reference to the title text view.
    private TextView titleTextView;

    /**
     * Input filter that accepts an edit only when the text it would produce parses as an int no
     * greater than the upper of the bounds given at construction; the lower bound is checked on
     * submit. The bounds may be passed in either
     * order. Returning null keeps the edit as typed, and returning an empty string drops it.
     */
    static final class NumberRangeFilter implements InputFilter {

        private int min;
        private int max;

        NumberRangeFilter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The inserted text replaces the edited span of the current text. Example with
                // bounds 1 and 120: dest "2" plus source "5" at the end gives 25, which is
                // accepted. A result beyond int range throws and falls through to rejection.
                int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
                boolean isInRange;
                // Only the upper bound is checked, since a partly typed value may be below the
                // lower bound. When max is not above min, min is the upper bound.
                if (this.max > this.min) {
                    isInRange = (input <= this.max);
                } else {
                    isInRange = (input <= this.min);
                }
                if (isInRange) {
                    return null;
                }
            } catch (NumberFormatException nfe) {
                // Any parse failure is logged here and then rejected by the empty return below.
                nfe.printStackTrace();
            }
            return "";
        }
    }

    /**
     * <p>Called when the activity is first created.</p>
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).  Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Density scales the dp margins used for the form rows. At density 1.5, a 10 dp margin
        // becomes 15 px after the int cast truncates.
        final DisplayMetrics metrics = DraraTixRequiredInformationActivity.this.getResources().getDisplayMetrics();
        density = metrics.density;

        // If DraraTixHelper.getInstance() returns null at this point, something weird happened, so we'll cancel the offer.
        if(DraraTixHelper.getInstance() == null) {
            DraraTixLog.w("Cancelling offer because DraraTixHelper is null.");
            // Result code 2 is set on each early exit in this chain. No branch of the chain except
            // the last builds the form.
            this.setResult(2);
            this.finish();
        }

        // If the offer holder is somehow null when this activity starts up, we can't do anything. Cancel.
        else if(DependencyHolder.getInstance().getDraraTixOfferHolder() == null) {
            DraraTixLog.w("DraraTixOfferHolder instance is null when creating DraraTixOfferViewerActivity. Cancelling offer.");
            this.setResult(2);
            this.finish();
        }

        // If we are recreated for some reason (like a screen orientation rotation), then we can't resume an existing offer.
        else if(savedInstanceState != null) {
            DraraTixLog.d("Cancelling offer because activity was destroyed.");
            this.setResult(2);
            this.finish();
        }

        // All checks passed
        else {
            // Retrieve the current offers from the offer holder
            offersResponse = DependencyHolder.getInstance().getDraraTixOfferHolder().getCurrentOffers();
            if (offersResponse == null) {
                // This should never happen
                DependencyHolder.getInstance().apiHelper.sendClientError(DraraTixErrorType.HYPRErrorTypeSDKInternalError, "Offer is null inside the bundle", 5);
                this.finish();
                return;
            }

            // The inflated layout supplies every view looked up below, so those lookups must come
            // after this call.
            this.setContentView(R.layout.prequal_layout);

            calendar = Calendar.getInstance();
            // Sets the date picker's starting date: the same month and day, twenty years before
            // the current year. The month is zero-based, as Calendar returns it.
            selectedDate = new SelectedDate(calendar.get(Calendar.YEAR) - 20, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            webView = (WebView)findViewById(R.id.draratix_webview);
            // Overview mode with a wide viewport zooms loaded pages out to fit the screen width.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // webViewNavigating is set just before each programmatic load, either the
                    // footer link or the blank page. Clearing history once that load finishes
                    // means back never returns to a page from an earlier visit, and the first page
                    // of a new visit has nothing to go back to.
                    if(webViewNavigating) {
                        webViewNavigating = false;
                        webView.clearHistory();
                    }
                    super.onPageFinished(view, url);
                }
            });
            // The close button hides the container and blanks the page through closeWebView.
            ImageView closeWebViewButton = (ImageView)findViewById(R.id.draratix_close_button);
            closeWebViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DraraTixLog.d("Closing new window.");
                    closeWebView();
                }
            });

            webViewContainer = (LinearLayout)findViewById(R.id.draratix_webview_container);
            infoBackground = (LinearLayout) findViewById(R.id.draratix_info_background);
            scroller = (ScrollView) findViewById(R.id.draratix_scroller);
            formContainer = (LinearLayout) findViewById(R.id.draratix_form_container);
            titleBackground = (FrameLayout) findViewById(R.id.draratix_title_background);
            titleTextView = (TextView) findViewById(R.id.draratix_title_textview);
            titleTransition = (ImageView)this.findViewById(R.id.draratix_title_transition);
            progressBar = (ProgressBar) findViewById(R.id.draratix_progress);

            footerContainer = (LinearLayout) findViewById(R.id.draratix_info_footer);
            footerImageView = (ImageView) findViewById(R.id.draratix_info_footer_image);
            footerTextView = (TextView) findViewById(R.id.draratix_info_footer_textview);

            // Create the form describing the required information
            final List<Requirement> requiredInformation = offersResponse.requiredInformation;
            if (offersResponse != null) {
                // Building views requires the main thread, and the assertion checks this before
                // any form view is created.
                Utils.assertRunningOnMainThread();
                // One label and one input are added per requirement, in list order. Each input is
                // tagged with its Requirement object, so getRequirementValue can find it again
                // with findViewWithTag.
                for (final Requirement requirement : requiredInformation) {
                    TextView label = new TextView(DraraTixRequiredInformationActivity.this);
                    label.setText(requirement.title);
                    label.setTextSize(18);
                    label.setTextColor(Color.WHITE);
                    label.setShadowLayer(1, 1, 1, Color.BLACK);
                    final LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Label margins are 10 dp on the left, 5 dp on top and bottom, and none on the
                    // right.
                    labelParams.setMargins((int) (10 * density), (int) (5 * density), 0, (int) (5 * density));

                    // The submit button comes from the layout. The lookup repeats on each pass but
                    // returns the same view.
                    submitButton = (Button) findViewById(R.id.draratix_submit_button);
                    // Requirement types other than the three handled here add nothing to the form.
                    switch (requirement.type) {
                        case NaturalNumber:
                            final EditText edit = new EditText(DraraTixRequiredInformationActivity.this);
                            edit.setContentDescription(requirement.name);
                            edit.setTag(requirement);
                            // The number input type plus the digits-only key listener limit entry
                            // to 0 to 9, so no sign or decimal point ever reaches the range
                            // filter.
                            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                            if (requirement.hint != null) {
                                edit.setHint(requirement.hint);
                            }

                            InputFilter rangeFilter = new NumberRangeFilter(requirement.min, requirement.max);
                            // The length cap equals the digit count of max, so max 120 allows at
                            // most 3 characters. Both filters run on every edit.
                            InputFilter maxLengthFilter = new InputFilter.LengthFilter(String.valueOf(requirement.max).length());

                            edit.setFilters(new InputFilter[]{rangeFilter, maxLengthFilter});

                            edit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                            final LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            valueParams.setMargins((int) (10 * density), (int) (5 * density), (int) (10 * density), (int) (5 * density));
                            formContainer.addView(label, labelParams);
                            formContainer.addView(edit, valueParams);
                            break;

                        case Date:
                            final EditText editDate = new EditText(DraraTixRequiredInformationActivity.this);
                            editDate.setContentDescription(requirement.name);
                            editDate.setTag(requirement);
                            // The field is not focusable, so tapping it never raises the keyboard.
                            // The click listener opens a date picker instead.
                            editDate.setFocusable(false);
                            editDate.setFocusableInTouchMode(false);
                            editDate.setClickable(true);
                            if (requirement.hint != null) {
                                editDate.setHint(requirement.hint);
                            }

                            editDate.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The real listener is wrapped so that its reference can be
                                    // cut when the dialog's window detaches.
                                    final DetachableSetListener listener = DetachableSetListener.wrap(new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                            // Formats the picked date as yyyy-MM-dd with US locale
                                            // digits. Year 1995, monthOfYear 4 and day 7 become
                                            // 1995-05-07, because Calendar months start at 0.
                                            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                            // clear() resets every field, time included, so the
                                            // shared calendar holds only the picked date before
                                            // set() runs.
                                            calendar.clear();
                                            calendar.set(year,monthOfYear,dayOfMonth);

                                            final Date date = calendar.getTime();
                                            final String formattedDate = dateFormat.format(date);

                                            // The text of this field is what getRequirementValue
                                            // later returns for the Date requirement.
                                            editDate.setText(formattedDate);

                                            // Storing the choice makes the next dialog open on the
                                            // last picked date instead of the default.
                                            selectedDate.year   = year;
                                            selectedDate.month  = monthOfYear;
                                            selectedDate.day    = dayOfMonth;
                                        }
                                    });

                                    // A new dialog is built on every tap. The field keeps only the
                                    // latest dialog, and that is the one onStop dismisses.
                                    datePickerDialog = new DatePickerDialog(DraraTixRequiredInformationActivity.this, listener,
                                            selectedDate.year, selectedDate.month, selectedDate.day);
                                    datePickerDialog.setTitle(requirement.title);
                                    // Showing a dialog for an activity that is already finishing
                                    // can fail, so the show is skipped in that case.
                                    if(!isFinishing()) {
                                        datePickerDialog.show();
                                    }
                                    datePickerDialog.getWindow().getDecorView().getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
                                        @Override
                                        public void onWindowAttached() {}

                                        @Override
                                        public void onWindowDetached() {
                                            // After detach, the wrapper drops any further date
                                            // callbacks instead of forwarding them to this
                                            // activity's listener.
                                            listener.delegate = null;
                                        }
                                    });
                                }
                            });

                            final LinearLayout.LayoutParams valueParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            valueParams1.setMargins((int) (10 * density), (int) (5 * density), (int) (10 * density), (int) (5 * density));
                            formContainer.addView(label, labelParams);
                            formContainer.addView(editDate, valueParams1);
                            break;

                        case SingleSelectSet:
                            final RadioGroup group = new RadioGroup(DraraTixRequiredInformationActivity.this);
                            group.setTag(requirement);
                            // Each radio button carries its option's value as tag and its label as
                            // text. getRequirementValue returns the tag of the checked button.
                            for (Value value : requirement.values) {
                                RadioButton button = new RadioButton(DraraTixRequiredInformationActivity.this);
                                button.setTag(value.value);
                                button.setText(value.label);
                                group.addView(button);
                            }
                            formContainer.addView(label, labelParams);
                            // The group reuses the label's wrap-content params and margins.
                            formContainer.addView(group, labelParams);
                            break;
                    }
                }

                // The first matching state wins, so the pressed entry must come before the
                // wildcard. Text is white while pressed and black otherwise.
                final ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_pressed},
                                StateSet.WILD_CARD,
                        },
                        new int[] {
                                Color.WHITE,
                                Color.BLACK,
                        }
                );

                // These text colours apply whatever background the button ends up with, including
                // the image set later.
                submitButton.setTextColor(colorStateList);
                submitButton.setShadowLayer(1, 1, 1, Color.GRAY);

                // Checks every requirement in order and stops at the first failure. It submits
                // only once, until onStop resets the flag.
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.assertRunningOnMainThread();
                        // Gather up the values and validate. If all is valid, make the request to check for offers
                        boolean valid = true;
                        // Store a local copy of the pairs so we can notify the API if needed.
                        Map<String, String> pairs = new HashMap<>();
                        // An empty or unset value makes the form invalid and ends the loop, so a
                        // partly filled form is never submitted.
                        for (Requirement requirement : requiredInformation) {
                            final String value = getRequirementValue(requirement);
                            if (value == null || value.length() == 0) {
                                valid = false;
                                DraraTixLog.v("Requirement not entered: " + requirement.name);
                                break;
                            }

                            switch (requirement.type) {
                                case NaturalNumber:
                                    try {
                                        // A value that fails to parse, or falls outside min to
                                        // max, marks the form invalid. Only values that pass this
                                        // check are stored in pairs.
                                        int naturalNumber = Integer.parseInt(value);
                                        if (naturalNumber < requirement.min || naturalNumber > requirement.max) {
                                            valid = false;
                                            DraraTixLog.v("Requirement not entered: " + requirement.name);
                                            // This break leaves only the switch. The valid check
                                            // after the switch is what ends the loop.
                                            break;
                                        } else {
                                            pairs.put(requirement.name, value);
                                        }
                                    } catch (NumberFormatException e) {
                                        valid = false;
                                        DraraTixLog.v("Requirement not parsable: " + requirement.name);
                                        break;
                                    }

                                    break;

                                case Date:
                                case SingleSelectSet:
                                    pairs.put(requirement.name, value);
                                    break;
                            }

                            // Ends the loop after a failure that was flagged inside the switch.
                            if (!valid) {
                                break;
                            }
                        }

                        // offerSubmitted blocks repeat requests while one is pending. A second tap
                        // only shows the wait message.
                        if (valid && !offerSubmitted) {
                            offerSubmitted = true;
                            // Notify the API
                            DependencyHolder.getInstance().getDraraTixOfferHolder().offerHasBeenShown();
                            // Save the values
                            final Set<String> keys = pairs.keySet();
                            // Each checked name and value pair is handed to the offer holder
                            // before the request below is made.
                            for (String key: keys) {
                                String value = pairs.get(key);
                                DependencyHolder.getInstance().getDraraTixOfferHolder().addToRequiredInformation(key, value);
                            }

                            // Request an offer
                            DependencyHolder.getInstance().getDraraTixOfferHolder().requestOffersFromPrequal(offersListener, "userInfoSubmission", offersResponse);
                        } else {
                            // The wait message takes priority whenever a submit is pending, even
                            // if some fields are now empty.
                            String message;
                            if (offerSubmitted) {
                                message = getResources().getString(R.string.MSG_PLEASE_WAIT);
                            } else {
                                message = getResources().getString(R.string.MSG_PLEASE_FILL_IN_ALL_FIELDS);
                            }
                            Toast.makeText(DraraTixRequiredInformationActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            // footerImage is a different view from footerImageView. footerImage receives the
            // form's footer_image, while footerImageView shows the footer's own portrait image.
            footerImage = (ImageView) findViewById(R.id.draratix_footer_image);
            // All of the styling and image loading below runs only when the response carries form
            // UI data.
            if (offersResponse.uiComponents != null && offersResponse.uiComponents.userInfoForm != null) {
                final UserInfoForm userInfoForm = offersResponse.uiComponents.userInfoForm;
                Utils.assertRunningOnMainThread();
                titleTextView.setText(userInfoForm.title);
                // The title colour is built from the form's title_color at full alpha.
                titleTextView.setTextColor(DraraTixViewUtilities.getColor(1.0f, userInfoForm.title_color));
                titleTextView.setTextSize(userInfoForm.title_size);

                // Every form image below is requested sized for the current display width.
                final int displayWidth = DraraTixViewUtilities.displayWidth(this);

                // Fetch the background image and color the text or take an image that works with the title text
                if (userInfoForm.background_image != null) {

                    // This is slot 1 of the five counted by imageLoadFinished. The callbacks post
                    // their view work with runOnUiThread, which both view changes and
                    // imageLoadFinished's main-thread assertion need.
                    DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.background_image, SizeConstraint.forWidth(displayWidth), new ImageCacheManager.OnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(String imageUrl, Object opaqueData) {
                            final Image image = (Image) opaqueData;
                            // Switch to UI thread
                            DraraTixLog.v("onImageLoaded()");
                            DraraTixRequiredInformationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DraraTixLog.v("run()");
                                    // The drawable is drawn from the cache entry for the loaded
                                    // image's url.
                                    infoBackground.setBackground(DraraTixViewUtilities.createSpriteSheetDrawable(image, -1, ImageCacheManager.getInstance().getBitmapFromCache(image.url)));
                                    imageLoadFinished();
                                }
                            });
                        }

                        @Override
                        public void onLoadFailure(String imageUrl, Object opaqueData) {
                            // On failure the background falls back to the plain colour and alpha,
                            // and the slot still reports.
                            DraraTixRequiredInformationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Set background color.
                                    infoBackground.setBackgroundColor(DraraTixViewUtilities.getColor(userInfoForm.background_alpha, userInfoForm.background_color));
                                    imageLoadFinished();
                                }
                            });
                        }
                    });
                } else {
                    // Set background color.
                    infoBackground.setBackgroundColor(DraraTixViewUtilities.getColor(userInfoForm.background_alpha, userInfoForm.background_color));
                    // With no image, the colour is set at once and the slot reports immediately,
                    // so the count still drops by one.
                    imageLoadFinished();
                }

                // Fetch the background image and color the text or take an image that works with the title text.
                if (userInfoForm.title_background_image != null) {
                    // This is slot 2, the title background. On failure the layout's own background
                    // stays and the slot only reports.
                    DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.title_background_image, SizeConstraint.forWidth(displayWidth), new ImageCacheManager.OnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(String imageUrl, Object opaqueData) {
                            final Image image = (Image) opaqueData;
                            // Switch to UI thread
                            DraraTixLog.v("onImageLoaded()");
                            DraraTixRequiredInformationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DraraTixLog.v("run()");
                                    titleBackground.setBackground(DraraTixViewUtilities.createSpriteSheetDrawable(image, -1, ImageCacheManager.getInstance().getBitmapFromCache(image.url)));
                                    imageLoadFinished();
                                }
                            });
                        }

                        @Override
                        public void onLoadFailure(String imageUrl, Object opaqueData) {
                            DraraTixRequiredInformationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageLoadFinished();
                                }
                            });
                        }
                    });
                } else {
                    imageLoadFinished();
                }

                // This is slot 3, which sets the form's footer_image as the background of
                // footerImage when that view exists.
                if (userInfoForm.footer_image != null) {
                    DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.footer_image, SizeConstraint.forWidth(displayWidth), new ImageCacheManager.OnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(String imageUrl, Object opaqueData) {
                            final Image image = (Image) opaqueData;
                            // Switch to UI thread
                            DraraTixLog.v("onImageLoaded()");
                            DraraTixRequiredInformationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DraraTixLog.v("run()");
                                    if (footerImage != null) {
                                        footerImage.setBackground(DraraTixViewUtilities.createSpriteSheetDrawable(image, -1, ImageCacheManager.getInstance().getBitmapFromCache(image.url)));
                                    }
                                    imageLoadFinished();
                                }
                            });
                        }

                        @Override
                        public void onLoadFailure(String imageUrl, Object opaqueData) {
                            DraraTixRequiredInformationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageLoadFinished();
                                }
                            });
                        }
                    });
                } else {
                    imageLoadFinished();
                }

                // This is slot 4, the submit button image. A success or a failure each report
                // exactly once.
                if (userInfoForm.submit_button_image != null) {
                    DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.submit_button_image, SizeConstraint.forWidth(displayWidth), new ImageCacheManager.OnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(String imageUrl, Object opaqueData) {
                            DraraTixRequiredInformationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The opaque data is cast to the Image chosen for the
                                    // requested size.
                                    final Image submitButtonImage = (Image) opaqueData;
                                    // Apply the image as the button background.
                                    submitButton.setBackground(DraraTixViewUtilities.createColorOverlayStatelistDrawableForSize(submitButtonImage));
                                    // Once it has an image background, the button is widened to
                                    // match its parent.
                                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    submitButton.setLayoutParams(params);
                                    // Adding 0.5 before the cast rounds 10 dp to the nearest
                                    // pixel. At density 2.75, 27.5 plus 0.5 gives 28 px.
                                    submitButton.setPadding((int)(0.5f + 10*density),(int)(0.5f + 10*density),(int)(0.5f + 10*density),(int)(0.5f + 10*density));
                                    imageLoadFinished();
                                }
                            });
                        }

                        @Override
                        public void onLoadFailure(String imageUrl, Object opaqueData) {
                            DraraTixRequiredInformationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DraraTixLog.v("Image [" + imageUrl + "] failed to load");
                                    imageLoadFinished();
                                }
                            });
                        }
                    });
                } else {
                    imageLoadFinished();
                }

                // This is slot 5, the title transition. With the four slots above, it matches the
                // starting count of five.
                if (userInfoForm.title_transition_image != null) {
                    DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.title_transition_image, SizeConstraint.forWidth(displayWidth), new ImageCacheManager.OnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(String s, Object opaqueData) {
                            DraraTixRequiredInformationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Image image = (Image) opaqueData;
                                    if (titleTransition != null) {
                                        titleTransition.setBackground(DraraTixViewUtilities.createSpriteSheetDrawable(image, -1, ImageCacheManager.getInstance().getBitmapFromCache(image.url)));
                                    }
                                    imageLoadFinished();
                                }
                            });
                        }

                        @Override
                        public void onLoadFailure(String s, Object opaqueData) {
                            DraraTixRequiredInformationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DraraTixLog.v("Image [" + s + "] failed to load");
                                    imageLoadFinished();
                                }
                            });
                        }
                    });
                } else {
                    imageLoadFinished();
                }

                // The footer block is independent of the five image slots. It only sets up views,
                // and imageLoadFinished reveals them later.
                final Footer footer = offersResponse.uiComponents.userInfoForm.footer;

                if (footer != null) {
                    // Margin list entry 0 sets the left and right margins, and entry 1 sets the
                    // top only; the bottom margin stays 0. Both lists need at least two entries,
                    // or get() throws.
                    final int margin0 = DraraTixViewUtilities.convertDpToPixel(footer.style.margin.get(0).intValue(), this);
                    final int margin1 = DraraTixViewUtilities.convertDpToPixel(footer.style.margin.get(1).intValue(), this);

                    // Create the footer div of the page.
                    final LinearLayout.LayoutParams footerContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
                    footerContainerParams.setMargins(margin0, margin1, margin0, 0);
                    footerContainer.setLayoutParams(footerContainerParams);
                    // The border width becomes both the padding and the stroke width, which keeps
                    // the content inside the drawn border.
                    final int borderSize = DraraTixViewUtilities.convertDpToPixel(footer.style.border.borderWidth, this);
                    footerContainer.setPadding(borderSize, borderSize, borderSize, borderSize);
                    GradientDrawable innerBorder = new GradientDrawable();
                    innerBorder.setShape(GradientDrawable.RECTANGLE);
                    innerBorder.setColor(DraraTixViewUtilities.parseColor(footer.style.backgroundColor));
                    innerBorder.setStroke(borderSize, DraraTixViewUtilities.parseColor(footer.style.border.borderColor));
                    footerContainer.setBackground(innerBorder);
                    // Loads the footer link into the embedded web view only when the URL passes
                    // Utils.isValidUrl. The flag makes onPageFinished clear history once the page
                    // loads.
                    footerContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Utils.isValidUrl(footer.url)) {
                                webViewNavigating = true;
                                webView.loadUrl(footer.url);
                                webViewContainer.setVisibility(View.VISIBLE);
                            } else {
                                DraraTixLog.e("Footer url is invalid.");
                            }
                        }
                    });

                    // Create the footer text and image.
                    final int padding0 = DraraTixViewUtilities.convertDpToPixel(footer.style.padding.get(0).intValue(), this);
                    // Padding list entry 0 gives the horizontal margins around the footer text,
                    // and entry 1 the vertical ones.
                    final int padding1 = DraraTixViewUtilities.convertDpToPixel(footer.style.padding.get(1).intValue(), this);
                    final LinearLayout.LayoutParams footerTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    footerTextViewParams.setMargins(padding0, padding1, padding0, padding1);

                    final DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // The font size is a share of the screen height in pixels, truncated. For
                    // example, 1920 px with fontSizePercentage 0.02 gives 38.4, so 38 px, applied
                    // as raw pixels below.
                    final int fontSize = (int) (((float) displayMetrics.heightPixels) * footer.style.font.fontSizePercentage);

                    footerTextView.setText(footer.text);
                    footerTextView.setTextColor(DraraTixViewUtilities.parseColor(footer.style.font.fontColor));
                    footerTextView.setTextAlignment(DraraTixViewUtilities.parseTextAlignment(footer.style.font.textAlignment));
                    footerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    // textLineHeight is extra spacing added to each line, with a multiplier of 1.
                    footerTextView.setLineSpacing(footer.style.font.textLineHeight, 1.0f);
                    footerTextView.setLayoutParams(footerTextViewParams);

                    // The footer image appears only when a portrait URL exists. Its size comes
                    // from the footer's width and height in dp, and it has no right margin.
                    if (footer.image != null && footer.image.portraitUrl != null) {
                        final LinearLayout.LayoutParams footerImageViewParams = new LinearLayout.LayoutParams(
                                DraraTixViewUtilities.convertDpToPixel(footer.image.width, this), DraraTixViewUtilities.convertDpToPixel(footer.image.height, this)
                        );
                        footerImageViewParams.setMargins(padding0, padding1, 0, padding1);
                        footerImageView.setLayoutParams(footerImageViewParams);

                        // This fetch is not one of the five counted slots, so the form may appear
                        // before the image arrives. A failure is only logged.
                        ImageCacheManager.getInstance().fetchAndNotify(footer.image.portraitUrl, new ImageCacheManager.OnImageLoadedListener() {
                            @Override
                            public void onImageLoaded(final String s, Object opaqueData) {
                                DraraTixLog.v("onImageLoaded()");
                                DraraTixRequiredInformationActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DraraTixLog.v("run()");
                                        if (footerImageView != null) {
                                            footerImageView.setImageBitmap(ImageCacheManager.getInstance().getBitmapFromCache(s));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onLoadFailure(String s, Object opaqueData) {
                                DraraTixLog.w("Footer image failed to load");
                            }
                        }, null);
                    }

                }
            } else {
                scroller.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            // The impression for the user-info screen is sent only on this path, after the form
            // has been set up. Every early exit above skips it.
            DependencyHolder.getInstance().apiHelper.sendTrackImpression("userInfo", null, null, 0, 0, 0, 0);
        }
    }

    @Override
    protected void onStop() {
        // Checks if the user leaves the app before getting an offer for a prequal.
        offerSubmitted = false;
        // Close datepicker.
        if (datePickerDialog != null) {
            // Any open date picker is closed when the activity stops.
            datePickerDialog.dismiss();
        }
        // Resetting offerSubmitted above lets the user submit again after leaving and returning.
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // First check the state of the webview and back out of it if needed.
        if (webViewContainer.getVisibility() == View.VISIBLE) {
            // Back first walks the web view's history and then closes the web view. Only when the
            // web view is hidden does back leave the activity.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                closeWebView();
                webViewContainer.setVisibility(View.GONE);
            }
        } else {
            // Result 2 is set when the held response has no offers. Otherwise result 4 is set,
            // with the launching intent returned as data.
            if (offersResponse.offers == null || offersResponse.offers.size() <= 0) {
                this.setResult(2);
            } else {
                this.setResult(4, getIntent());
            }
            super.onBackPressed();
        }
    }

    /**
     * Created together with the instance and passed to requestOffersFromPrequal. Offers and no
     * offers both finish with result 3, and an error finishes with result 2.
     */
    OnOffersAvailableBaseImpl offersListener = new OnOffersAvailableResponseImpl(new OnOffersAvailableResponseListener() {
        @Override
        public void onOffersAvailable(OffersAvailableResponse o) {
            Utils.assertRunningOnMainThread();
            DraraTixRequiredInformationActivity.this.setResult(3);
            DraraTixRequiredInformationActivity.this.finish();
        }

        @Override
        public void onNoOffersAvailable(OffersAvailableResponse o) {
            Utils.assertRunningOnMainThread();
            DraraTixRequiredInformationActivity.this.setResult(3);
            DraraTixRequiredInformationActivity.this.finish();
        }

        @Override
        public void onError(int errorCode, Exception e) {
            Utils.assertRunningOnMainThread();
            DraraTixRequiredInformationActivity.this.setResult(2);
            DraraTixRequiredInformationActivity.this.finish();
        }
    });

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On each finger-down outside the focused text field's on-screen rectangle, focus is
        // cleared and the keyboard is hidden.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                // The raw event coordinates and the global visible rect are both in screen space,
                // so they can be compared directly.
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the touched view still receives it.
        return super.dispatchTouchEvent(event);
    }

    final String getRequirementValue(Requirement requirement) {
        // Looks up the input by its Requirement tag and returns its current text, or, for a radio
        // group, the tag of the checked button. It returns null when no button is checked or no
        // matching field is found, and the submit handler treats null as not filled in.
        Utils.assertRunningOnMainThread();
        switch (requirement.type) {
            case SingleSelectSet:
                // findViewWithTag matches a tag equal to the requirement, so the lookup must pass
                // the same Requirement that was set when the form was built.
                RadioGroup radioGroup = (RadioGroup) formContainer.findViewWithTag(requirement);
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    RadioButton button = (RadioButton) radioGroup.getChildAt(i);
                    if (button.isChecked()) {
                        return (String) button.getTag();
                    }
                }

                break;

            case NaturalNumber:
                final EditText edit = (EditText) formContainer.findViewWithTag(requirement);
                if (edit != null) {
                    return edit.getText().toString();
                }

                break;

            case Date:
                final EditText editDate = (EditText) formContainer.findViewWithTag(requirement);
                if (editDate != null) {
                    return editDate.getText().toString();
                }
                break;
        }

        return null;
    }

    // Helper method for determining when all requried images are done loading.
    final void imageLoadFinished() {
        // Counts down pendingImageCount, which starts at 5, once per image slot. Example: with
        // only a background image, the four absent slots report during onCreate, taking the count
        // from 5 to 1, and the background callback brings it to 0, which reveals the form. It must
        // run on the main thread because it changes views.
        Utils.assertRunningOnMainThread();
        DraraTixLog.v("Image loaded");
        pendingImageCount--;
        if (pendingImageCount <= 0) {
            scroller.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // The footer container is revealed only together with the rest of the form, and only
            // when a footer is defined.
            if (offersResponse.uiComponents.userInfoForm.footer != null) {
                footerContainer.setVisibility(View.VISIBLE);
            }
        } else {
            DraraTixLog.v(" - " + pendingImageCount + " left");
        }
    }

    /**
     * Hides the webview container and loads a blank page into the webview.
     */
    private void closeWebView() {
        // Loading about:blank with the flag set clears the page and, once it finishes, the back
        // history, so the next footer visit starts fresh.
        DraraTixLog.d("Closing new window.");
        webViewContainer.setVisibility(View.GONE);
        webViewNavigating = true;
        webView.loadUrl("about:blank");
    }

    @Override
    public void onDestroy() {
        // webView is null when onCreate exited before inflating the layout.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Fills the image cache with the form images ahead of time. Each image is fetched sized for
     * both the display width and the display height, so either orientation finds a fit. No
     * listener is passed, since nothing waits on the result.
     */
    static public void preloadRequiredImages(OffersAvailableResponse offersResponse, Context context) {
        Utils.assertRunningOnMainThread();

        final int displayWidth = DraraTixViewUtilities.displayWidth(context);
        final int displayHeight = DraraTixViewUtilities.displayHeight(context);

        if (offersResponse.uiComponents != null && offersResponse.uiComponents.userInfoForm != null) {
            final UserInfoForm userInfoForm = offersResponse.uiComponents.userInfoForm;
            if (userInfoForm.background_image != null) {
                DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.background_image, SizeConstraint.forWidth(displayWidth), null);
                DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.background_image, SizeConstraint.forWidth(displayHeight), null);
            }

            if (userInfoForm.footer_image != null) {
                DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.footer_image, SizeConstraint.forWidth(displayWidth), null);
                DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.footer_image, SizeConstraint.forWidth(displayHeight), null);
            }

            if (userInfoForm.submit_button_image != null) {
                // The submit button image is sized 20 px narrower than the display in each case.
                DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.submit_button_image, SizeConstraint.forWidth(displayWidth - 20), null);
                DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.submit_button_image, SizeConstraint.forWidth(displayHeight - 20), null);
            }

            if (userInfoForm.title_background_image != null) {
                DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.title_background_image, SizeConstraint.forWidth(displayWidth), null);
                DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.title_background_image, SizeConstraint.forWidth(displayHeight), null);
            }
        }
    }

    /**
     * Holds the last date chosen in the picker, with the month zero-based as in Calendar. All date
     * fields on the form share it.
     */
    final static class SelectedDate {
        int year;
        int month;
        int day;

        SelectedDate(int y, int m, int d) {
            this.year = y;
            this.month = m;
            this.day = d;
        }
    }

    /**
     * Forwards date callbacks to a delegate that can be set to null. Once the delegate is cleared,
     * onDateSet does nothing.
     */
    public static final class DetachableSetListener implements DatePickerDialog.OnDateSetListener {

        DatePickerDialog.OnDateSetListener delegate;

        private DetachableSetListener(DatePickerDialog.OnDateSetListener delegate) {
            this.delegate = delegate;
        }

        /**
         * Static factory, since the constructor is private.
         */
        public static DetachableSetListener wrap(DatePickerDialog.OnDateSetListener delegate) {
            return new DetachableSetListener(delegate);
        }

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            if (delegate != null) {
                delegate.onDateSet(datePicker, year, month, day);
            }
        }
    }
}
