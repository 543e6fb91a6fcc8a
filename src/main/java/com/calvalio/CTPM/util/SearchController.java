/*
 * Drives a search field whose suggestions appear in a RecyclerView below it. attach must run
 * first: it wires the field, the clear button and the list to this controller and looks up the
 * focus helper view, which every show, hide and focus path then uses. Gaining focus or tapping the
 * field calls show, which raises the keyboard, remembers the current text, switches the
 * surrounding views to the focused state and slides the list in. Losing focus moves focus to the
 * helper view and restores the remembered text. hide does the same teardown, slides the list out
 * and, when a screen id is set, reports the host screen.
 */
package com.calvalio.CTPM.util;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.RecyclerAdapter;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.ui.SuggestionTextView;

public class SearchController implements View.OnClickListener,
		View.OnFocusChangeListener, TextView.OnEditorActionListener {

	private RecyclerView recyclerView;
	private View focusHelper;

	private View clearButton;
	private SuggestionTextView suggestionView;
	private LinearLayoutManager layoutManager;
	/**
	 * Views swapped with the search state: updateVisibility shows toggledView and secondaryView
	 * only while the field is unfocused.
	 */
	private View toggledView = null, secondaryView = null;
	private android.support.v7.app.ActionBar actionBar;

	private RecyclerAdapter adapter;
	/**
	 * Distance in pixels the list slides during show and hide. It stays -1, meaning no animation,
	 * unless attach ran with autoFilter.
	 */
	private int anchorHeight = -1;
	/**
	 * Field text captured when the search gains focus, so it can be put back on blur. Null means
	 * nothing is pending.
	 */
	private String savedText = null;
	private Context context;
	/**
	 * Screen id reported when the list hides. -1 turns off screen tracking in show and hide.
	 */
	private int screenStatId = -1;

	public SearchController(Context context, boolean autoFilter, int screenStatId) {
		this.context = context;
		adapter = new RecyclerAdapter(context, autoFilter, screenStatId);
		adapter.setAutoFilter(autoFilter);
	}

	public void setSecondaryView(View view) {
		this.secondaryView = view;
	}

	public void setScreenStatId(int screenStatId) {
		this.screenStatId = screenStatId;
	}

	public interface SearchFocusListener {
		void onFocusChanged(SearchController sender, boolean hasFocus);
	}

	public SearchFocusListener listener;

	public void setListener(SearchFocusListener listener) {
		this.listener = listener;
	}

	public void attach(android.support.v4.app.FragmentActivity activity, SuggestionTextView searchView,
			View clearButton, RecyclerView recyclerView, boolean autoFilter) {
		adapter.setFragmentManager(activity.getSupportFragmentManager());

		this.recyclerView = recyclerView;
		this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int state) {
				super.onScrollStateChanged(recyclerView, state);
				hideKeyboard(suggestionView);
			}
		});

		this.clearButton = clearButton;
		this.clearButton.setOnClickListener(this);

		suggestionView = searchView;
		suggestionView.setAdapter(adapter);
		suggestionView.setOnClickListener(this);
		suggestionView.setOnFocusChangeListener(this);
		suggestionView.setOnEditorActionListener(this);

		focusHelper = ButterKnife.findById(activity, R.id.focus_helper);

		if (autoFilter) {
			// Before the window is laid out, the decor view reports height 0, so the display
			// height is used instead. For example, a 1920-pixel-tall display makes the list start
			// 1920 pixels down and slide up to 0.
			anchorHeight = activity.getWindow().getDecorView().getHeight();
			if (anchorHeight <= 0) {
				DisplayMetrics displayMetrics = activity.getResources()
						.getDisplayMetrics();
				if (displayMetrics != null) {
					anchorHeight = displayMetrics.heightPixels;
				}
			}
		}
	}

	public void setPlacemark(Placemark placemark) {
		adapter.setPlacemark(placemark);
	}

	public void setLocation(LatLng location) {
		adapter.setLocation(location);
	}

	public void setAdapterFlag(boolean flag) {
		adapter.setFlag(flag);
	}

	public void setHint(CharSequence hint) {
		suggestionView.setHint(hint);
	}

	public void setPlacemarkText(Placemark placemark) {
		// Clearing savedText stops a later blur from overwriting this programmatic text with the
		// value captured on focus; setText does the same.
		this.savedText = null;
		this.suggestionView.setText(placemark);
	}

	public void setText(String text, boolean isFiltered) {
		this.savedText = null;
		this.suggestionView.setTextWithoutFilter(isFiltered, text);
	}

	public Editable getText() {
		return this.suggestionView.getText();
	}

	public PlacemarkSearchFilter2 getFilter() {
		return (PlacemarkSearchFilter2) adapter.getFilter();
	}

	public boolean isVisible() {
		return this.recyclerView.getVisibility() == View.VISIBLE;
	}

	public boolean requestSearchFocus() {
		return this.suggestionView.requestFocus();
	}

	public void setToggleViews(View toggledView, android.support.v7.app.ActionBar actionBar) {
		this.toggledView = toggledView;
		this.actionBar = actionBar;
	}

	public void hide() {
		this.hideKeyboard(suggestionView);
		updateVisibility(false);

		// Skipped when the list is already gone, so a repeated hide neither re-tracks the screen
		// nor re-animates.
		if (this.recyclerView.getVisibility() != View.GONE) {
			if (this.screenStatId != -1) {
				StatsTracker.getInstance(this.context).trackScreen(this.screenStatId);
			}

			if (this.anchorHeight > 0) {
				// Slides the list down by the full anchor height over 200 ms and marks it GONE
				// only when the animation ends, so it stays drawn while it moves.
				android.support.v4.view.ViewCompat.animate(recyclerView)
						.translationY(this.anchorHeight)
						.setDuration(200L)
						.withEndAction(new Runnable() {

							@Override
							public void run() {
								recyclerView
										.setVisibility(View.GONE);
							}
						}).start();
			} else {
				this.recyclerView.setVisibility(View.GONE);
			}
		}
	}

	private void show() {
		this.showKeyboard(suggestionView);

		// Whenever the list is not yet bound or not visible, scrolling to the top and running an
		// empty filter starts each search session at the top of the unfiltered suggestions.
		if(this.recyclerView.getAdapter() != adapter || this.recyclerView.getVisibility() != View.VISIBLE) {
			this.recyclerView.scrollToPosition(0);
			adapter.getFilter().filter("");
		}

		// The first show binds the layout manager and adapter, then repeats the scroll and empty
		// filter against the now-attached adapter.
		if (this.recyclerView.getAdapter() != adapter) {
			this.layoutManager = new LinearLayoutManager(this.context);
			this.recyclerView.setHasFixedSize(true);
			this.recyclerView.setLayoutManager(this.layoutManager);
			this.recyclerView.setAdapter(adapter);

			this.recyclerView.scrollToPosition(0);
			adapter.getFilter().filter("");
		}

		if (this.recyclerView.getVisibility() != View.VISIBLE) {
			if (this.screenStatId != -1) {
				StatsTracker.getInstance(this.context).sendScreen("Screen : Suggestions");
			}

			if (this.anchorHeight > 0) {
				// The list is placed anchorHeight pixels below its slot before it becomes visible,
				// so it animates up to 0.
				android.support.v4.view.ViewCompat.setTranslationY((View) recyclerView, (float) anchorHeight);

				android.support.v4.view.ViewCompat.animate(recyclerView).translationY(0.0F).setDuration(200L).start();
			}

			this.recyclerView.setVisibility(View.VISIBLE);
			StatsTracker.getInstance(this.context).trackEvent(R.string.stats_search, R.string.stats_search_enter);

		}
	}

	public void hideKeyboard(View view) {
		if (view == null) {
			view = suggestionView;
		}
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// SHOW_FORCED keeps the keyboard open until it is explicitly hidden. This method also
			// switches the surrounding views to the focused state.
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
		updateVisibility(true);
	}

	@Override
	public void onClick(View currentView) {
		if (currentView == this.clearButton) {
			// Only clears the text; focus and list visibility stay as they are.
			suggestionView.setText("");
		} else if (currentView == suggestionView) {
			show();
		}
	}

	@Override
	public void onFocusChange(View viewReceivingFocus, boolean hasFocus) {
		if(hasFocus) {
			show();
		} else {
			updateVisibility(false);
		}

		if(this.listener != null) {
			this.listener.onFocusChanged(this, hasFocus);
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Returning true consumes every editor action, so the keyboard's action key just hides the
		// keyboard and the text is kept.
		this.hideKeyboard(view);
		return true;
	}

	private void updateVisibility(boolean hasFocus) {
		clearButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);

		if (!hasFocus) {
			// If the search field had focus, moving focus to the helper view triggers
			// onFocusChange(false) and so a nested call to this method. That inner call restores
			// the text and nulls savedText, so the restore happens only once.
			focusHelper.requestFocus();

			// Restore the text that was shown before the search got focus
			if (this.savedText != null) {
				this.suggestionView.setTextWithoutFilter(false, this.savedText);
				this.savedText = null;
			}
		} else {
			if (this.savedText == null) {
				// Only the first capture is kept, so regaining focus before a blur does not
				// replace the original text with typed text.
				this.savedText = this.suggestionView.getText().toString();
			}
		}

		if (this.secondaryView != null) {
			this.secondaryView.setVisibility(!hasFocus ? View.VISIBLE : View.GONE);
		}

		if (this.toggledView != null) {
			toggledView.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
		}

		if (actionBar != null) {
			// The up arrow is shown exactly while the search is focused.
			actionBar.setDisplayHomeAsUpEnabled(hasFocus);
		}
	}
}
