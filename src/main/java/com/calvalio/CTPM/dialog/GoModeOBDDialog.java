/*
 * A cancelable onboarding dialog that plays a scripted, animated walkthrough along a horizontal
 * timeline, one step per button press. onViewCreated reads the arguments, locks the orientation
 * and registers a one-shot layout listener. The first layout pass calls advanceOnboarding(), and
 * each click increments stepIndex and calls it again. The steps share moveAnimation, which slides
 * the user marker across the timeline and fires named payloads that onTrigger turns into bubbles
 * and the crowd counter, so the slide step must run before the crowd and get-off steps. When the
 * dialog is dismissed it reports completion, logs a cancel, or waits for a web view event to show
 * itself again.
 */
package com.calvalio.CTPM.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.animation.EaseInterpolator;
import com.calvalio.CTPM.animation.SlideAnimation;
import com.calvalio.CTPM.conts.EaseConst;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.VehicleLocation;
import com.calvalio.CTPM.service.RidingModeService;
import com.calvalio.CTPM.ui.drawables.PageDotsDrawable;
import com.calvalio.CTPM.util.AnimationUtils2;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.LocationTracker;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.PinIcons;
import com.calvalio.CTPM.util.RichTextUtils;
import com.calvalio.CTPM.util.RouteImageUtility;
import com.calvalio.CTPM.util.StatsTracker;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as its own global layout listener so the first step waits until views have real sizes,
 * which positionSmileys() and the timeline slide read.
 */
public class GoModeOBDDialog extends BaseLayoutDialog implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Payload strings scheduled on moveAnimation and compared with equals() in the slide
     * listener's onTrigger(String) to choose which bubble or counter to show.
     */
    public static String hurryUpAction = "hurry_up";
    public static String getOffNowAction = "get_off_now";
    public static String showCrowdAction = "show_crowd";

    @BindView(R.id.dialog_button)
    protected Button dialogButton;
    @BindView(R.id.first_collision_Element)
    protected ImageView firstCollisionElement;
    @BindView(R.id.end_line_view)
    protected View endLineView;
    @BindView(R.id.bubble_text)
    protected TextView bubbleText;
    @BindView(R.id.bubble_frame)
    protected FrameLayout bubbleFrame;
    @BindView(R.id.crowd_number)
    protected TextView crowdNumberText;
    @BindView(R.id.end_point_image)
    protected ImageView endPointImage;
    @BindView(R.id.subtitle_text)
    protected TextView subtitleText;
    @BindView(R.id.user_position_image)
    protected ImageView userPositionImage;
    @BindView(R.id.user_position_frame)
    protected FrameLayout userPositionFrame;
    @BindView(R.id.timeline_frame)
    protected FrameLayout timelineFrame;
    @BindView(R.id.new_in_text)
    protected TextView newInText;
    @BindView(R.id.go_logo)
    protected View goLogo;
    @BindView(R.id.smile_one)
    protected ImageView smileOne;
    @BindView(R.id.smile_two)
    protected ImageView smileTwo;
    @BindView(R.id.smile_three)
    protected ImageView smileThree;
    @BindView(R.id.route_bullets_container)
    protected View routeBulletsContainer;
    @BindView(R.id.man_image)
    protected ImageView manImage;
    @BindView(R.id.route_image)
    protected ImageView routeImage;
    @BindView(R.id.crowd_count)
    protected LinearLayout crowdCountLinear;
    @BindView(R.id.how_works_button)
    protected Button howWorksButton;


    /**
     * Set through setDismissListener and may stay null, which onDismiss checks before calling it.
     */
    public DialogInterface.OnDismissListener dismissListener;

    /**
     * Duration in milliseconds of each half of the marker swaps in swapToRouteImage() and
     * swapToDefaultImage().
     */
    private int animationDuration = 100;
    /**
     * Current walkthrough step: 0 first bubble, 1 slide, 2 crowd, 3 get-off, and anything higher
     * finishes. 999 is the value the new-user path jumps to.
     */
    private int stepIndex = 0;
    /**
     * Number shown in crowdNumberText, raised by one each time a smiley animation ends.
     */
    private int crowdNumber = 0;

    /**
     * Orientation the host requested before the NOSENSOR lock, restored in onDismiss.
     */
    private int savedOrientation;
    /**
     * Color of the page dots and the vehicle icon. It comes from the route, else from the "color"
     * argument, and stays 0 when there are no arguments.
     */
    private int pathColor;
    /**
     * Passed into the crowdsourcing URL. It defaults to 3 when the key is missing and stays 0 when
     * there are no arguments at all.
     */
    private int helpCount;
    private NearbyRoute nearbyRoute;
    /**
     * Image name given to RouteImageUtility.loadImage. onViewCreated fills it from the new-user
     * New York branch first, then from the route, then falls back to "bus-new".
     */
    private String vehicleImage;
    private boolean hasCrowdsourcing;
    private boolean newInGo;
    /**
     * Created in animateUserPosition() during step 1. Steps 2 and 3 call scheduleAction and resume
     * on it, so they need step 1 to have run.
     */
    private SlideAnimation moveAnimation;
    /**
     * Non-null only between howWorksButtonClick() and onWebViewDismiss(...). onDismiss uses it to
     * tell a dismissal for the web page apart from a cancel.
     */
    private FragmentActivity hostActivity;

    public void setDismissListener(DialogInterface.OnDismissListener val) {
        this.dismissListener = val;
    }

    /**
     * Hands the layout to BaseLayoutDialog and keeps the dialog cancelable, so a back press also
     * ends in onDismiss(DialogInterface).
     */
    public GoModeOBDDialog() {
        super(R.layout.dialog_go_mode_obd);
        setCancelable(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Saves the requested orientation before locking it, so onDismiss can put it back.
        savedOrientation = getActivity().getRequestedOrientation();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // The end-of-line pin is rendered at runtime by MapIconRenderer and set as a bitmap.
        Bitmap b = MapIconRenderer.createSmallPinIcon(getContext(), "pin-location-small-icon-generic", 0xffca0000);
        endPointImage.setImageBitmap(b);

        // Without arguments, helpCount, pathColor and both flags keep their zero or false
        // defaults, and vehicleImage falls back to "bus-new" further down.
        Bundle args = getArguments();
        if(args != null) {
            helpCount = args.getInt("help_count", 3);
            hasCrowdsourcing = args.getBoolean("has_crowdsourcing", false);
            // The new-in-Go variant tints the right compound drawable of newInText with the
            // primary color, hides the logo and relabels the button. The New York case also fixes
            // vehicleImage, which then takes precedence over the route's image below.
            if (args.getBoolean("new_in_go")) {
                int color = ContextCompat.getColor(super.getContext(), R.color.primary);
                newInText.getCompoundDrawables()[2].setColorFilter(color, PorterDuff.Mode.SRC_IN);
                newInText.setVisibility(View.VISIBLE);
                goLogo.setVisibility(View.GONE);
                dialogButton.setText(R.string.this_is_awesome);
                boolean isNear = args.getBoolean("near_new_york", false);
                if (isNear) {
                    RichTextUtils.setMarkupText(getString(R.string.go_onboarding_description_crowdsourcing_nyc,
                            TransitLib.buildImageSmartString("mta-subway-a", "A"),
                            TransitLib.buildImageSmartString("mta-subway-g", "G")),
                            subtitleText);
                    vehicleImage = "vehicle-rail-r160";
                } else {
                    subtitleText.setText(getString(R.string.go_onboarding_description_crowdsourcing));
                }
                newInGo = true;
            } else {
                newInText.setVisibility(View.GONE);
            }

            // A route supplies the path color and, only if no image was chosen yet, the vehicle
            // image. Without a route the "color" argument is used, defaulting to black.
            nearbyRoute = (NearbyRoute)args.getSerializable("route");
            if (nearbyRoute != null) {
                if (NumberFormatUtils.isEmpty(vehicleImage)) {
                    vehicleImage = nearbyRoute.getVehicleImage();
                }
                pathColor = nearbyRoute.getPathColor();
            } else {
                pathColor = args.getInt("color", Color.BLACK);
            }
        }

        // Four dots drawn in pathColor serve as the route image behind the timeline.
        PageDotsDrawable backgroundDrawable = new PageDotsDrawable(getContext());
        backgroundDrawable.setDotColor(pathColor);
        backgroundDrawable.setDotCount(4);
        routeImage.setImageDrawable(backgroundDrawable);

        // Each press moves on one step; advanceOnboarding() reads the incremented stepIndex.
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepIndex++;
                advanceOnboarding();
            }
        });

        if (NumberFormatUtils.isEmpty(vehicleImage)) {
            vehicleImage = "bus-new";
        }

        // Tints the bubble background. The get-off trigger applies the same tint again after
        // swapping the background resource.
        bubbleFrame.getBackground().setColorFilter(0xffeceff1, PorterDuff.Mode.SRC_ATOP);
        // Defers the first step to the first layout pass; onGlobalLayout() then runs it.
        manImage.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // The marker frame stays hidden until the slide step or loadRouteImage() shows it.
        userPositionFrame.setVisibility(View.GONE);

        // The starting marker is the generic pin bitmap; swapToDefaultImage() restores this same
        // bitmap later.
        userPositionImage.setImageBitmap(PinIcons.createMarkerBitmap(Color.rgb(62, 130, 247), getContext()));
    }

    /**
     * Left empty without calling super, so nothing is written to the bundle. stepIndex and the
     * other fields are not restored after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {}

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Once the fragment has no context, nothing below runs, including the orientation restore.
        if (super.getContext() == null) {
            return;
        }
        // Only a flow that reached the get-off step, with the permission check passing, counts as
        // completed and is passed to dismissListener. Anything else, except a dismissal to open
        // the how-it-works page, is logged as a cancel and calls popBackStack(...) on
        // getSupportFragmentManager() with the screen_riding_mode layout id as a string, inclusive.
        if (stepIndex >= 3 && LocationTracker.checkPermission(super.getContext(), true)) {
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        } else if (hostActivity == null) {
            StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_riding_mode, R.string.stats_go_cancel_permissions);
            super.getActivity().getSupportFragmentManager().popBackStack(String.valueOf(R.layout.screen_riding_mode), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Undoes the NOSENSOR lock set in onViewCreated(View, Bundle), so the host gets back
        // whatever orientation it requested before.
        getActivity().setRequestedOrientation(savedOrientation);
    }

    /**
     * Unregisters itself first so it runs once per registration, then runs the current step.
     * Waiting for layout matters because positionSmileys() and the slide width read measured
     * sizes. The pre-Jelly Bean branch uses the older method name for the same removal.
     */
    @Override
    public void onGlobalLayout() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            manImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            manImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        advanceOnboarding();
    }

    @Override
    public void onResume() {
        super.onResume();
        crowdNumber = 0;
    }

    /**
     * Dismisses once if any requested permission came back granted, so onDismiss can run its
     * permission check again and report the flow as finished. An empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                dismiss();
                break;
            }
        }
    }

    /**
     * Runs the step selected by stepIndex and logs a stats event for it. It is called from the
     * first layout pass, from each button press, and after a configuration change, so a repeated
     * call replays the current step. Every call first places the smileys again from the current
     * view positions.
     */
    private void advanceOnboarding() {
        Context context = super.getContext();
        positionSmileys();

        int statsStringId = -1;
        // Trace: the layout pass runs this with stepIndex 0 and sets it to 999. A press raises it
        // to 1000, which fails the < 999 test and reaches the default branch of the switch below.
        if (newInGo && stepIndex < 999) {
            // Users new to crowdsourcing only see the crowd step, then the next click finishes
            loadRouteImage();
            stepIndex = 999;
            StatsTracker.getInstance(context).trackEvent(R.string.stats_riding_mode, R.string.stats_go_enter_crowdsourcing_onboarding);
        } else {
            switch (stepIndex) {
                case 0:
                    showFirstBubble();
                    statsStringId = R.string.stats_go_enter_onboarding_screen_1;
                    break;
                case 1:
                    statsStringId = R.string.stats_go_enter_onboarding_screen_2;
                    startBatteryStep();
                    break;
                case 2:
                    if (hasCrowdsourcing) {
                        statsStringId = R.string.stats_go_enter_onboarding_screen_3;
                        startCrowdStep();
                        break;
                    }
                    // No crowdsourcing: skip straight to the get-off step
                    stepIndex++;
                // Reached either by a press at step 3 or by falling through from step 2 without
                // crowdsourcing. In the fall-through, stepIndex is already 3, so the stepIndex ==
                // 2 test further down is false.
                case 3:
                    statsStringId = R.string.stats_go_enter_onboarding_screen_4;
                    startGetOffStep();
                    break;
                // Steps beyond 3, including 1000 from the new-user path, finish only when the
                // location permission check passes. Otherwise the dialog stays open, and a later
                // press or onRequestPermissionsResult(...) can still dismiss it.
                default:
                    if (LocationTracker.checkPermission(super.getContext(), true)) {
                        dismiss();
                    }
                    break;
            }

            // -1 marks the default branch, which logs nothing. Step 2 with crowdsourcing also logs
            // the crowdsourcing-onboarding event.
            if (statsStringId != -1) {
                StatsTracker.getInstance(context).trackEvent(R.string.stats_riding_mode, statsStringId);

                if (stepIndex == 2) {
                    StatsTracker.getInstance(context).trackEvent(R.string.stats_riding_mode, R.string.stats_go_enter_crowdsourcing_onboarding);
                }
            }
        }
    }

    /**
     * Places the three smileys by horizontal translation, relative to the route bullets' on-screen
     * offset from manImage. Example: bullets 20 px right of the man, container 400 px
     * (oneStopBlock 100), smiley 40 px, bullet 8 px. smileOne gets 400+20-32 = 388, smileTwo
     * 300+20-48 = 272, and smileThree 300+20-20 = 300.
     */
    private void positionSmileys() {
        int manLocation[] = new int[2] ;
        manImage.getLocationOnScreen(manLocation);

        int routeBulletsLocation[] = new int[2];
        routeBulletsContainer.getLocationOnScreen(routeBulletsLocation);

        int deltaOffsetFromFrame = routeBulletsLocation[0] - manLocation[0];
        // Integer division, so a 402 px container still gives 100.
        int oneStopBlock = routeBulletsContainer.getWidth() / 4;

        smileOne.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int smileWidth = smileOne.getMeasuredWidth();

        int bulletWidth = DimensionUtils.dpToPxInt(4, getContext());
        int positionSmileOne = routeBulletsContainer.getWidth() + deltaOffsetFromFrame - (smileWidth - bulletWidth);
        ViewCompat.setTranslationX(smileOne, positionSmileOne);

        float positionSmileTwo = oneStopBlock * 3 + deltaOffsetFromFrame - (smileWidth + bulletWidth);
        ViewCompat.setTranslationX(smileTwo, positionSmileTwo);

        ViewCompat.setTranslationX(smileThree, oneStopBlock * 3 + deltaOffsetFromFrame - smileWidth / 2f);
    }

    /**
     * Step 0: hides the marker and pops the notification bubble in, 8 dp from the left edge.
     */
    private void showFirstBubble() {
        userPositionFrame.setVisibility(View.GONE);
        ((MarginLayoutParams)bubbleFrame.getLayoutParams()).leftMargin = DimensionUtils.dpToPxInt(8, getContext());
        bubbleFrame.setVisibility(View.VISIBLE);
        showBubble(DimensionUtils.dpToPxInt(8, getContext()), 0, R.string.go_onboarding_bubble_notification, Gravity.LEFT);
    }

    /**
     * Shrinks the bubble to half size toward its bottom-left corner while fading it out. fillAfter
     * keeps it invisible afterwards, since its visibility is not changed.
     */
    private void hideBubble() {
        ScaleAnimation animation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1F);
        animation.setDuration(200);

        AlphaAnimation hideAlpha = new AlphaAnimation(1.0f, 0f);
        hideAlpha.setDuration(100);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animation);
        animationSet.addAnimation(hideAlpha);
        animationSet.setFillAfter(true);
        animationSet.setInterpolator(new EaseInterpolator(EaseConst.BACK_IN));
        bubbleFrame.startAnimation(animationSet);
    }

    /**
     * Hides the bubble with the same animation as hideBubble(). In parallel it fades the subtitle
     * out over 300 ms, swaps in newSubtitle at the end, and fades it back in over 300 ms.
     */
    private void fadeSubtitle(final int newSubtitle) {
        ScaleAnimation animation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1F);
        animation.setDuration(200);

        AlphaAnimation hideAlpha = new AlphaAnimation(1.0f, 0f);
        hideAlpha.setDuration(100);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animation);
        animationSet.addAnimation(hideAlpha);
        animationSet.setFillAfter(true);
        animationSet.setInterpolator(new EaseInterpolator(EaseConst.BACK_IN));
        bubbleFrame.startAnimation(animationSet);

        AlphaAnimation fadeOutAlpha = new AlphaAnimation(1.0f, 0f);
        fadeOutAlpha.setDuration(300);
        fadeOutAlpha.setFillAfter(true);
        fadeOutAlpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                subtitleText.setText(newSubtitle);
                AlphaAnimation fadeInAlpha = new AlphaAnimation(0.0f, 1f);
                fadeInAlpha.setDuration(300);
                fadeInAlpha.setFillAfter(true);
                subtitleText.startAnimation(fadeInAlpha);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        subtitleText.startAnimation(fadeOutAlpha);
    }

    /**
     * Sets the bubble's left margin to offset minus bubbleFrameMargin dp, sets its text, then
     * grows it from zero while fading it in. The scale pivot is the bottom corner named by
     * bubbleGravity: Gravity.RIGHT uses bottom-right, and any other value uses bottom-left.
     */
    private void showBubble(int offset, int bubbleFrameMargin, int nextText, int bubbleGravity) {
        ((MarginLayoutParams)bubbleFrame.getLayoutParams()).leftMargin = offset - DimensionUtils.dpToPxInt(bubbleFrameMargin, getContext());
        bubbleText.setText(nextText);

        float pivotX = bubbleGravity == Gravity.RIGHT ? 1f : 0;
        ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, 1F);
        animation.setDuration(400);
        animation.setInterpolator(new EaseInterpolator(EaseConst.BACK_OUT));

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f,1F);
        alphaAnimation.setInterpolator(new EaseInterpolator(EaseConst.LINEAR));
        alphaAnimation.setDuration(300);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animation);
        animationSet.addAnimation(alphaAnimation);
        bubbleFrame.startAnimation(animationSet);
    }

    /**
     * Sets the counter's left margin to offset minus centerOffset, then scales it up from its
     * center. It becomes visible only when the animation starts. The first smiley starts at that
     * moment and the other two when it ends, after 200 and 400 ms delays.
     */
    private void showCrowdCount(int offset, int centerOffset) {
        ((MarginLayoutParams)crowdCountLinear.getLayoutParams()).leftMargin = offset - centerOffset;

        ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(400);
        animation.setInterpolator(new EaseInterpolator(EaseConst.BACK_OUT));

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f,1F);
        alphaAnimation.setInterpolator(new EaseInterpolator(EaseConst.LINEAR));
        alphaAnimation.setDuration(300);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animation);
        animationSet.addAnimation(alphaAnimation);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                crowdCountLinear.setVisibility(View.VISIBLE);
                showSmile(smileOne, 200, 0, 0);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                showSmile(smileTwo, 200, 0, 0);
                showSmile(smileThree, 400, 0, 0);
                // Users new to Go already had the crowdsourcing subtitle set in
                // onViewCreated(View, Bundle), so it is only faded in for the regular flow.
                if (!newInGo) {
                    subtitleText.setText(getString(R.string.go_onboarding_description_crowdsourcing));
                    AlphaAnimation fadeInAlpha = new AlphaAnimation(0.0f, 1f);
                    fadeInAlpha.setDuration(300);
                    fadeInAlpha.setFillAfter(true);
                    subtitleText.startAnimation(fadeInAlpha);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        crowdCountLinear.startAnimation(animationSet);

        AlphaAnimation fadeOutAlpha = new AlphaAnimation(1.0f, 0f);
        fadeOutAlpha.setDuration(300);
        fadeOutAlpha.setFillAfter(true);

    }

    /**
     * Each finished smiley adds one to crowdNumber. Three smileys take it from 0 to 3. The counter
     * is reset to 0 in onResume(), so replays count again from zero.
     */
    private void showSmile(View smile, int animationDelay, int offset, int bubbleFrameMargin) {
        ((MarginLayoutParams)smile.getLayoutParams()).leftMargin = offset - DimensionUtils.dpToPxInt(bubbleFrameMargin, getContext());

        // Pivot is given in absolute pixels: ViewCompat.getTranslationX(smile) across, half the
        // smiley's height down.
        ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, ViewCompat.getTranslationX(smile), smile.getHeight()/2);
        animation.setDuration(200);
        animation.setInterpolator(new EaseInterpolator(EaseConst.BACK_OUT));

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f,1F);
        alphaAnimation.setInterpolator(new EaseInterpolator(EaseConst.LINEAR));
        alphaAnimation.setDuration(100);

        // The listener on each smiley's set drives the counter, so the shown number follows the
        // order in which the delayed animations finish.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                crowdNumber++;
                crowdNumberText.setText(String.valueOf(crowdNumber));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animationSet.addAnimation(animation);
        animationSet.addAnimation(alphaAnimation);
        // The delay staggers the smileys, counted from each call: 200 ms for the first two and 400
        // ms for the third.
        animationSet.setStartOffset(animationDelay);
        smile.startAnimation(animationSet);
        smile.setVisibility(View.VISIBLE);

    }

    /**
     * Shrinks the counter toward its center and fades it, keeping the end state with fillAfter.
     * Each smiley is faded over 100 ms through AnimationUtils2.
     */
    private void hideCrowdCount() {
        ScaleAnimation animation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);

        AlphaAnimation hideAlpha = new AlphaAnimation(1.0f, 0f);
        hideAlpha.setDuration(100);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animation);
        animationSet.addAnimation(hideAlpha);
        animationSet.setFillAfter(true);
        animationSet.setInterpolator(new EaseInterpolator(EaseConst.BACK_IN));
        crowdCountLinear.startAnimation(animationSet);
        AnimationUtils2.fadeOut(smileOne, 100);
        AnimationUtils2.fadeOut(smileTwo, 100);
        AnimationUtils2.fadeOut(smileThree, 100);
    }

    /**
     * Step 1: builds and starts the slide that the later steps resume.
     */
    private void startBatteryStep() {
        animateUserPosition();
    }

    /**
     * Step 2: hides the bubble, schedules showCrowdAction on moveAnimation at 22 and resumes the
     * slide. When the payload fires, the counter is placed at the marker's current margin.
     */
    private void startCrowdStep() {
        hideBubble();
        moveAnimation.scheduleAction(22, showCrowdAction);
        moveAnimation.resume();
        howWorksButton.setVisibility(View.VISIBLE);
    }

    /**
     * Step 3: removes the crowd counter and lets the slide continue to 55, where getOffNowAction
     * shows the final bubble.
     */
    private void startGetOffStep() {
        hideCrowdCount();
        moveAnimation.scheduleAction(55, getOffNowAction);
        moveAnimation.resume();
    }

    /**
     * Fades in the battery subtitle, then builds moveAnimation to slide userPositionFrame from 0
     * to the timeline width minus 54 dp over 1600 ms, with hurryUpAction scheduled at 8. Its
     * listener swaps the marker image when the marker crosses the first collision element and the
     * end line, and turns payloads into UI. At the same time the marker image scales and fades in,
     * then pulses.
     */
    private void animateUserPosition() {
        fadeSubtitle(R.string.go_onboarding_description_battery);
        // Example: a 400 px timeline at 2 px per dp gives 400 - 108 = 292 px of travel.
        int maxValue = timelineFrame.getWidth() - DimensionUtils.dpToPxInt(54, getContext());
        moveAnimation = new SlideAnimation(userPositionFrame, 0, maxValue);
        moveAnimation.setDuration(1600);
        moveAnimation.setInterpolator(new EaseInterpolator(EaseConst.LINEAR));
        moveAnimation.scheduleAction(8, hurryUpAction);
        moveAnimation.setListener(new SlideAnimation.SlideListener() {

            // Per-listener flags, so each image swap happens at most once during the slide.
            private boolean firstCollisionHit = false;
            private boolean endLineHit = false;
            // Rects filled once in onAnimationStart(...); the two target rects are what
            // onProgress(...) tests against.
            private Rect firstCollisionRect = new Rect();
            private Rect endLineRect = new Rect();
            private Rect firstCollisionFrameRect = new Rect();
            private Rect firstCollisionParentRect = new Rect();
            private Rect endLineParentRect = new Rect();
            private Rect endLineFrameRect = new Rect();
            private int firstCollisionParentLeft;
            private int endLineParentLeft;

            @Override
            public void onAnimationStart(Animation animation) {
                View firstCollisionParent = (View) firstCollisionElement.getParent();
                firstCollisionParent.getHitRect(firstCollisionParentRect);
                firstCollisionElement.getHitRect(firstCollisionFrameRect);
                firstCollisionParentLeft = firstCollisionParentRect.left + firstCollisionFrameRect.left;
                firstCollisionRect.set(firstCollisionParentLeft,
                        42,
                        firstCollisionParentLeft + DimensionUtils.dpToPxInt(52, getContext()),
                        DimensionUtils.dpToPxInt(52, getContext()));

                View endLineParent = (View) endLineView.getParent();
                endLineParent.getHitRect(endLineParentRect);
                endLineView.getHitRect(endLineFrameRect);
                endLineParentLeft = endLineParentRect.left + endLineFrameRect.left;
                endLineRect.set(endLineParentLeft,
                        42,
                        endLineParentLeft + DimensionUtils.dpToPxInt(52, getContext()),
                        DimensionUtils.dpToPxInt(52, getContext()));
            }

            @Override
            public void onAnimationEnd(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onProgress(float currentFraction) {
                Rect userRect = new Rect();
                userPositionFrame.getHitRect(userRect);

                if (firstCollisionRect != null && userRect.intersect(firstCollisionRect) && !firstCollisionHit) {
                    firstCollisionHit = true;
                    swapToRouteImage();
                }

                if (endLineRect != null && userRect.intersect(endLineRect) && !endLineHit) {
                    endLineHit = true;
                    swapToDefaultImage();
                }
            }

            @Override
            public void onTrigger(String payload) {
                // Hurry-up: the button becomes Continue and the motion bubble starts at the center
                // of the marker image, since its margin is the slide margin plus half the image
                // width.
                if (payload.equals(hurryUpAction)) {
                    dialogButton.setText(R.string.go_continue);
                    showBubble(moveAnimation.getCurrentMargin() + userPositionImage.getWidth() / 2, 0, R.string.go_onboarding_bubble_motion_activity, Gravity.LEFT);
                }
                if (payload.equals(showCrowdAction)) {
                    // Crowd: centerOffset is the counter width plus 3 dp, so the counter starts
                    // that far to the left of the marker's margin.
                    showCrowdCount(moveAnimation.getCurrentMargin(), (crowdCountLinear.getWidth() + DimensionUtils.dpToPxInt(3, getContext())));
                }

                if (payload.equals(getOffNowAction)) {
                    // Get-off: switches to the bottom-right bubble and measures it so its right
                    // edge ends at the marker's center. Example: margin 300, bubble 200, frame 48
                    // gives 300 - 200 + 24 = 124, so the right edge is at 324.
                    dialogButton.setText(R.string.new_go_trip_confirmation);
                    bubbleFrame.setBackgroundResource(R.drawable.chat_bubble_bottom_right);
                    bubbleFrame.getBackground().setColorFilter(0xffeceff1, PorterDuff.Mode.SRC_ATOP);
                    bubbleText.setText(R.string.go_onboarding_bubble_location);
                    bubbleFrame.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    int offset = moveAnimation.getCurrentMargin() - bubbleFrame.getMeasuredWidth() + userPositionFrame.getWidth() / 2;
                    showBubble(offset, 0, R.string.go_onboarding_bubble_location, Gravity.RIGHT);
                }
            }
        });


        // Grows the marker from 10% around a pivot at half of 48 dp on each axis, alongside a 200
        // ms fade-in. fillAfter keeps the full size.
        ScaleAnimation scaleIn = new ScaleAnimation(.1f, 1, .1f, 1, DimensionUtils.dpToPxInt(48, getContext())/2 , DimensionUtils.dpToPxInt(48, getContext())/2);
        scaleIn.setInterpolator(new EaseInterpolator(EaseConst.BACK_OUT));
        scaleIn.setFillAfter(true);
        scaleIn.setDuration(600);
        scaleIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                final ScaleAnimation pulseUpAnimation = new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                pulseUpAnimation.setInterpolator(new EaseInterpolator(EaseConst.CIRC_IN));
                pulseUpAnimation.setDuration(1000);
                pulseUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ScaleAnimation pulseDownAnimation = new ScaleAnimation(1.2f, 1, 1.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        pulseDownAnimation.setInterpolator(new EaseInterpolator(EaseConst.CIRC_OUT));
                        pulseDownAnimation.setDuration(1000);
                        pulseDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                userPositionImage.startAnimation(pulseUpAnimation);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        userPositionImage.startAnimation(pulseDownAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                userPositionImage.startAnimation(pulseUpAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f,1F);
        alphaAnimation.setDuration(200);
        alphaAnimation.setFillAfter(true);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(scaleIn);
        animationSet.addAnimation(alphaAnimation);

        // The appear animation runs on the image while the slide runs on its frame, so both play
        // at once.
        userPositionImage.startAnimation(animationSet);
        userPositionFrame.setVisibility(View.VISIBLE);
        userPositionFrame.startAnimation(moveAnimation);
    }

    /**
     * Scales the marker to nothing over animationDuration. It then loads the vehicle image
     * asynchronously and, when the image arrives, shows it as a vehicle icon in pathColor and
     * bounces it back in around the 48 dp center.
     */
    private void swapToRouteImage() {
        ScaleAnimation scaleOut = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleOut.setInterpolator(new EaseInterpolator(EaseConst.SINE_OUT));
        scaleOut.setDuration(animationDuration);
        scaleOut.setFillAfter(true);
        scaleOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RouteImageUtility.loadImage(getContext(), vehicleImage, RouteImageUtility.RouteImageType.OTHER, false, 1.0f, new Loader.OnLoadCompleteListener<Bitmap>() {
                    @Override
                    public void onLoadComplete(Loader<Bitmap> loader, Bitmap bitmap) {
                        // The bitmap is ignored when it is null or isAdded() is false. In that case
                        // the marker keeps its scaled-out state, because fillAfter is set on scaleOut.
                        if (bitmap != null && isAdded()) {
                            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                            userPositionImage.setImageBitmap(MapIconRenderer.createVehicleIcon(drawable, pathColor, VehicleLocation.SourceType.GPS, getContext()));
                            ScaleAnimation scaleIn = new ScaleAnimation(0, 1, 0, 1, DimensionUtils.dpToPxInt(48, getContext())/2 , DimensionUtils.dpToPxInt(48, getContext())/2);
                            scaleIn.setInterpolator(new EaseInterpolator(EaseConst.BOUNCE_IN));
                            scaleIn.setDuration(animationDuration);
                            scaleIn.setFillAfter(true);
                            userPositionImage.startAnimation(scaleIn);
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        userPositionImage.startAnimation(scaleOut);
    }

    /**
     * Reverse swap at the end line: scales the marker out, restores the generic pin bitmap,
     * bounces it in, then runs a 600 ms fade from opaque to transparent.
     */
    private void swapToDefaultImage() {
        ScaleAnimation scaleOut = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleOut.setInterpolator(new EaseInterpolator(EaseConst.SINE_OUT));
        scaleOut.setDuration(animationDuration);
        scaleOut.setFillAfter(true);
        scaleOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                userPositionImage.setImageBitmap(PinIcons.createMarkerBitmap(Color.rgb(62, 130, 247), getContext()));
                ScaleAnimation scaleIn = new ScaleAnimation(0, 1, 0, 1, DimensionUtils.dpToPxInt(48, getContext())/2 , DimensionUtils.dpToPxInt(48, getContext())/2);
                scaleIn.setInterpolator(new EaseInterpolator(EaseConst.BOUNCE_IN));
                scaleIn.setDuration(animationDuration);
                scaleIn.setFillAfter(true);
                scaleIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        AlphaAnimation fadeOutAlpha = new AlphaAnimation(1.0f, 0f);
                        fadeOutAlpha.setDuration(600);
                        userPositionImage.startAnimation(fadeOutAlpha);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                userPositionImage.startAnimation(scaleIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        userPositionImage.startAnimation(scaleOut);
    }

    /**
     * Registers the layout listener again, so the next layout pass calls advanceOnboarding() with
     * the current stepIndex, placing the smileys again and replaying that step. At stepIndex 999
     * the replay takes the default branch.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        manImage.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Logs the event and builds the crowdsourcing URL from the route, helpCount and the host's
     * selected placemark, which is null without an activity. It then posts the URL for the web
     * view screen. The cast needs the host to be a TransitActivity.
     */
    @OnClick(R.id.how_works_button)
    public void howWorksButtonClick() {
        StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_riding_mode, R.string.stats_go_learn_more_about_crowdsourcing);
        Placemark placemark = super.getActivity() != null ? ((TransitActivity)super.getActivity()).getSelectedPlacemark() : null;
        String url = RidingModeService.buildCrowdsourcingUrl(nearbyRoute, helpCount, placemark);

        Bundle data = new Bundle();
        data.putString("url", url);
        org.greenrobot.eventbus.EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_webview, data));
        // Registers just before dismiss() so that the dialog can react when the web view opens.
        // hostActivity keeps getActivity() for use after that call.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        hostActivity = super.getActivity();
        super.dismiss();
    }

    /**
     * Runs on the main thread for any BundleEvents.Started posted while registered, and relies on
     * the hostActivity saved by howWorksButtonClick().
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebViewDismiss(BundleEvents.Started event) {
        // Shows the dialog again on the saved host's getSupportFragmentManager() with the tag
        // "onboarding", then unregisters, so only one event is handled per registration.
        super.show(hostActivity.getSupportFragmentManager(), "onboarding");
        hostActivity = null;
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * New-user path: loads the vehicle image and, once it arrives while the fragment is still
     * attached, shows the vehicle icon, the crowd counter and the marker frame at 22% of the
     * travel width. Example: 292 px of travel gives (int)64.24 = 64 px for both margins. A null
     * bitmap shows nothing.
     */
    private void loadRouteImage() {
        RouteImageUtility.loadImage(getContext(), vehicleImage, RouteImageUtility.RouteImageType.OTHER, false, 1.0f, new Loader.OnLoadCompleteListener<Bitmap>() {
            @Override
            public void onLoadComplete(Loader<Bitmap> loader, Bitmap bitmap) {
                if (bitmap != null && isAdded()) {
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    userPositionImage.setImageBitmap(MapIconRenderer.createVehicleIcon(drawable, pathColor, VehicleLocation.SourceType.GPS, getContext()));
                    int maxValue = timelineFrame.getWidth() - DimensionUtils.dpToPxInt(54, getContext());
                    int locationOffset = (int)(maxValue * .22);

                    showCrowdCount(locationOffset, (crowdCountLinear.getWidth() + DimensionUtils.dpToPxInt(3, getContext())));
                    ((MarginLayoutParams)userPositionFrame.getLayoutParams()).leftMargin = locationOffset;
                    userPositionFrame.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
