/*
 * Connects a StopListDialog to its layout. The constructor fills the four view fields and sends
 * item clicks on the stop list to onStopClick, passing only the parent and position and dropping
 * the clicked view and row id. unbind clears those fields and the listener, and throws if it is
 * called a second time.
 */
package com.calvalio.CTPM.dialog;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class StopListDialog_ViewBinding<T extends StopListDialog> implements Unbinder
{
    protected T target;

    /**
     * Held so that unbind removes the item click listener from the same list view.
     */
    private View stopListView;

    public StopListDialog_ViewBinding(final T target, View source)
    {
        this.target = target;

        View view;
        target.image = Utils.findRequiredViewAsType(source, R.id.stop_image, "field 'image'", ImageView.class);
        // One lookup serves both as the listView field and as the source of item clicks, so both
        // refer to the same view.
        view = Utils.findRequiredView(source, R.id.stop_list, "field 'listView' and method 'onStopClick'");
        target.listView = Utils.castView(view, R.id.stop_list, "field 'listView'", ListView.class);
        stopListView = view;
        ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
            {
                target.onStopClick(parent, position);
            }
        });
        target.loadingContainer = Utils.findRequiredView(source, R.id.loading_container, "field 'loadingContainer'");
        target.loading = Utils.findRequiredViewAsType(source, R.id.loading_spinner, "field 'loading'", ImageView.class);
    }

    @Override
    public void unbind()
    {
        T target = this.target;
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }


        target.image = null;
        target.listView = null;
        target.loadingContainer = null;
        target.loading = null;

        ((AdapterView<?>) stopListView).setOnItemClickListener(null);
        stopListView = null;

        this.target = null;
    }
}
