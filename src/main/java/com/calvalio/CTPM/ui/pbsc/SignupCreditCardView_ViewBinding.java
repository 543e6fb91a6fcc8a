/*
 * Connects a SignupCreditCardView to its layout. The constructor finds the required signup button
 * by id, stores it in the target's signupButton field and routes debounced clicks to
 * onSignUpClick(View). unbind() reverses this once, using the kept view reference to detach the
 * listener.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class SignupCreditCardView_ViewBinding<T extends SignupCreditCardView> implements Unbinder {
	protected T target;

	private View signupButtonView;

	public SignupCreditCardView_ViewBinding(final T target, View source) {
		this.target = target;

		View view;
		view = Utils.findRequiredView(source, R.id.signup_button, "field 'signupButton' and method 'onSignUpClick'");
		target.signupButton = Utils.castView(view, R.id.signup_button, "field 'signupButton'", TextView.class);
		signupButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onSignUpClick(v);
			}
		});
	}

	@Override
	public void unbind() {
		T target = this.target;
		// A second unbind() call finds target already null and fails here instead of touching
		// cleared views.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.signupButton = null;

		signupButtonView.setOnClickListener(null);
		signupButtonView = null;

		this.target = null;
	}
}
