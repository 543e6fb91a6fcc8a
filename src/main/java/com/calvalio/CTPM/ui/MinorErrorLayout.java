/*
 * Error banner that shows a WearableError message with a refresh prompt, or a refreshing line, and
 * reports its state changes to a MinorErrorListener. Construction inflates minor_error, hides the
 * banner and sets padding. showError picks which text to use from the error type. A tap switches
 * to the refreshing state and asks the listener to retry, and forwardError lets the listener
 * decide how to handle an error type.
 */
package com.calvalio.CTPM.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.util.DrawableUtils;
import com.calvalio.CTPM.util.ScreenShapeHelper;
import com.calvalio.CTPM.model.WearableError;

public class MinorErrorLayout extends RelativeLayout {
    /**
     * Set by showError and hideError together with visibility.
     */
    private boolean errorShown;

    public boolean isErrorShown() {
        return errorShown;
    }

    public MinorErrorLayout(Context context) {
        super(context);
        initViews();
    }

    public MinorErrorLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    public MinorErrorLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initViews();
    }

    private void initViews() {
        inflate(super.getContext(), R.layout.minor_error, this);
        messageText = (TextView) super.findViewById(R.id.minor_error_message);
        refreshPromptText = (TextView) super.findViewById(R.id.refresh_prompt);
        refreshingText = (TextView) super.findViewById(R.id.minor_error_refreshing);

        // clickListener is a field initializer, so it has already run before this constructor body
        // and is not null here.
        setOnClickListener(clickListener);

        setBackground(DrawableUtils.createBackground(ContextCompat.getColor(super.getContext(), R.color.error), ContextCompat.getDrawable(super.getContext(), R.drawable.rounded_rectangle), super.getContext()));

        // No listener is set during construction, so this call fires no callback.
        hideError();
        applyPadding();
    }

    public void applyPadding() {
        int horizontalPadding = super.getResources().getDimensionPixelSize(R.dimen.background_rectangle_horizontal_padding);
        int verticalPadding = super.getResources().getDimensionPixelSize(R.dimen.background_rectangle_vertical_padding);
        // On screens with an inset, horizontal padding equals the inset, so an inset of 30 gives
        // 30 px on the left and right.
        if (ScreenShapeHelper.getInstance(super.getResources()).hasInset())
            horizontalPadding = ScreenShapeHelper.getInstance(super.getResources()).getInset();

        if (refreshingText != null)
            refreshingText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    private TextView refreshingText;
    private TextView messageText;
    private TextView refreshPromptText;

    public void hideError() {
        setVisibility(View.GONE);
        errorShown = false;

        if (listener != null)
            listener.onErrorHidden();
    }

    public void showError(WearableError.WearableErrorType wearableErrorType) {
        errorShown = true;
        setVisibility(View.VISIBLE);

        // HANDHELD_NOT_INITIALIZED is shown in the refreshing text with no prompt. Every other
        // type shows its message with the refresh prompt.
        boolean isMinorError = !wearableErrorType.equals(WearableError.WearableErrorType.HANDHELD_NOT_INITIALIZED);
        TextView textToShow = isMinorError ? messageText : refreshingText;
        textToShow.setText(wearableErrorType.getMessageId());
        refreshingText.setVisibility(isMinorError ? View.INVISIBLE : View.VISIBLE);
        messageText.setVisibility(isMinorError ? View.VISIBLE : View.INVISIBLE);
        refreshPromptText.setVisibility(!isMinorError ? View.INVISIBLE : View.VISIBLE);

        if (listener != null)
            listener.onErrorShown();
    }

    private MinorErrorListener listener;

    public MinorErrorLayout setListener(MinorErrorListener listener) {
        this.listener = listener;
        return this;
    }

    public void showRefreshing() {
        // isShown also checks ancestor visibility, so the text is reset only when it is not
        // actually on screen.
        if (!refreshingText.isShown()) {
            refreshingText.setText(R.string.refreshing);
            refreshingText.setVisibility(View.VISIBLE);
        }

        refreshPromptText.setVisibility(View.INVISIBLE);
        messageText.setVisibility(View.INVISIBLE);
    }

    public OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showRefreshing();
            listener.onRetry();
        }
    };

    public boolean forwardError(WearableError.WearableErrorType wearableErrorType) {
        // Requires setListener to have been called first.
        return listener.onErrorType(wearableErrorType);
    }

    public interface MinorErrorListener {
        boolean onErrorType(WearableError.WearableErrorType errorType);

        void onErrorShown();

        void onErrorHidden();

        void onRetry();
    }
}
