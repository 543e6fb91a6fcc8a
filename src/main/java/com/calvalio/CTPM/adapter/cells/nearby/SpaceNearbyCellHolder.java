/*
 * Drives a map cell in the nearby list that shows a pin at the map centre, a callout with save and
 * directions buttons, and a location-tracking button. While shown, it is subscribed on the default
 * EventBus. Camera moves decide whether the centre pin and tracking button appear, and count
 * updates expand the cell when the count exceeds one. Its height follows the content height, cut
 * or replaced by a sheet offset when expanded. The height is recomputed on global layout,
 * refreshLayout, setSheetOffset and real expansion changes.
 */
package com.calvalio.CTPM.adapter.cells.nearby;

import android.location.Location;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.google.android.gms.maps.model.CameraPosition;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.cells.SlidingMapCell;
import com.calvalio.CTPM.animation.EaseInterpolator;
import com.calvalio.CTPM.conts.EaseConst;
import com.calvalio.CTPM.event.CameraEvents;
import com.calvalio.CTPM.event.CountEvents;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.DistanceUtils;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.SaveLocationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpaceNearbyCellHolder extends SlidingMapCell {
   @BindView(R.id.center_pin) public ImageView centerPin;
   @BindView(R.id.center_pin_linear) public LinearLayout centerPinLinear;
   @BindView(R.id.callout_container_linear) public LinearLayout calloutContainerLinear;

   @BindView(R.id.current_location_button) public FloatingActionButton floatingActionButton;
   @BindView(R.id.favorite_button) public Button favoriteButton;
   @BindView(R.id.itinerary_button) public Button itineraryButton;
   @BindView(R.id.shadow_line_view) protected View shadowLineView;
   /**
    * Set by callers and read by showCalloutIfRequested; nothing in this class resets it.
    */
   public boolean calloutRequested = false;
   private boolean expanded = false;
   /**
    * Starts at 120dp converted to pixels. With offsetFromTop, the expanded height is the content
    * height minus this value; otherwise this value is the expanded height itself.
    */
   private int sheetOffset = 0;
   private boolean offsetFromTop = true;

   public SpaceNearbyCellHolder(View itemView, View contentView, final TransitActivity activity) {
      super(itemView, contentView, activity);

      centerPin.setImageBitmap(MapIconRenderer.getBitmapById(0xFFB91EBE, activity));
      activity.setupTrackingButton(floatingActionButton);
      sheetOffset = (int) DimensionUtils.dpToPx(120.0F, activity);
      // Every global layout of the row re-runs the height and map-padding updates in
      // onGlobalLayout.
      this.itemView.getViewTreeObserver().addOnGlobalLayoutListener(this);
      centerPinLinear.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            showCallout();
         }
      });
      favoriteButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            SaveLocationHelper.showSaveLocationDialog(activity, new Placemark(activity.getSelectedPlacemark()));
         }
      });
      itineraryButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            activity.showDirectionsTo(new Placemark(activity.getSelectedPlacemark()));
         }
      });
   }

   /**
    * Applies at once: when collapsed the height simply resets to the content height, and the new
    * offset takes effect on the next expansion.
    */
   public void setSheetOffset(int sheet, boolean fromTop) {
      sheetOffset = sheet;
      offsetFromTop = fromTop;
      updateLayoutHeight();
   }

   public void setShadowLineVisible(boolean show) {
      if (show) {
         shadowLineView.setVisibility(View.VISIBLE);
      } else {
         shadowLineView.setVisibility(View.GONE);
      }
   }

   public void setFloatingButtonVisible(boolean show) {
      if (show) {
         floatingActionButton.setVisibility(View.VISIBLE);
      } else {
         floatingActionButton.setVisibility(View.GONE);
      }
   }

   /**
    * Must alternate with onHide, because EventBus rejects registering the same subscriber twice.
    */
   @Override public void onShow() {
      super.onShow();
      EventBus.getDefault().register(this);
   }

   @Override public void onHide() {
      super.onHide();
      EventBus.getDefault().unregister(this);
   }

   /**
    * Height params are updated before the superclass relayout runs, so that relayout sees the new
    * height.
    */
   @Override public void refreshLayout() {
      updateLayoutHeight();
      super.refreshLayout();
   }

   @Override public void onGlobalLayout() {
      super.onGlobalLayout();

      updateLayoutHeight();
      updateMapPadding();
   }

   private void updateCenterPin(CameraPosition position) {
      Location location = activity.getLastLocation();
      // The pin shows when no location is known or when the camera centre is more than 50 from the
      // last location, as DistanceUtils measures it. Near the user it becomes INVISIBLE, so it
      // keeps its layout space.
      boolean move = location == null || DistanceUtils.distanceBetween(position.target, location) > 50;

      centerPinLinear.setVisibility(move ? View.VISIBLE : View.INVISIBLE);

      if (move && floatingActionButton.getVisibility() == View.VISIBLE) {
         floatingActionButton.setVisibility(View.VISIBLE);
      } else if (!move && floatingActionButton.getVisibility() == View.GONE) {
         ViewCompat.setTranslationX(floatingActionButton, floatingActionButton.getWidth() * 2f);
         floatingActionButton.setVisibility(View.VISIBLE);
         ViewCompat.animate(floatingActionButton).translationX(0f).setDuration(250L).start();
      }
   }

   private void updateLayoutHeight() {
      int height = super.getContentHeight();

      if (expanded) {
         // Example: content height 1000 and sheetOffset 240 give 760 when expanded from the top,
         // 240 when expanded otherwise, and 1000 when collapsed.
         height = offsetFromTop ? height - sheetOffset : sheetOffset;
      }

      // requestLayout runs only on a real change, since onGlobalLayout calls this method and an
      // unconditional request would trigger layout after layout.
      if (itemView.getLayoutParams().height != height) {
         itemView.getLayoutParams().height = height;
         itemView.requestLayout();
      }
   }

   @Override
   public void updateMapPadding() {
      super.updateMapPadding();
      // offset is inherited. Pin and callout move by half of it, matching how map padding shifts
      // the map's centre.
      super.translateView(centerPinLinear, offset / 2);
      super.translateView(calloutContainerLinear, offset / 2);
   }

   public void setExpanded(boolean value) {
      boolean changed = expanded != value;
      expanded = value;

      // Only a real change schedules work. It is posted to the row's message queue, so the height
      // and padding update after the current call returns.
      if (changed && itemView != null) {
         itemView.post(new Runnable() {
            @Override public void run() {
               updateLayoutHeight();
               updateMapPadding();
            }
         });
      }
   }

   public void setCalloutRequested(boolean requested) {
      calloutRequested = requested;
   }

   public void showCalloutIfRequested() {
      if (calloutRequested) {
         showCallout();
      }
   }

   private void showCallout() {
      if (isCalloutVisible()) {
         return;
      }

      // Before the first layout the container measures 0 wide, so a 144 x 72 dp size stands in for
      // the pivot. The pivot is the bottom centre: width 300 and height 120 give pivot (150, 120),
      // and the callout grows from 90% about that point over 400 ms.
      int width = calloutContainerLinear.getWidth();
      int height = calloutContainerLinear.getHeight();

      if (width == 0) {
         width = DimensionUtils.dpToPxInt(144, itemView.getContext());
         height = DimensionUtils.dpToPxInt(72, itemView.getContext());
      }
      ScaleAnimation scale = new ScaleAnimation(.90f, 1f, .90f, 1f, width >> 1, height);
      AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
      AnimationSet animationSet = new AnimationSet(true);

      animationSet.addAnimation(scale);
      animationSet.addAnimation(alpha);
      animationSet.setDuration(400);
      animationSet.setInterpolator(new EaseInterpolator(EaseConst.BACK_OUT));
      animationSet.setFillEnabled(true);
      animationSet.setAnimationListener(new Animation.AnimationListener() {
         public void onAnimationStart(Animation animation) {
            // Made visible when the animation starts, so the growing callout is drawn from the
            // first frame.
            calloutContainerLinear.setVisibility(View.VISIBLE);
         }

         public void onAnimationEnd(Animation animation) {
            calloutContainerLinear.setVisibility(View.VISIBLE);
            ViewCompat.setAlpha(calloutContainerLinear, 1.0F);
         }

         public void onAnimationRepeat(Animation animation) {
         }
      });

      calloutContainerLinear.startAnimation(animationSet);
   }

   /**
    * Shrinks and fades over 100 ms about the same bottom-centre pivot. The container becomes GONE
    * only when the animation ends, so isCalloutVisible stays true while it runs.
    */
   public void hideCallout() {
      if (!isCalloutVisible()) {
         return;
      }

      calloutContainerLinear.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      ScaleAnimation scale = new ScaleAnimation(1f, .90f, 1f, .90f, calloutContainerLinear.getWidth() >> 1, calloutContainerLinear.getHeight());
      AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
      AnimationSet animationSet = new AnimationSet(true);

      animationSet.addAnimation(scale);
      animationSet.addAnimation(alpha);
      animationSet.setDuration(100);
      animationSet.setInterpolator(new AccelerateInterpolator());
      animationSet.setFillEnabled(true);
      animationSet.setAnimationListener(new Animation.AnimationListener() {
         public void onAnimationStart(Animation animation) {
         }

         public void onAnimationEnd(Animation animation) {
            calloutContainerLinear.setVisibility(View.GONE);
         }

         public void onAnimationRepeat(Animation animation) {
         }
      });

      calloutContainerLinear.startAnimation(animationSet);
   }

   public boolean isCalloutVisible() {
      return calloutContainerLinear.getVisibility() == View.VISIBLE;
   }

   /**
    * Delivered on the main thread, so updateCenterPin may touch views.
    */
   @Subscribe(threadMode = ThreadMode.MAIN) public void onCameraPosition(CameraEvents.CameraMoved event) {
      updateCenterPin(event.position);
   }

   @Subscribe(threadMode = ThreadMode.MAIN) public void onChangeIndex(CountEvents.CountUpdated event) {
      // Example: count 2 expands the cell, while count 1 or 0 collapses it.
      setExpanded(event.count > 1);
   }
}
