/*
 * Lists all transit route groups in a RecyclerView and offers a search box whose matches appear in
 * a separate ListView. onViewCreated wires the views, starts the progress helper and spinner, and
 * starts the loader. Each result reaches showRoutes, which hands the groups to RouteAdapter, ends
 * the loading display and schedules run three seconds later. run restarts the loader with a
 * non-null Bundle, which makes onCreateLoader ask for all groups; onStart and the reload event
 * pass null. Event bus events delivered on the main thread stop the progress helper or force a
 * reload.
 */
package com.calvalio.CTPM.screen;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.BaseFragment;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.PlacemarkAdapter2;
import com.calvalio.CTPM.adapter.RouteAdapter;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.event.SimpleEvents;
import com.calvalio.CTPM.model.cpp.TransitGroup;
import com.calvalio.CTPM.ui.LoadingHelper;
import com.calvalio.CTPM.ui.TransitLinearLayoutManager;
import com.calvalio.CTPM.ui.drawables.ProgressDrawable;
import com.calvalio.CTPM.util.StatsTracker;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class AllRoutesScreen extends BaseFragment implements LoaderManager.LoaderCallbacks<TransitGroup[]>, TextWatcher,
        AbsListView.OnScrollListener, Runnable {
    @BindView(R.id.search_route)
    protected EditText search;
    @BindView(R.id.route_search_results_list)
    protected ListView searchListView;
    @BindView(R.id.loading_image)
    protected ImageView loadingImage;
    @BindView(R.id.routes_recycler)
    protected RecyclerView routesRecycler;
    /**
     * Created and started again on every onViewCreated; stopped by onStop, by showRoutes and by a
     * BundleEvents.Finished event.
     */
    public LoadingHelper progressHelper;
    private PlacemarkAdapter2 searchAdapter;
    private RouteAdapter routesAdapter;
    private LinearLayoutManager layoutManager;
    private Handler handler = new Handler();

    public AllRoutesScreen() {
        super(R.layout.screen_all_routes, R.string.all_lines);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstances) {
        super.onViewCreated(view, savedInstances);

        search.addTextChangedListener(this);
        // Any editor action only hides the keyboard, and returning true consumes it so the default
        // action is not taken.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideKeyboardFor(search);

                return true;
            }
        });
        // Taps on the search box are counted for statistics and do nothing else.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsTracker.getInstance(getActivity()).trackEvent(R.string.stats_all_lines, R.string
                        .stats_all_lines_search_line);
            }
        });

        ImageButton clear = ButterKnife.findById(view, R.id.search_clear);
        clear.setColorFilter(Color.WHITE);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text runs afterTextChanged, which hides the search results.
                search.setText("");
            }
        });

        searchListView.setOnScrollListener(this);

        // Setup runs only while the recycler has no adapter, so a second RouteAdapter and scroll
        // listener are never attached to it.
        if (routesRecycler.getAdapter() == null) {
            layoutManager = new TransitLinearLayoutManager(super.getContext()) {
                @Override
                public boolean getRecycleChildrenOnDetach() {
                    return true;
                }
            };

            layoutManager.setSmoothScrollbarEnabled(true);

            routesRecycler.setHasFixedSize(true);
            routesRecycler.setLayoutManager(layoutManager);
            routesRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);

            routesAdapter = new RouteAdapter(this, super.getLoaderManager());
            routesAdapter.setManager(super.getActivity().getSupportFragmentManager());
            // Stable ids let the item animator match rows across setGroups calls.
            routesAdapter.setHasStableIds(true);

            routesRecycler.setAdapter(routesAdapter);
            routesRecycler.setItemAnimator(new DefaultItemAnimator());

            routesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Take the focus away from other content and hide the keyboard while scrolling.
                    recyclerView.requestFocus();

                    if (getView() != null) {
                        TransitActivity.hideKeyboard(getView());
                    }

                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }

        if (searchAdapter == null) {
            // The search adapter is built from routesAdapter, which the recycler block above
            // creates.
            searchAdapter = new PlacemarkAdapter2(super.getActivity(), routesAdapter);
            searchAdapter.setManager(super.getActivity().getSupportFragmentManager());
            searchListView.setAdapter(searchAdapter);
        }

        // The text watcher is already attached, so a search argument both fills the box and shows
        // the filtered results.
        Bundle args = super.getArguments();
        if (args != null && args.containsKey("search")) {
            search.setText(args.getString("search"));
        }

        progressHelper = new LoadingHelper(getActivity());
        progressHelper.start();
        showLoading(true);

        // initLoader reuses an existing loader for this id and passes null args, so the first load
        // runs with showAllGroups false.
        super.getLoaderManager().initLoader(R.id.loader_all_route, null, this);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Coming back while the app is in the foreground reloads the routes, again with null args.
        if (TransitLib.getInstance(super.getActivity()).isInForeground()) {
            super.getLoaderManager().restartLoader(R.id.loader_all_route, null, this);
        }
    }

    @Override
    public Loader<TransitGroup[]> onCreateLoader(int id, Bundle args) {
        // Only whether a Bundle is present matters: run passes an empty one and gets showAllGroups
        // true, while every other call passes null and gets false.
        boolean showAllGroups = args != null;

        return new com.calvalio.CTPM.loader.AllRoutesLoader(super.getActivity(), showAllGroups);
    }

    @Override
    public void onStop() {
        if (progressHelper != null) {
            progressHelper.stop();
        }

        super.onStop();
    }

    @Override
    public void onLoadFinished(Loader<TransitGroup[]> loader, TransitGroup[] data) {
        showRoutes(loader, data);
    }

    public void showRoutes(Loader<TransitGroup[]> loader, TransitGroup[] data) {
        // A null result keeps the current groups but still ends the loading display and schedules
        // the next refresh. The search list is hidden only when the box is empty, so active search
        // results stay on screen.
        if (data != null) {
            routesAdapter.setGroups(data);

            if (search.getText().length() == 0) {
                searchListView.setVisibility(View.GONE);
            }
        }

        progressHelper.stop();
        showLoading(false);

        // This is the only place run is posted, and the removal before it leaves at most one
        // pending run, due 3,000 ms after the latest result.
        handler.removeCallbacks(this);
        handler.postDelayed(this, 3000);
    }

    @Override
    public void onLoaderReset(Loader<TransitGroup[]> loader) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable searchQuery) {

        // An empty query hides the results; otherwise the list is shown at once and the adapter's
        // filter updates its contents.
        if (searchQuery.length() == 0) {
            searchListView.setVisibility(View.GONE);
        } else {
            searchListView.setVisibility(View.VISIBLE);

            searchAdapter.getFilter().filter(searchQuery);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scrolling the search results hides the keyboard.
        hideKeyboardFor(view);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private void showLoading(Boolean show) {
        // Below API 14 this does nothing. Otherwise the drawable is created on the first show and
        // reused, and hiding stops its animation before hiding the image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ProgressDrawable progressDrawable = (ProgressDrawable) loadingImage.getDrawable();

            if (show) {
                if (progressDrawable == null) {
                    float progressWidth = super.getContext().getResources().getDimension(R.dimen.progress_width);
                    progressDrawable = new ProgressDrawable(Color.BLACK, progressWidth);
                    loadingImage.setImageDrawable(progressDrawable);
                }
                progressDrawable.start();
                loadingImage.setVisibility(View.VISIBLE);
            } else {
                if (progressDrawable != null) {
                    progressDrawable.stop();
                }
                loadingImage.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSnackProgressHide(BundleEvents.Finished event) {
        if (progressHelper != null) {
            progressHelper.stop();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReloadData(SimpleEvents.PlainEvent event) {
        // A reload event restarts the loader with null args, so showAllGroups is false.
        super.getLoaderManager().restartLoader(R.id.loader_all_route, null, this);
    }

    @Override
    public void run() {
        // The restart is skipped once the fragment is detached or hidden, and because only
        // showRoutes schedules run, the three-second cycle then ends until another load finishes.
        if (super.getActivity() != null && super.isVisible()) {
            super.getLoaderManager().restartLoader(R.id.loader_all_route, new Bundle(), this);
        }
    }
}
