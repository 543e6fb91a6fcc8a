/*
 * Looks up the search box, the search results list, the loading image and the routes RecyclerView
 * in the source view by id, checks each one's type, and stores them in the target's fields.
 * unbind() releases them.
 */
package com.calvalio.CTPM.screen;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class AllRoutesScreen_ViewBinding<T extends AllRoutesScreen> implements Unbinder {
    protected T target;

    public AllRoutesScreen_ViewBinding(T target, View source) {
        this.target = target;

        target.search = Utils.findRequiredViewAsType(source, R.id.search_route, "field 'search'", EditText.class);
        target.searchListView = Utils.findRequiredViewAsType(source, R.id.route_search_results_list, "field 'searchListView'", ListView.class);
        target.loadingImage = Utils.findRequiredViewAsType(source, R.id.loading_image, "field 'loadingImage'", ImageView.class);
        target.routesRecycler = Utils.findRequiredViewAsType(source, R.id.routes_recycler, "field 'routesRecycler'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A null target means unbind() has already run, so a second call throws instead of
        // silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.search = null;
        target.searchListView = null;
        target.loadingImage = null;
        target.routesRecycler = null;

        // Dropping the target reference makes this binding unusable afterwards, which is what the
        // check above relies on.
        this.target = null;
    }
}
