/*
 * Runs one interactive video presentation as a state machine built from the current presentation's
 * definition. load() indexes states, resources, movies, images, fonts, sounds and music into
 * id-keyed tables, preloads audio and reads clip segments. start() runs the launch actions and
 * enters the initial state, and the activity then calls update() with the video position to fire
 * timed actions, global timers and transitions. Touches and button actions set triggers or change
 * state directly, and counters, triggers and timers are the shared state that transition
 * conditions read. Impressions are reported on pause, store visits and close, with at most one
 * final report; closeAd() reports, unloads and finishes the activity.
 */
package com.renletor.sdk;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.MotionEvent;

import com.google.android.instantapps.InstantApps;

import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Holds all playback and state-machine state for one presentation; the owning activity supplies
 * the video view, overlays and screen size.
 */
class AOBController {
    /**
     * Lifecycle stages: load() runs only from INACTIVE and moves to LOADING, start() moves LOADING
     * to IN_PROGRESS, and unload() sets UNLOADING.
     */
    static final int INACTIVE = 1;
    static final int LOADING = 2;
    static final int IN_PROGRESS = 3;
    static final int UNLOADING = 4;

    /**
     * Static, so one stage is shared by every controller; the constructor resets it to INACTIVE,
     * which is what lets load() run again after an unload.
     */
    static int stage = INACTIVE;
    /**
     * Measures shown time since the last checkpoint; onPause and reportImpression add it into
     * presentationTotalTime and restart it.
     */
    AOB.Stopwatch stopwatch;
    double presentationStartTime;
    RenleTorActivity activity;
    /**
     * Element tables keyed by their element id, all filled in load() before start() can use them.
     */
    JValue movies;
    JValue images;
    JValue resources;
    JValue states;
    JValue fonts;
    JValue sounds;
    JValue music;
    JValue segments;
    JValue curState;
    /**
     * Id of the state being entered; stays set even when the lookup fails and the ad closes.
     */
    int curStateId;
    double curStateStartTime;
    JValue curMovie;
    int curMovieId;
    /**
     * Working copy of the current state's timed actions, kept sorted by elapsed time so update()
     * only ever inspects and removes the front entry.
     */
    JValue actionsAtTime;
    /**
     * Scratch list rebuilt by every findTransitionCandidates call and read right after by
     * checkTransitions.
     */
    JValue transitionCandidates;
    /**
     * Trigger name to true; set by interactions and removed again when a transition that required
     * them is applied.
     */
    JValue activeTriggers;
    /**
     * Counter name to a table holding "value" and optional "min" and "max".
     */
    JValue counters;
    /**
     * Running copies of global timer definitions, each carrying its own accumulated "t".
     */
    JValue timers;
    /**
     * Times the gap between update() calls; stopped in onPause and started in onResume.
     */
    AOB.Stopwatch deltaTimer;
    double frameDelta;
    LinkedHashMap<Integer, ViewState> viewState;
    String reportUUID;
    /**
     * Once true, reportImpression returns at once, so only one final report is ever sent.
     */
    boolean reportedFinalImpression;
    /**
     * Millisecond bounds of the current movie inside the single video, taken from the segments
     * table.
     */
    int curClipBegin;
    int curClipEnd;
    boolean isCurClipLooping;
    boolean isCurClipPaused;
    /**
     * Set by the app store button and passed both to the impression report and to
     * AOB.onFinishAdUnit.
     */
    boolean visitedStore;
    /**
     * Sum of stopwatch intervals; truncated to a long when reported.
     */
    double presentationTotalTime;
    boolean isPaused;
    boolean reachedEndState;

    /**
     * Added to every seek, so playback starts 100 ms after the segment's begin time.
     */
    static final int SEEK_OFFSET = 100;
    /**
     * Starts at 1 and is sent as the impression score.
     */
    int playcount;

    /**
     * Allocates the empty collections that changeState, update and the touch handlers assume
     * exist, and creates a fresh uppercase UUID for this controller.
     */
    AOBController() {
        stopwatch = new AOB.Stopwatch();
        playcount = 1;

        actionsAtTime = JValue.list();
        transitionCandidates = JValue.list();
        activeTriggers = JValue.table();
        counters = JValue.table();
        timers = JValue.list();
        deltaTimer = new AOB.Stopwatch();
        viewState = new LinkedHashMap<Integer, ViewState>();
        reportUUID = UUID.randomUUID().toString().toUpperCase();

        // Resetting the shared stage here makes each new controller loadable regardless of the
        // previous one's stage.
        stage = INACTIVE;
    }

    /**
     * Per-view data kept in viewState under the view's id and created on first request by
     * getViewState.
     */
    class ViewState {
        RenleTorActivity.AOBView view;
        AOBImage image;
        Typeface font;

        boolean isVisible;
        boolean isConfigured;

        ViewState(RenleTorActivity.AOBView inView) {
            view = inView;
        }
    }

    /**
     * True only when the view's own info names the done/skip button action and the view and every
     * ancestor up the parent chain are visible; the walk stops at the root's null parent.
     */
    boolean canCloseAd(RenleTorActivity.AOBView v) {
        if (!v.info.contains("kAOBViewSerializationKeyButtonActionType"))
            return false;

        if (!v.info.get("kAOBViewSerializationKeyButtonActionType")
                   .toString().equals("kAOBViewSerializationValueButtonActionTypeDoneSkip"))
            return false;

        // If the view or any parent is invisible, returns false.
        RenleTorActivity.AOBView cur = v;
        while (cur != null) {
            if (!cur.state.isVisible) {
                return false;
            }

            cur = cur.parent;
        }

        return true;
    }

    /**
     * Runs the old state's exit actions, swaps in the new state, then runs its enter actions and
     * rebuilds the sorted timed-action list. On the very first entry curState is null, so no exit
     * actions run.
     */
    void changeState(int newStateId) {
        if (AOB.logTrace()) AOB.logTrace("Change state " + newStateId);
        if (curState != null)
            performActions("kAOBStateMachineSerializationKeyActionsOnExit");

        curStateId = newStateId;
        curState = states.get(newStateId);
        // An unknown id ends the presentation as unsuccessful; returning here skips the enter
        // actions and timed actions.
        if (curState.isUndefined()) {
            AOB.logError("ERROR: No such state " + newStateId);
            closeAd(false);
            return;
        }

        // reachedEndState is never cleared in this class, so once any end state is entered, back
        // presses and done buttons count as success and reports mark completion.
        if (curState.get("kAOBStateMachineSerializationKeyIsEndState").toLogical()) {
            if (AOB.logTrace()) AOB.logTrace("Reached end state");
            reachedEndState = true;
        }

        // Start time is taken before the enter actions run, so timed actions count from the moment
        // of entry.
        curStateStartTime = AOB.time();

        performActions("kAOBStateMachineSerializationKeyActionsOnEnter");

        // Drops timed actions of the previous state that had not fired yet.
        actionsAtTime.clear();

        if (curState.contains("kAOBStateMachineSerializationKeyActionsAtTime")) {
            JValue actions = curState.get("kAOBStateMachineSerializationKeyActionsAtTime");
            int i;
            for (i = 0; i < actions.count(); ++i)
                actionsAtTime.add(actions.get(i));

            int n = actionsAtTime.count();

            // Bubble sort with an early exit once a pass makes no swaps; only strictly greater
            // times swap, so equal times keep definition order. Example: times 2.0, 0.5, 1.0
            // become 0.5, 2.0, 1.0 then 0.5, 1.0, 2.0 in pass one, and pass two swaps nothing and
            // stops.
            for (int pass = 1; pass <= n; ++pass) {
                boolean isSorted = true;
                for (i = 0; i < n - pass; ++i) {
                    JValue a = actionsAtTime.get(i);
                    JValue b = actionsAtTime.get(i + 1);

                    if (a.get("kAOBStateMachineSerializationKeyElapsedTime").toDouble() >
                            b.get("kAOBStateMachineSerializationKeyElapsedTime").toDouble()) {
                        actionsAtTime.set(i, b);
                        actionsAtTime.set(i + 1, a);
                        isSorted = false;
                    }
                }

                if (isSorted)
                    break;
            }
        }
    }

    /**
     * The final impression is sent before unload() so it still sees the current flags and time;
     * then sounds stop, AOB is told the outcome and store visit, and the activity finishes.
     */
    void closeAd(boolean success) {
        reportImpression(true);
        
        unload();

        AOB.onFinishAdUnit(success, visitedStore);

        activity.finish();
    }

    /**
     * Resolves a transition's target either as a literal state id or as the current value of a
     * named counter. Example: a counter "score" holding 3 gives state 3. With neither key, it
     * returns the current state, so the transition re-runs its exit and enter actions.
     */
    int getTargetState(JValue instruction) {
        int targetState;
        JValue js;

        js = instruction.get("kAOBStateMachineSerializationKeyMoveToState");
        if (js.exists())
            targetState = js.toInt();
        else {
            js = instruction.get("kAOBStateMachineSerializationKeyMoveToStateByCounterValue");
            if (js.exists())
                targetState = counters.get(js.toString()).get("value").toInt();
            else {
                AOB.logError("Unsupported target state instruction: " + instruction);
                targetState = curStateId;
            }
        }

        return targetState;
    }

    /**
     * Returns the same ViewState for repeated calls with one view id, creating and storing it on
     * first use.
     */
    ViewState getViewState(RenleTorActivity.AOBView view) {
        ViewState state = viewState.get(view.id);
        if (state == null) {
            state = new ViewState(view);
            viewState.put(view.id, state);
        }

        return state;
    }

    /**
     * Looks up the interaction group for the state active on entry and runs every entry in order.
     * A state change happens before that entry's triggers are set, so those triggers are already
     * active when the new state's transitions are next checked.
     */
    void handleInteractions(RenleTorActivity.AOBView view, JValue record) {
        JValue interactions = record.get("interactions");
        // The group is chosen once here, so later entries still run even after an earlier one
        // changed state.
        if (interactions.contains("" + curStateId)) {
            JValue interaction_group = interactions.get(curStateId).get("kAOBViewSerializationKeyInteractionGroup");
            for (int j = 0; j < interaction_group.count(); j++) {
                JValue interaction = interaction_group.get(j);
                if (interaction.contains("kAOBViewSerializationKeyStateTo"))
                {
                    if (AOB.logTrace()) AOB.logTrace("handleInteractions() changing state");
                    changeState(interaction.get("kAOBViewSerializationKeyStateTo").toInt());
                }

                if (interaction.contains("kAOBViewSerializationKeySetTriggers"))
                {
                    JValue triggers = interaction.get("kAOBViewSerializationKeySetTriggers");
                    for (int k = 0; k < triggers.count(); k++)
                    {
                        String trigger = triggers.get(k).toString();

                        // Triggers are only ever set to true here; a repeated name leaves the same
                        // single entry.
                        activeTriggers.set(trigger, true);
                    }
                }

            }
        }
    }

    /**
     * Builds every lookup table from the current presentation's definition. It does nothing unless
     * the stage is INACTIVE, and it leaves the stage at LOADING, which start() requires.
     */
    void load() {
        if (stage != INACTIVE)
            return;

        stage = LOADING;

        if (AOB.logTrace())
            AOB.logTrace("Loading presentation " + AOB.currentPresentation.id);

        presentationStartTime = AOB.time();

        JValue js;
        JValue fi;


        // States are keyed by their own id field, so their order in the list does not matter to
        // lookups.
        states = JValue.table();

        JValue stateList = AOB.currentPresentation.definition
                .get("kAOBPresentationSerializationKeyStateMachine")
                .get("kAOBStateMachineSerializationKeyStates");

        for (int i = 0; i < stateList.count(); ++i) {
            JValue state = stateList.get(i);
            states.set(state.get("kAOBStateMachineSerializationKeyId"), state);
        }

        // Preload the file map...
        js = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeyResourceManager");
        fi = js.get("kAOBPresentationSerializationKeyResourceList");
        // The resource table must be filled first, since sound and music preloading below and
        // movie playback later map element resource ids to filenames through it.
        resources = JValue.table();
        for (int i = 0; i < fi.count(); ++i) {
            js = fi.get(i);
            resources.set(js.get("kAOBPresentationSerializationKeyResourceId"), js);
        }

        js = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeyMovieManager");
        fi = js.get("kAOBPresentationSerializationKeyMovieList");

        movies = JValue.table();
        for (int i = 0; i < fi.count(); ++i) {
            JValue mv = fi.get(i);
            movies.set(mv.get("kAOBPresentationSerializationKeyElementId"), mv);
        }


        fi = AOB.currentPresentation.definition
                .get("kAOBPresentationSerializationKeyImageManager")
                .get("kAOBPresentationSerializationKeyImageList");

        images = JValue.table();
        for (int i = 0; i < fi.count(); ++i) {
            js = fi.get(i);
            images.set(js.get("kAOBPresentationSerializationKeyElementId"), js);
        }


        js = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeyFontManager");
        fi = js.get("kAOBPresentationSerializationKeyFontList");
        fonts = JValue.table();
        for (int i = 0; i < fi.count(); ++i) {
            js = fi.get(i);
            fonts.set(js.get("kAOBPresentationSerializationKeyElementId"), js);
        }


        js = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeySoundManager");
        fi = js.get("kAOBPresentationSerializationKeySoundList");
        sounds = JValue.table();
        for (int i = 0; i < fi.count(); ++i) {
            js = fi.get(i);
            sounds.set(js.get("kAOBPresentationSerializationKeyElementId"), js);

            JValue resource = resources.get(js.get("kAOBPresentationSerializationKeyElementResourceId"));

            // Sounds are registered by filename here so performActions can later find them with
            // findSound by the same filename.
            AOBSoundManager.loadSound(resource.get("kAOBPresentationSerializationKeyResourceFilename").toString());
        }


        js = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeyMusicManager");
        fi = js.get("kAOBPresentationSerializationKeyMusicList");
        music = JValue.table();
        for (int i = 0; i < fi.count(); ++i) {
            js = fi.get(i);

            music.set(js.get("kAOBPresentationSerializationKeyElementId"), js);

            JValue resource = resources.get(js.get("kAOBPresentationSerializationKeyElementResourceId"));
            // Music goes through the same resource lookup but is registered with loadMusic.
            AOBSoundManager.loadMusic(resource.get("kAOBPresentationSerializationKeyResourceFilename").toString());
        }


        // Load segments
        js = AOB.currentPresentation.getFile("segments.json");
        // Maps each clip filename to its begin_ms and end_ms within the video; performActions
        // reads it for every movie played.
        segments = JValue.table(js);
    }


    /**
     * After an end state a back press closes as successful. Otherwise, with no apkAssets, it
     * closes only if some overlay can close the ad and is ignored when none can; with apkAssets
     * present it closes at once as unsuccessful.
     */
    void onBackPressed() {
        if (reachedEndState)
            closeAd(true);
        else if (AOB.apkAssets == null)
        {
            for (int i = 0; i < activity.overlay_list.size(); ++i) {
                RenleTorActivity.AOBView view = activity.overlay_list.get(i);
                if (view.canCloseAd()) {
                    // reachedEndState is false on this branch, so this close is reported as
                    // unsuccessful.
                    closeAd(reachedEndState);
                    return;
                }
            }
        } else
            closeAd(false);
    }


    /**
     * Runs every long-press record of the view; it is invoked through the delayed callback posted
     * on ACTION_DOWN, which lift and swipe cancel.
     */
    void onLongPress(RenleTorActivity.AOBView view) {
        JValue types = view.gesturesByType;
        JValue record = types.get("kAOBViewSerializationValueGestureRecognitionTypeLongPress");

        for (int i = 0; i < record.count(); i++) {
            handleInteractions(view, record.get(i));
        }
    }


    /**
     * Folds the shown time into the total and stops the frame timer, so neither paused time nor a
     * large frame delta leaks into timers after resuming. An intermediate impression is sent
     * unless the final one already went out.
     */
    void onPause() {
        isPaused = true;
        presentationTotalTime += stopwatch.elapsed();
        stopwatch.restart();
        deltaTimer.stop();

        AOBSoundManager.onSystemPause();

        if (!reportedFinalImpression)
            reportImpression(false);
    }

    void onResume() {
        isPaused = false;
        deltaTimer.start();
        // Restarting here discards the time spent paused from presentationTotalTime.
        stopwatch.restart();

        AOBSoundManager.onSystemResume();
    }

    /**
     * Acts only on a finger lift; every other touch phase reaches here and is ignored.
     */
    void handleButtonAction(JValue action, boolean isUp) {
        if (!isUp)
            return;

        String actionType = action.get("kAOBViewSerializationKeyButtonActionType").toString();
        if (actionType.equals("kAOBViewSerializationValueButtonActionTypeGotoState")) {
            if (AOB.logTrace()) AOB.logTrace("onTouchEvent() changing state");
            // Two key spellings are accepted for the target state, the Key-named one taking
            // precedence.
            if (action.contains("kAOBViewSerializationKeyButtonActionStateId")) {
                activity.controller.changeState(action.get("kAOBViewSerializationKeyButtonActionStateId").toInt());
            } else if (action.contains("kAOBViewSerializationValueButtonActionStateId")) {
                activity.controller.changeState(action.get("kAOBViewSerializationValueButtonActionStateId").toInt());
            } else
                AOB.logError("Can't find target state in action: " + action);
        } else if (actionType.equals("kAOBViewSerializationValueButtonActionTypeDoneSkip")) {
            // The done/skip button closes as successful only once an end state was reached.
            activity.controller.closeAd(reachedEndState);
        } else if (actionType.equals("kAOBViewSerializationValueButtonActionTypeAppStore")) {
            AOB.logTrace(action.toString());

            JValue trackingURLs = action.get("kAOBViewSerializationKeyButtonActionAppStoreCompanionTrackingURLs");

            for (JValue url : trackingURLs) {
                AOBReportingManager.fireTrackingURL(url.toString());
            }

            // Set before the intermediate report so that report already records the store visit.
            activity.controller.visitedStore = true;

            activity.controller.reportImpression(false);

            boolean is_instant_app = false;
            // The check is wrapped because the Instant Apps classes may be absent at runtime,
            // which surfaces as NoClassDefFoundError; any failure falls back to the store page.
            try {
                if (AOB.initArgs.containsOption("aob_instant_app_uri") && InstantApps.isInstantApp(activity)) {
                    is_instant_app = true;
                }
            } catch (Exception | NoClassDefFoundError e) {
                is_instant_app = false;
            }

            if (is_instant_app) {
                Intent postInstallIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AOB.initArgs.getOption("aob_instant_app_uri")))
                        .addCategory(Intent.CATEGORY_BROWSABLE);
                String referral_string = "instant_app"; // default referral value
                if (AOB.initArgs.containsOption("aob_referral"))
                    referral_string = AOB.initArgs.getOption("aob_referral");
                // Shows the install prompt with request code 0 and the referral from init options,
                // or "instant_app" when none is given.
                InstantApps.showInstallPrompt(activity, postInstallIntent, 0, referral_string);
            } else {
                String appId = action.get("kAOBViewSerializationKeyButtonActionAndroidAppStoreId").toString();

                // If the app id has no dot, use the client-provided id or the fallback.
                if (!appId.contains(".")) {
                    // An id with no dot is replaced by the aob_app_store_id init option, or by the
                    // fixed fallback id when that option is absent.
                    if (AOB.initArgs.containsOption("aob_app_store_id"))
                        appId = AOB.initArgs.getOption("aob_app_store_id");
                    else
                        appId = "com.example.sampleapp";
                }

                if (AOB.logTrace()) AOB.logTrace("Opening Play Store.");
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
            }
        } else if (actionType.equals("kAOBViewSerializationValueButtonActionTypeOpenURL")) {
            // Both OpenURL variants send the URL through fireTrackingURL rather than opening it;
            // the Value-named key is checked before the plain URL key, and with neither nothing
            // happens.
            if (action.contains("kAOBViewSerializationValueButtonActionTypeOpenURL")) {
                String url = action.get("kAOBViewSerializationValueButtonActionTypeOpenURL").toString();

                AOBReportingManager.fireTrackingURL(url.toString());
            } else if (action.contains("kAOBViewSerializationKeyURL")) {
                String url = action.get("kAOBViewSerializationKeyURL").toString();

                AOBReportingManager.fireTrackingURL(url.toString());
            }
        } else if (actionType.equals("kAOBViewSerializationValueButtonActionTypeShowURL")) {
            // Opens the URL with a view intent; with the key missing the press does nothing.
            if (action.contains("kAOBViewSerializationValueButtonActionTypeShowURL")) {
                String url = action.get("kAOBViewSerializationValueButtonActionTypeShowURL").toString();
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } else {
            AOB.logWarning("Unhandled action type: " + actionType);
        }
    }

    /**
     * Button views use only their button actions; all other views are treated as gesture sources
     * that detect tap, touch-down, long press and swipe from the raw events.
     */
    void onTouchEvent(final RenleTorActivity.AOBView view, MotionEvent event) {
        boolean touchesEnded = event.getAction() == MotionEvent.ACTION_UP;

        // Resetting comes before any action of the same lift, so a state change triggered by this
        // press is judged against cleared triggers, counters and timers.
        if (touchesEnded && view.info.contains("kAOBViewSerializationValueButtonActionResetTriggersAndCounters")) {
            activeTriggers.clear();
            counters.clear();
            timers.clear();
        }

        // If this object claims to have buttons, don't count all the interactions; only respond to
        // button clicks.
        if (view.info.contains("kAOBViewSerializationKeyButtonActions")) {
            JValue actions = view.info.get("kAOBViewSerializationKeyButtonActions");
            for (int j = 0; j < actions.count(); j++) {
                JValue action = actions.get(j);
                handleButtonAction(action, touchesEnded);
            }
        } else if (view.info.contains("kAOBViewSerializationKeyButtonActionType")) {
            // A view whose own info carries an action type is treated as a single button action.
            JValue action = view.info;
            handleButtonAction(action, touchesEnded);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (AOB.logTrace()) AOB.logTrace(view.name + " ACTION_UP isDragging:" + view.isDragging);
            // Lifting the finger cancels a long press that has not fired yet.
            view.handler.removeCallbacks(view.onLongPress);
            // A lift that ends a swipe is not also counted as a tap; the flag is cleared for the
            // next gesture.
            if (view.isDragging)
                view.isDragging = false;
            else {
                JValue types = view.gesturesByType;
                JValue record = types.get("kAOBViewSerializationValueGestureRecognitionTypeTap");

                if (record.count() > 0) {
                    for (int i = 0; i < record.count(); i++) {
                        handleInteractions(view, record.get(i));
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (AOB.logTrace()) AOB.logTrace(view.name + " ACTION_DOWN");

            view.isDragging = false;
            // The down position is the origin from which ACTION_MOVE measures swipe distance.
            view.touchStartX = event.getX();
            view.touchStartY = event.getY();

            JValue types = view.gesturesByType;

            JValue record = types.get("kAOBViewSerializationValueGestureRecognitionTypeTouchDown");
            if (record.count() > 0) {
                for (int i = 0; i < record.count(); i++) {
                    handleInteractions(view, record.get(i));
                }
            }

            JValue longTapRecord = types.get("kAOBViewSerializationValueGestureRecognitionTypeLongPress");
            if (longTapRecord.exists()) {
                // Defaults to half a second; the seconds value is converted to milliseconds, so
                // 1.2 schedules the callback after 1200 ms.
                double pressDuration = 0.5;
                JValue js = longTapRecord.get(0).get("kAOBViewSerializationKeyPressDuration");
                if (js.exists())
                    pressDuration = js.toDouble();
                view.handler.postDelayed(view.onLongPress, (int) (pressDuration * 1000));
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // After one swipe is recognised, further moves are ignored until the next down.
            if (view.isDragging)
                return;

            double deltaX = event.getX() - view.touchStartX;
            double deltaY = event.getY() - view.touchStartY;
            // Threshold scales with screen size: a 1080 by 1920 view gives 3000 / 40 = 75 pixels.
            // Horizontal movement is tested first, so a diagonal past both thresholds counts as
            // left or right.
            double threshold = (activity.viewWidth + activity.viewHeight) / 40.0;

            String swipeDirection = null;

            if (Math.abs(deltaX) > threshold) {
                if (deltaX < 0.0)
                    swipeDirection = "kAOBViewSerializationValueDirectionLeft";
                else
                    swipeDirection = "kAOBViewSerializationValueDirectionRight";
            } else if (Math.abs(deltaY) > threshold) {
                if (deltaY < 0.0)
                    swipeDirection = "kAOBViewSerializationValueDirectionUp";
                else
                    swipeDirection = "kAOBViewSerializationValueDirectionDown";
            }

            if (swipeDirection != null) {
                if (AOB.logTrace()) AOB.logTrace(view.name + " swipe " + swipeDirection);
                // A swipe cancels any pending long press and marks the gesture as a drag, so the
                // following lift is not taken as a tap.
                view.handler.removeCallbacks(view.onLongPress);
                view.isDragging = true;

                JValue types = view.gesturesByType;
                JValue record = types.get("kAOBViewSerializationValueGestureRecognitionTypeSwipe");
                if (record.count() > 0) {
                    for (int i = 0; i < record.count(); i++) {
                        JValue swipeInstruction = record.get(i);
                        if (swipeInstruction.get("direction").equals(swipeDirection))
                            handleInteractions(view, swipeInstruction);
                    }
                }
            }
        }
    }

    /**
     * Picks at most one transition from the candidates. A single candidate is applied whatever its
     * probability; several are chosen by weighted random draw. Example: probabilities 0.2 and 0.8
     * with r = 0.5 leave 0.3 after the first and -0.5 after the second, so the second wins.
     */
    boolean checkTransitions(JValue transitions, double t, int movieIdEnded) {
        boolean didTransition = false;

        if (transitions.count() != 0) {
            // Also refills transitionCandidates, which the switch below reads.
            double totalProbability = findTransitionCandidates(transitions, t, movieIdEnded);


            switch (transitionCandidates.count()) {
                case 0:
                    break;
                case 1:
                    JValue t0 = transitionCandidates.get(0);
                    applyTransition(t0);
                    didTransition = true;
                    break;
                default:
                    double r = Math.random() * totalProbability;
                    for (int i = 0; i < transitionCandidates.count(); ++i) {
                        JValue t2 = transitionCandidates.get(i);
                        r -= t2.get("kAOBStateMachineSerializationKeyProbability").toDouble();

                        if (r < 0.0) {
                            applyTransition(t2);
                            didTransition = true;
                            return didTransition;
                        }
                    }
                    // Reached when subtraction never went below zero, such as when several
                    // candidates all lack a probability and the total is 0.
                    AOB.logError("Failed to choose transition!");
                    break;
            }
        }

        return didTransition;
    }

    /**
     * Keeps the transitions whose every present condition holds, in definition order, and returns
     * the sum of their probabilities. Transitions without a probability are still candidates but
     * add nothing to the total.
     */
    double findTransitionCandidates(JValue transitions, double t, int movieIdEnded) {
        transitionCandidates.clear();

        double totalProbability = 0.0;
        for (int i = 0; i < transitions.count(); ++i) {
            JValue transition = transitions.get(i);

            // t is the clip-relative time in seconds from update(); both time bounds are
            // inclusive, so t equal to a bound still passes.
            if (transition.contains("kAOBStateMachineSerializationKeyAfterSeconds") &&
                    t < transition.get("kAOBStateMachineSerializationKeyAfterSeconds").toDouble())
                continue;

            if (transition.contains("kAOBStateMachineSerializationKeyBeforeSeconds") &&
                    t > transition.get("kAOBStateMachineSerializationKeyBeforeSeconds").toDouble())
                continue;

            if (transition.contains("kAOBStateMachineSerializationKeyIfTriggers")) {
                JValue triggers = transition.get("kAOBStateMachineSerializationKeyIfTriggers");

                boolean conditionsMet = true;
                for (int j = 0; j < triggers.count(); ++j) {
                    // Every listed trigger must be active; one missing trigger rejects the
                    // transition.
                    if (!activeTriggers.get(triggers.get(j)).toLogical()) {
                        conditionsMet = false;
                        break;
                    }
                }

                if (!conditionsMet)
                    continue;
            }

            // update() passes -1 while no movie has ended, so such transitions qualify only on the
            // frame where the named movie ends.
            if (transition.contains("kAOBStateMachineSerializationKeyAfterMovieIdEnds") &&
                    transition.get("kAOBStateMachineSerializationKeyAfterMovieIdEnds").toInt() != movieIdEnded)
                continue;

            if (transition.contains("kAOBStateMachineSerializationKeyIfCounterConditionals")) {
                JValue conditionals = transition.get("kAOBStateMachineSerializationKeyIfCounterConditionals");

                boolean conditionsMet = true;
                for (int j = 0; j < conditionals.count(); ++j) {
                    JValue conditional = conditionals.get(j);
                    int counterValue = counters
                            .get(conditional.get("kAOBStateMachineSerializationKeyCounterName"))
                            .get("value").toInt();
                    int conditionalValue = conditional.get("kAOBStateMachineSerializationKeyCounterValue").toInt();

                    boolean passesCheck = false;

                    String comparisonType = conditional
                            .get("kAOBStateMachineSerializationKeyCounterComparisonType").toString();
                    if (comparisonType.equals("kAOBStateMachineSerializationValueCounterComparisonTypeGreaterThanOrEqual"))
                        passesCheck = counterValue >= conditionalValue;
                    else if (comparisonType.equals("kAOBStateMachineSerializationValueCounterComparisonTypeLessThanOrEqual"))
                        passesCheck = counterValue <= conditionalValue;
                    else if (comparisonType.equals("kAOBStateMachineSerializationValueCounterComparisonTypeGreaterThan"))
                        passesCheck = counterValue > conditionalValue;
                    else if (comparisonType.equals("kAOBStateMachineSerializationValueCounterComparisonTypeLessThan"))
                        passesCheck = counterValue < conditionalValue;
                    else if (comparisonType.equals("kAOBStateMachineSerializationValueCounterComparisonTypeEqual"))
                        passesCheck = counterValue == conditionalValue;
                    else if (comparisonType.equals("kAOBStateMachineSerializationValueCounterComparisonTypeNotEqual"))
                        passesCheck = counterValue != conditionalValue;
                    else
                        AOB.logError("Unhandled comparison type: " + comparisonType);

                    if (!passesCheck) {
                        conditionsMet = false;
                        break;
                    }
                }

                if (!conditionsMet)
                    continue;
            }

            transitionCandidates.add(transition);


            if (transition.contains("kAOBStateMachineSerializationKeyProbability")) {
                double probability = transition
                        .get("kAOBStateMachineSerializationKeyProbability").toDouble();

                totalProbability += probability;
            }
        }


        return totalProbability;
    }

    /**
     * Consumes the triggers this transition required before changing state, so the new state's
     * transitions do not see them and they must be set again to fire again.
     */
    void applyTransition(JValue t) {
        JValue js = t.get("kAOBStateMachineSerializationKeyIfTriggers");
        if (js.count() > 0) {
            if (AOB.logTrace()) AOB.logTrace("Triggers " + js);
            for (int i = 0; i < js.count(); ++i)
                activeTriggers.remove(js.get(i).toString());
        }

        changeState(getTargetState(t));

    }

    /**
     * Runs the named action list of the current state; curState must already be set.
     */
    void performActions(String what) {
        JValue actions = curState.get(what);
        performActions(actions);
    }

    /**
     * Executes each action in list order; unknown types are logged and skipped while later actions
     * still run.
     */
    void performActions(JValue actions) {
        JValue js;
        for (int i = 0; i < actions.count(); ++i) {
            js = actions.get(i);
            String actionType = js.get("kAOBStateMachineSerializationKeyActionType").toString();
            if (AOB.logTrace()) AOB.logTrace(actionType);
            // Example: a segment with begin_ms 4000 and end_ms 9000 seeks to 4100 and starts, and
            // update() later treats the movie as ended from position 8967.
            if (actionType.equals("kAOBStateMachineSerializationValueActionPlayMovie")) {
                curMovieId = js.get("kAOBStateMachineSerializationKeyMovieId").toInt();
                isCurClipLooping = js.get("kAOBStateMachineSerializationKeyMovieLooping").toLogical();
                curMovie = movies.get(curMovieId);

                int curMovieResourceId = curMovie.get("kAOBPresentationSerializationKeyElementResourceId").toInt();
                String clip = resources.get(curMovieResourceId).get("kAOBPresentationSerializationKeyResourceFilename").toString();

                js = segments.get(clip);

                curClipBegin = js.get("begin_ms").toInt();
                curClipEnd = js.get("end_ms").toInt();

                activity.videoView.seekTo(curClipBegin + SEEK_OFFSET);
                activity.videoView.start();
                isCurClipPaused = false;
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionStopMovie")) {
                int movieId = js.get("kAOBStateMachineSerializationKeyMovieId").toInt();
                // A stop for a movie other than the current one only logs.
                if (movieId == curMovieId) {
                    isCurClipPaused = true;
                    activity.videoView.pause();
                } else if (AOB.logDebug())
                    AOB.logDebug("Playing " + curMovie + " while attempting to stop " + movieId);
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionShowView")) {
                int viewId = js.get("kAOBStateMachineSerializationKeyActionViewId").toInt();
                RenleTorActivity.AOBView view = activity.overlays.get(viewId);
                if (view != null)
                    view.show();
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionHideView")) {
                int viewId = js.get("kAOBStateMachineSerializationKeyActionViewId").toInt();
                RenleTorActivity.AOBView view = activity.overlays.get(viewId);
                if (view != null)
                    view.hide();
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionPlaySound")) {
                int soundElementId = js.get("kAOBStateMachineSerializationKeySoundId").toInt();
                boolean isLooping = js.get("kAOBStateMachineSerializationKeySoundLooping").toLogical();
                JValue sound = sounds.get(soundElementId);
                JValue resource = resources.get(sound.get("kAOBPresentationSerializationKeyElementResourceId"));

                AOBSoundManager.AOBSound s = AOBSoundManager
                        .findSound(resource.get("kAOBPresentationSerializationKeyResourceFilename").toString());

                if (s != null) {
                    s.setRepeats(isLooping);
                    s.play();
                }
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionStopSound")) {
                int soundElementId = js.get("kAOBStateMachineSerializationKeySoundId").toInt();

                JValue sound = sounds.get(soundElementId);
                JValue resource = resources.get(sound.get("kAOBPresentationSerializationKeyElementResourceId"));

                AOBSoundManager.AOBSound s = AOBSoundManager
                        .findSound(resource.get("kAOBPresentationSerializationKeyResourceFilename").toString());

                if (s != null)
                    s.stop();
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionPlayMusic")) {
                int musicElementId = js.get("kAOBStateMachineSerializationKeyMusicId").toInt();
                boolean isLooping = js.get("kAOBStateMachineSerializationKeyMusicLooping").toLogical();
                double volume = 1.0;
                if (js.contains("kAOBStateMachineSerializationKeyMusicVolume"))
                    volume = js.get("kAOBStateMachineSerializationKeyMusicVolume").toDouble();

                JValue sound = music.get(musicElementId);
                JValue resource = resources.get(sound.get("kAOBPresentationSerializationKeyElementResourceId"));

                AOBSoundManager.AOBSound s = AOBSoundManager
                        .findSound(resource.get("kAOBPresentationSerializationKeyResourceFilename").toString());

                if (s != null) {
                    s.setRepeats(isLooping);
                    s.setVolume(volume);
                    // Music already playing keeps playing with its looping and volume updated,
                    // while sounds are always told to play.
                    if (!s.isPlaying())
                        s.play();
                }
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionStopMusic")) {
                int musicElementId = js.get("kAOBStateMachineSerializationKeyMusicId").toInt();

                JValue sound = music.get(musicElementId);
                JValue resource = resources.get(sound.get("kAOBPresentationSerializationKeyElementResourceId"));

                AOBSoundManager.AOBSound s = AOBSoundManager
                        .findSound(resource.get("kAOBPresentationSerializationKeyResourceFilename").toString());

                if (s != null)
                    s.stop();
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionChangeCounter")) {
                JValue counterName = js.get("kAOBStateMachineSerializationKeyCounterName");

                String counterChangeType = js.get("kAOBStateMachineSerializationKeyCounterChangeType").toString();

                // Set replaces the whole counter, so min and max from an earlier Set are dropped
                // unless given again.
                if (counterChangeType.equals("kAOBStateMachineSerializationValueCounterChangeTypeSet")) {
                    JValue c = JValue.table();
                    c.set("value", js.get("kAOBStateMachineSerializationKeyCounterValue"));

                    if (js.contains("kAOBStateMachineSerializationKeyCounterMin"))
                        c.set("min", js.get("kAOBStateMachineSerializationKeyCounterMin"));

                    if (js.contains("kAOBStateMachineSerializationKeyCounterMax"))
                        c.set("max", js.get("kAOBStateMachineSerializationKeyCounterMax"));

                    counters.set(counterName, c);
                } else if (counterChangeType.equals("kAOBStateMachineSerializationValueCounterChangeTypeChange")) {
                    JValue counter = counters.get(counterName);
                    if (counter.isUndefined()) {
                        counter = JValue.table();
                        counter.set("value", 0.0);
                        counters.set(counterName, counter);
                    }

                    int v = counter.get("value").toInt() +
                            js.get("kAOBStateMachineSerializationKeyCounterValue").toInt();

                    if (counter.contains("min") && v < counter.get("min").toInt())
                        counter.set("value", counter.get("min"));
                    else if (counter.contains("max") && v > counter.get("max").toInt())
                        counter.set("value", counter.get("max"));
                    else
                        counter.set("value", v);
                } else if (counterChangeType.equals("kAOBStateMachineSerializationValueCounterChangeTypeSubtract")) {
                    // Subtract neither clamps nor creates a missing counter.
                    int subtractValue = js.get("kAOBStateMachineSerializationKeyCounterValue").toInt();

                    JValue counter = counters.get(counterName);
                    counter.set("value", counter.get("value").toInt() - subtractValue);
                } else
                    AOB.logError("Unhandled counter change type " + counterChangeType);

                if (AOB.logTrace())
                    AOB.logTrace("ActionChangeCounter " + counterName + " -> " + counters.get(counterName).get("value"));
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionSetText")) {
                int viewId = js.get("kAOBStateMachineSerializationKeyActionViewId").toInt();
                RenleTorActivity.AOBView view = activity.overlays.get(viewId);
                if (view != null) {
                    view.setText(js.get("kAOBViewSerializationKeyTextToSet").toString(), false);
                }
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionSetLabelIdToFormat")) {
                int viewId = js.get("kAOBStateMachineSerializationKeyActionViewId").toInt();
                RenleTorActivity.AOBView view = activity.overlays.get(viewId);
                if (view != null) {
                    view.setText(js.get("kAOBStateMachineSerializationKeyFormatToSet").toString(), true);
                }
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionOpenURL")) {
                    // Sent through fireTrackingURL, like the button OpenURL action.
                    String url = js.get("kAOBStateMachineSerializationKeyActionURL").toString();

                    AOBReportingManager.fireTrackingURL(url.toString());
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionStartGlobalTimer")) {
                int timerId = js.get("kAOBStateMachineSerializationKeyGlobalStateTimerId").toInt();
                startTimer(timerId);
            } else {
                AOB.logError("Unhandled action: " + actionType);
            }
        }
    }

    /**
     * When resumed in progress, playback restarts from the clip's beginning and resumes only if
     * the clip was not paused. From LOADING it runs the launch actions and then enters the initial
     * state; from INACTIVE or UNLOADING it does nothing, so load() must run first.
     */
    void start() {
        if (stage == IN_PROGRESS) {
            if (AOB.logTrace()) AOB.logTrace("Resuming demo");
            activity.videoView.seekTo(curClipBegin + SEEK_OFFSET);
            if (!isCurClipPaused)
                activity.videoView.start();
        } else if (stage == LOADING) {
            stage = IN_PROGRESS;

            JValue stateMachine = AOB.currentPresentation.definition
                    .get("kAOBPresentationSerializationKeyStateMachine");

            performActions(stateMachine.get("kAOBStateMachineSerializationKeyActionsOnLaunch"));

            if (AOB.logTrace()) AOB.logTrace("start() changing state");
            changeState(stateMachine.get("kAOBStateMachineSerializationKeyInitialStateId").toInt());
        }
    }

    /**
     * Adds a copy of the first timer definition with a matching id to the running list; the copy
     * keeps the running time and repetition count off the shared definition. An unknown id adds
     * nothing, and starting an id twice runs two independent timers.
     */
    void startTimer(int timerId) {
        if (AOB.logTrace()) AOB.logTrace("Start timer ", "" + timerId);
        JValue timer_list = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeyStateMachine").
                get("kAOBGlobalStateKey").get("kAOBGlobalStateTimersListKey");

        for (int i = 0; i < timer_list.count(); i++) {
            JValue timer_info = timer_list.get(i);
            if (timer_info.get("kAOBGlobalStateTimerId").toInt() == timerId) {
                timer_info = timer_info.cloned();
                timers.add(timer_info);

                break;
            }
        }
    }

    /**
     * Once UNLOADING, load() refuses to run until a new controller resets the shared stage.
     */
    void unload() {
        stage = UNLOADING;
        AOBSoundManager.stopAllSounds();
    }

    /**
     * Sends an impression; intermediate reports may repeat, but after the first final report every
     * call returns immediately. Shown time up to now is folded into the total first.
     */
    void reportImpression(boolean isFinalImpression) {
        if (reportedFinalImpression)
            return;

        // Set before building and sending, so any later call is blocked whatever happens to this
        // report.
        reportedFinalImpression = isFinalImpression;

        presentationTotalTime += stopwatch.elapsed();
        stopwatch.restart();

        JValue args = JValue.table();
        args.set("kAOBReportSerializationPresentationId", AOB.currentPresentation.id);
        args.set("kAOBReportSerializationVersionId", AOB.currentPresentation.version);

        args.set("kAOBReportSerializationImpressionScore", playcount);

        args.set("kAOBReportSerializationZoneId", AOB.currentZone.id);
        args.set("kAOBReportSerializationGoogleIdForAdvertising", AOB.aobSettings.get("gaid").toString().toUpperCase());
        args.set("kAOBReportSerializationAndroidInstallId", AOB.aobSettings.get("installationId"));
        args.set("kAOBReportSerializationOS", AOBDevice.osVersion());
        args.set("kAOBReportSerializationDevice", AOBDevice.model());

        args.set("kAOBReportSerializationCountry", AOBDevice.country());

        args.set("kAOBReportSerializationRenleTorVersion", "1.0.5");

        args.set("kAOBReportSerializationApplicationId", AOB.applicationId);
        args.set("kAOBReportSerializationAdGroupId", AOB.currentPlaylistItem.info.get("kAOBPresentationPlaylistAdGroupId").toString());

        // 2.0 marks a final impression and 4.0 an intermediate one.
        args.set("kAOBReportSerializationFinalizationStyle", isFinalImpression ? 2.0 : 4.0);

        args.set("kAOBReportSerializationTotalTime", (long)presentationTotalTime);
        args.set("kAOBReportSerializationVisitedStore", visitedStore);
        args.set("kAOBReportSerializationUserAgent", AOBDevice.userAgent());
        args.set("kAOBReportSerializationCompleted", reachedEndState );

        // Custom impression data is copied key by key into a nested table only when the map is
        // set.
        if (AOB.customImpressionData != null) {
            JValue user_id_data = JValue.table();
            for (String key : AOB.customImpressionData.keySet())
                user_id_data.set(key, AOB.customImpressionData.get(key));

            args.set("kAOBReportSerializationCustomImpressionData", user_id_data);
        }

        if (AOB.logTrace())
            AOB.logTrace("Reporting " + (isFinalImpression ? "final" : "intermediate") + " impression.");

        AOBReportingManager.report(
                "https://reports.example/tracking/trackImpression.php",
                "kAOBReportSerializationReportTypePresentation",
                args);
    }

    /**
     * Per-frame step given the video position in milliseconds: advances timers, fires due timed
     * actions, detects the clip's end, then checks the current state's transitions.
     */
    void update(int position) {
        boolean movieEnded = false;

        frameDelta = deltaTimer.elapsed();
        deltaTimer.restart();

        updateTimers();

        // Time since the current state was entered, compared with each timed action's elapsed
        // time.
        double curTime = AOB.time() - curStateStartTime;

        // Several actions can fall due in one frame; they run in sorted order and the loop stops
        // at the first not yet due.
        while (actionsAtTime.count() > 0) {
            JValue record = actionsAtTime.get(0);
            double actionDuration = record.get("kAOBStateMachineSerializationKeyElapsedTime").toDouble();

            if (curTime < actionDuration)
                break;

            // Removed before running so each timed action fires once per state entry.
            actionsAtTime.remove(0);

            if (AOB.logTrace())
                AOB.logTrace("Performing actions at time ",
                        record.get("kAOBStateMachineSerializationKeyElapsedTime").toString());

            performActions(record.get("kAOBStateMachineSerializationKeyActions"));
        }

        // The clip counts as ended 33 ms before its end, or whenever the video is not playing.
        if (position >= curClipEnd - 33)
            movieEnded = true;
        else if (!activity.videoView.isPlaying())
            movieEnded = true;

        // Position clamped to the clip and made relative, in seconds. Example: begin 4000, end
        // 9000, position 6500 gives 2.5; position 3000 clamps to 4000 and gives 0.
        double t = (Math.max(curClipBegin, Math.min(position, curClipEnd)) - curClipBegin) / 1000.0;

        JValue transitions = curState.get("kAOBStateMachineSerializationKeyTransitionGroup");

        // Only when no transition fired and the clip ended does the clip loop by seeking back or
        // pause in place; a taken transition leaves playback to the new state's actions.
        if (!checkTransitions(transitions, t, movieEnded ? curMovieId : -1) && movieEnded) {
            if (isCurClipLooping)
                activity.videoView.seekTo(curClipBegin + SEEK_OFFSET);
            else {
                isCurClipPaused = true;
                activity.videoView.pause();
            }
        }
    }

    /**
     * Advances each running timer by the frame delta and runs its actions once its duration is
     * reached. Nothing advances while paused.
     */
    void updateTimers() {
        if (isPaused)
            return;

        // Iterates from the end so removing a timer by index does not skip the next one.
        for (int i = timers.count() - 1; i >= 0; i--) {
            JValue timer = timers.get(i);

            double t = timer.get("t").toDouble() + frameDelta;
            timer.set("t", t);

            if (t >= timer.get("kAOBGlobalStateTimerDurationKey").toDouble()) {
                performActions(timer.get("kAOBGlobalStateTimerActionKey"));

                boolean remove = true;

                // Repeating timers fire as many times as their repetition count: 3 fires, then 2,
                // then 1, then reaches 0 and is removed. A non-repeating timer is removed after
                // one firing.
                if (timer.get("kAOBGlobalStateTimerRepeatsKey").toLogical()) {
                    int repetitions = timer.get("kAOBGlobalStateTimerRepetitionsKey").toInt() - 1;
                    if (repetitions > 0) {
                        remove = false;

                        timer.set("kAOBGlobalStateTimerRepetitionsKey", repetitions);
                        // Reset to zero rather than carried over, so time past the duration is
                        // discarded.
                        timer.set("t", 0.0);
                    }
                }

                if (remove)
                    timers.remove(i);
            }
        }
    }

}
