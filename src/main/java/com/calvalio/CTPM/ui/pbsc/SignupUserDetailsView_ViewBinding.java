/*
 * Connects a SignupUserDetailsView to its layout. The constructor finds the required next button
 * by id, assigns it to nextButton and forwards debounced clicks to onNextClick(). unbind() clears
 * that field and the listener, and may run only once.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class SignupUserDetailsView_ViewBinding<T extends SignupUserDetailsView> implements Unbinder {
	protected T target;

	private View nextButtonView;

	public SignupUserDetailsView_ViewBinding(final T target, View source) {
		this.target = target;

		View view;
		view = Utils.findRequiredView(source, R.id.next_button, "field 'nextButton' and method 'onNextClick'");
		target.nextButton = Utils.castView(view, R.id.next_button, "field 'nextButton'", TextView.class);
		nextButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onNextClick();
			}
		});
	}

	@Override
	public void unbind() {
		T target = this.target;
		// Throws on a repeated unbind(), because the target was already set to null below.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.nextButton = null;

		nextButtonView.setOnClickListener(null);
		nextButtonView = null;

		this.target = null;
	}
}
