/*
 * A framed section header that inflates its own layout, binds the title TextView and shows a title
 * string. When built from XML, the title is read from styled attribute 0 during construction and
 * applied in onFinishInflate, which the framework calls only after XML inflation. Code that
 * creates the view directly should call setTitle.
 */
package com.calvalio.CTPM.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;

public class SectionTitle extends FrameLayout {

    private String title;
    @BindView(R.id.title)
    protected TextView titleText;

    public SectionTitle(Context context) {
        this(context, null);
    }

    public SectionTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @TargetApi(21)
    public SectionTitle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    public SectionTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // The layout must be inflated into this view before binding, so that R.id.title can be
        // found.
        inflate(getContext(), R.layout.cell_section_title, this);
        ButterKnife.bind(this);

        if (attrs != null) {
            TypedArray attrsStyled = context.obtainStyledAttributes(attrs, com.calvalio.CTPM.resources.StyleableAttrs.SectionTitle);

            // Null when the attribute is absent, which leaves the text empty.
            title = attrsStyled.getString(0);

            attrsStyled.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleText.setText(title);
    }

    public void setTitle(String title) {
        // Stored as well, so a later onFinishInflate shows the same value.
        this.title = title;
        this.titleText.setText(title);
    }
}
