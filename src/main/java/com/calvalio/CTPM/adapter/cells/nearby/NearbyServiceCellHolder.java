/*
 * Base holder for nearby list cells that show one service item, generic over the NearbyService
 * subtype. It binds the shared views and installs a SelectionDotsDrawable as the pagination image.
 * Subclasses and the adapter fill in item and cellDelegate.
 */
package com.calvalio.CTPM.adapter.cells.nearby;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.ui.ViewPager;
import com.calvalio.CTPM.ui.drawables.SelectionDotsDrawable;

public class NearbyServiceCellHolder<T extends NearbyService> extends RecyclerView.ViewHolder {
   public T item;

   /**
    * Subclasses assign their presenter here in their constructors. The second type argument ties
    * the presenter to a holder of the same item type.
    */
   public NearbyCellPresenter<T, ? extends NearbyServiceCellHolder<T>> cellDelegate;

   @BindView(R.id.route_item_content) View itemContent;
   @BindView(R.id.pagination) ImageView pagination;
   SelectionDotsDrawable paginationDrawable;

   /**
    * May be null: these views are looked up as optional, so layouts without these ids leave the
    * fields null.
    */
   @Nullable @BindView(R.id.route_fav) ImageView favorite;
   @Nullable @BindView(R.id.route_buttons) LinearLayout menu;

   @BindView(R.id.pager) ViewPager pager;

   public NearbyServiceCellHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);

      paginationDrawable = new SelectionDotsDrawable(getContext());
      pagination.setImageDrawable(paginationDrawable);
   }

   public Context getContext() {
      return itemView.getContext();
   }
}
