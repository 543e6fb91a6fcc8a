/*
 * Wires an UnlockCodesView to its layout. The constructor looks up seven required views by id and
 * assigns them, already cast, to the target's fields. The done and how-to buttons are also kept
 * here, with debounced listeners forwarding to onDoneClick() and onHowToUnlockClick(). unbind()
 * may run once; a second call throws.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class UnlockCodesView_ViewBinding<T extends UnlockCodesView> implements Unbinder {
	protected T target;

	private View doneButtonView;
	private View howToUnlockButtonView;

	public UnlockCodesView_ViewBinding(final T target, View source) {
		this.target = target;

		View view;
		// findRequiredViewAsType fails when an id is missing from the layout or has the wrong
		// type, so the layout must contain all seven views.
		target.unlockCodesPager = Utils.findRequiredViewAsType(source, R.id.unlock_code_pager, "field 'unlockCodesPager'", UnlockCodesPager.class);
		target.title = Utils.findRequiredViewAsType(source, R.id.unlock_title, "field 'title'", TextView.class);
		target.unlockExpire = Utils.findRequiredViewAsType(source, R.id.unlock_expire, "field 'unlockExpire'", TextView.class);
		target.pagination = Utils.findRequiredViewAsType(source, R.id.unlock_code_pagination, "field 'pagination'", ImageView.class);
		// Buttons that need listeners are looked up as plain views and cast separately, so the
		// uncast reference can be kept for unbind().
		view = Utils.findRequiredView(source, R.id.got_it_button, "field 'doneButton' and method 'onDoneClick'");
		target.doneButton = Utils.castView(view, R.id.got_it_button, "field 'doneButton'", TextView.class);
		doneButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onDoneClick();
			}
		});
		view = Utils.findRequiredView(source, R.id.how_to_unlock_button, "field 'howToUnlockButton' and method 'onHowToUnlockClick'");
		target.howToUnlockButton = Utils.castView(view, R.id.how_to_unlock_button, "field 'howToUnlockButton'", TextView.class);
		howToUnlockButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onHowToUnlockClick();
			}
		});
		target.unlockCodeDisclaimer = Utils.findRequiredViewAsType(source, R.id.unlock_code_disclaimer, "field 'unlockCodeDisclaimer'", TextView.class);
	}

	@Override
	public void unbind() {
		T target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.unlockCodesPager = null;
		target.title = null;
		target.unlockExpire = null;
		target.pagination = null;
		target.doneButton = null;
		target.howToUnlockButton = null;
		target.unlockCodeDisclaimer = null;

		// Listeners are removed through the kept views, because the target's button fields were
		// nulled just above.
		doneButtonView.setOnClickListener(null);
		doneButtonView = null;
		howToUnlockButtonView.setOnClickListener(null);
		howToUnlockButtonView = null;

		this.target = null;
	}
}
