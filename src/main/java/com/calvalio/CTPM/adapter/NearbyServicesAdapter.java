/*
 * Lists nearby services of several kinds below a map header cell that the base `ScrollingAdapter`
 * places at position 0. It picks a cell per service subclass and binds each cell with the service
 * that follows it. It also tracks which holders are attached so that expanded menus can be closed
 * when another one opens. As an item touch listener it lets touches on the header's floating
 * button, center pin and callout reach them, and shows or hides the map callout depending on how
 * long a press lasts. While attached to a list it listens on EventBus for reset, flag and collapse
 * events, and it posts the item count whenever the whole list is set or cleared.
 */
package com.calvalio.CTPM.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.cells.SlidingMapCell;
import com.calvalio.CTPM.adapter.cells.nearby.InactiveCellHolder;
import com.calvalio.CTPM.adapter.cells.nearby.NearbyServiceCellHolder;
import com.calvalio.CTPM.adapter.cells.nearby.RouteCellHolder;
import com.calvalio.CTPM.adapter.cells.nearby.SharingSystemCellHolder;
import com.calvalio.CTPM.adapter.cells.nearby.SpaceNearbyCellHolder;
import com.calvalio.CTPM.adapter.cells.nearby.UberCellHolder;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.event.CountEvents;
import com.calvalio.CTPM.event.StateEvents;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.NearbySimpleItems;
import com.calvalio.CTPM.model.cpp.NearbyTutorial;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.ui.TransitRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NearbyServicesAdapter extends TransitRecyclerView.ScrollingAdapter<NearbyService> implements RecyclerView.OnItemTouchListener {

    /**
     * False while the tutorial is showing; it becomes true only when the delayed menu-opening
     * runnable in `bindCell` runs.
     */
    private boolean ready = true;

    /**
     * Filled and emptied by the attach and detach callbacks, so `closeOtherMenus` only touches
     * cells currently on screen.
     */
    private List<RecyclerView.ViewHolder> attachedHolders = new ArrayList<>();

    private boolean infoHidden = false;
    private SpaceNearbyCellHolder touchedSpaceCell = null;
    /**
     * Read once when the adapter is built; afterwards only the reset event changes it, to true.
     */
    private boolean hasSavedDirection = TransitLib.hasAnySavedDirection();
    private TransitActivity activity;
    /**
     * Adapter position of the first bound route that has more than one direction; that row alone
     * may show the pop-in.
     */
    private int firstRouteIndex = -1;
    private long lastTouchTime;
    /**
     * Press length in milliseconds that separates a quick tap from a held touch in `onTouchEnded`.
     */
    private int tapTimeout = 150;
    private Handler handler = new Handler();
    private boolean showDetails = false;

    public NearbyServicesAdapter(TransitActivity activity, boolean showTutorial) {
        // The base adapter receives the activity's map view, looked up by id.
        super(ButterKnife.findById(activity, R.id.map));
        ready = !showTutorial;
        this.activity = activity;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    @Override
    protected SlidingMapCell createHeaderCell(ViewGroup parent) {
        View mapCell = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_space_nearby, parent, false);
        return new SpaceNearbyCellHolder(mapCell, parent, activity);
    }

    @Override
    protected RecyclerView.ViewHolder createCell(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        RecyclerView.ViewHolder viewHolder;
        // Type 0 marks a null item; types 1 and 4 both fall to the default route cell.
        switch (viewType) {
            case 0:
                View inactiveView = LayoutInflater.from(context).inflate(R.layout.route_inactive, parent, false);
                viewHolder = new InactiveCellHolder(inactiveView);
                break;
            case 2:
                View uberView = LayoutInflater.from(context).inflate(R.layout.cell_uber, parent, false);
                viewHolder = new UberCellHolder(uberView);
                break;
            case 3:
                View sharingSystemView = LayoutInflater.from(context).inflate(R.layout.cell_sharing_system, parent, false);
                viewHolder = new SharingSystemCellHolder(sharingSystemView);
                break;
            default:
                View routeView = LayoutInflater.from(context).inflate(R.layout.cell_nearby, parent, false);
                viewHolder = new RouteCellHolder(routeView);
                break;
        }
        return viewHolder;
    }

    @Override
    protected void bindCell(final RecyclerView.ViewHolder holder, final int position, final NearbyService service) {
        // Null for the last item, so cells can tell they are at the end.
        NearbyService nextService = super.getItemCount() > position + 1 ? super.getItem(position + 1) : null;

        if (holder instanceof InactiveCellHolder) {
            boolean lastRouteItem = super.getItemCount() > position;
            // Positions 0 and 1 get no previous service, because position 0 is the map header.
            NearbyService previousService = position > 1 ? super.getItem(position - 1) : null;
            ((InactiveCellHolder) holder).bind(previousService, infoHidden, lastRouteItem);
        } else if (holder instanceof UberCellHolder) {
            ((UberCellHolder) holder).uberController.bind((NearbyUber) service, nextService);
        } else if (holder instanceof SharingSystemCellHolder) {
            ((SharingSystemCellHolder) holder).sharingActions.bind((NearbySimpleItems) service, nextService);
        } else if (holder instanceof RouteCellHolder) {
            // Recorded once at the first qualifying bind and kept through later binds and data
            // changes.
            if (firstRouteIndex == -1 && ((NearbyRoute) service).getDirections().size() > 1) {
                firstRouteIndex = position;
            }

            // The pop-in shows only on that single row and only while no direction has been saved.
            boolean showPopIn = firstRouteIndex == position &&
                    !hasSavedDirection;

            ((RouteCellHolder) holder).routeActions.bindRoute((NearbyRoute) service, nextService, showDetails, showPopIn);
        }

        // When the tutorial is on, binding the first row under the header opens that cell's menu
        // with animation 500 ms later. A null item at that position (an inactive cell) is skipped.
        if (!(holder instanceof InactiveCellHolder) && !ready && position == 1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((NearbyServiceCellHolder) holder).cellDelegate.setMenuOpen(true, true);
                    ready = true;
                }
            }, 500);
        }
    }

    @Override
    protected int getCellViewType(int position, NearbyService selectedItem) {
        // Null means an inactive row. The `instanceof` checks run in order, and any other service
        // kind becomes type 4, the route cell.
        return selectedItem == null ? 0 :
                selectedItem instanceof NearbyTutorial ? 1 :
                        selectedItem instanceof NearbyUber ? 2 :
                                selectedItem instanceof NearbySimpleItems ? 3 : 4;
    }

    @Override
    public long getItemId(int position) {
        // Non-header rows with an item use the service's hash code as a stable id, so equal
        // services keep the same id across updates. The header and null rows fall back to the base
        // id.
        return super.getItem(position) != null && position > 0 ? super.getItem(position).hashCode() : super.getItemId(position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachedHolders.add(holder);
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        attachedHolders.remove(holder);
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Each non-null incoming service replaces the first existing item of the same kind in place,
     * carrying over its open-menu state. Routes and sharing items must also be equal to match,
     * while Uber and tutorial items match the first item of their kind. Incoming services that
     * match nothing are not added.
     */
    public void mergeServices(NearbyService[] services) {
        for (NearbyService service : services) {
            if (service != null) {
                for (int i = 0; i < super.getItemCount(); i++) {
                    NearbyService previous = super.getItem(i);
                    if (service instanceof NearbyRoute && previous instanceof NearbyRoute) {
                        if (service.equals(previous)) {
                            service.setOpenMenu(previous.isOpenMenu());
                            super.setItem(i, service);
                            break;
                        }
                    } else if (service instanceof NearbySimpleItems && previous instanceof NearbySimpleItems) {
                        if (service.equals(previous)) {
                            service.setOpenMenu(previous.isOpenMenu());
                            ((NearbySimpleItems) service).setCurrentPlacemarkIndex(((NearbySimpleItems) previous).getCurrentPlacemarkIndex());
                            super.setItem(i, service);
                            break;
                        }
                    } else if (service instanceof NearbyUber && previous instanceof NearbyUber) {
                        service.setOpenMenu(previous.isOpenMenu());
                        super.setItem(i, service);
                        break;
                    } else if (service instanceof NearbyTutorial && previous instanceof NearbyTutorial) {
                        super.setItem(i, service);
                        break;
                    }
                }
            }
        }
    }

    public void setServices(NearbyService[] services) { setItems(services); }

    @Override
    public void setItems(NearbyService[] services) {
        // The count is taken from the base adapter after it has stored the new items.
        super.setItems(services);
        EventBus.getDefault().post(new CountEvents.CountUpdated(super.getItemCount()));
    }

    @Override
    public void clearItems() {
        super.clearItems();
        EventBus.getDefault().post(new CountEvents.CountUpdated(0));
    }

    public List<RecyclerView.ViewHolder> getAttachedHolders() {
        return attachedHolders;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Registration is paired with detach, so the `@Subscribe` handlers below only run while
        // the adapter belongs to a list.
        EventBus.getDefault().register(this);
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        View childView = recyclerView.findChildViewUnder(motionEvent.getX(),
                motionEvent.getY());
        if (childView != null) {
            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(childView);
            if (viewHolder instanceof SpaceNearbyCellHolder) {

                // `getHitRect` is in the header cell's coordinates, so the touch Y is shifted by
                // the cell's top. X is used unchanged, which lines up only while the cell starts
                // at the list's left edge.
                int cellTop = childView.getTop();
                Rect rect = new Rect();

                if (((SpaceNearbyCellHolder) viewHolder).floatingActionButton.getVisibility() == View.VISIBLE) {
                    ((SpaceNearbyCellHolder) viewHolder).floatingActionButton.getHitRect(rect);
                    if (rect.contains((int) motionEvent.getX(), (int) motionEvent.getY() - cellTop)) {
                        // Returning false leaves the touch to the list's children, here the
                        // floating button.
                        return false;
                    }
                }

                if (((SpaceNearbyCellHolder) viewHolder).centerPinLinear.getVisibility() == View.VISIBLE) {
                    ((SpaceNearbyCellHolder) viewHolder).centerPinLinear.getHitRect(rect);
                    if (rect.contains((int) motionEvent.getX(), (int) motionEvent.getY() - cellTop)) {
                        return false;
                    }
                }

                if (((SpaceNearbyCellHolder) viewHolder).calloutContainerLinear.getVisibility() == View.VISIBLE) {
                    ((SpaceNearbyCellHolder) viewHolder).calloutContainerLinear.getHitRect(rect);
                    if (rect.contains((int) motionEvent.getX(), (int) motionEvent.getY() - cellTop)) {
                        return false;
                    }
                }

                // A press that starts while the callout is showing hides it at once and marks it
                // as requested; `onTouchEnded` then decides on release whether to bring it back.
                if (((SpaceNearbyCellHolder) viewHolder).isCalloutVisible() &&
                        (motionEvent.getAction() == MotionEvent.ACTION_DOWN)) {
                    lastTouchTime = SystemClock.elapsedRealtime();
                    touchedSpaceCell = (SpaceNearbyCellHolder) viewHolder;
                    touchedSpaceCell.hideCallout();
                    touchedSpaceCell.setCalloutRequested(true);

                }
            }
        }

        // All other touches are handled by the base adapter.
        return super.onInterceptTouchEvent(recyclerView, motionEvent);
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        super.onTouchEvent(recyclerView, motionEvent);

        // `getAction` is compared without masking, so only a plain up event, with no pointer index
        // bits, ends the touch.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (touchedSpaceCell != null) {
                onTouchEnded();
            } else {
                // With no header touch recorded, the check runs 100 ms later on a fresh handler.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onTouchEnded();
                    }
                }, 100);
            }
        }
    }

    private void onTouchEnded() {
        if (touchedSpaceCell != null) {
            long time = SystemClock.elapsedRealtime();
            // A press held at least 150 ms counts as a map touch and re-shows a still-requested
            // callout. A shorter tap clears the request, so the callout stays hidden. For example,
            // down at 1000 and up at 1100 gives 100 < 150, so the request is cleared.
            boolean mapTouched = (time - lastTouchTime) >= tapTimeout;
            if (mapTouched && touchedSpaceCell.calloutRequested) {
                touchedSpaceCell.showCalloutIfRequested();
            } else {
                touchedSpaceCell.setCalloutRequested(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeHiddenStatus(StateEvents.ResetEvent resetEvent) {
        // The first reset marks a direction as saved and rebinds the pop-in row so that its pop-in
        // is dropped; later resets do nothing.
        if (!hasSavedDirection) {
            hasSavedDirection = true;
            super.notifyItemChanged(firstRouteIndex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeHiddenStatus(StateEvents.FlagChanged flagChanged) {
        // Only inactive cells bound after this read the new flag; rows already on screen are not
        // rebound.
        this.infoHidden = flagChanged.enabled;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCollapseElement(StateEvents.CountChanged collapseEvent) {
        // Closes the stored menu state of every item whose position differs from the event's
        // count, which also covers rows that are off screen. `closeOtherMenus` then closes the
        // visible cells with animation.
        for (int i = 0; i < super.getItemCount(); i++) {
            NearbyService nearbyService = super.getItem(i);
            if (nearbyService != null) {
                if (nearbyService.getPosition() != collapseEvent.count) {
                    if (nearbyService.isOpenMenu()) {
                        nearbyService.setOpenMenu(false);
                    }
                }
            }
        }
        closeOtherMenus(collapseEvent.count);
    }

    private void closeOtherMenus(int expandedRoute) {
        for (RecyclerView.ViewHolder cell : attachedHolders) {
            if (cell != null) {
                if (cell instanceof NearbyServiceCellHolder) {
                    NearbyServiceCellHolder nearbyServiceCell = (NearbyServiceCellHolder) cell;
                    // Cells without a delegate are skipped; the compare uses the service's own
                    // position value, not the holder's adapter position.
                    if (nearbyServiceCell.cellDelegate != null && nearbyServiceCell.cellDelegate.service.getPosition() != expandedRoute) {
                        nearbyServiceCell.cellDelegate.setMenuOpen(false, true);
                    }
                }
            }
        }
    }
}
