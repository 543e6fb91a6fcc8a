package com.calvalio.CTPM.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.k;
import android.support.v7.a.c;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.ButterKnife;

import com.calvalio.CTPM.R;

/**
 * Base for dialogs whose content is one inflated layout, with an optional title resource; -1 means
 * no title.
 */
public abstract class BaseLayoutDialog extends k
{
    private int layoutResId;
    private int titleResId;

    public BaseLayoutDialog(int layoutResId)
    {
        this(layoutResId, -1);
    }

    public BaseLayoutDialog(int layoutResId, int titleResId)
    {
        this.layoutResId = layoutResId;
        this.titleResId = titleResId;
    }

    public c.a createBuilder(Bundle savedInstanceState)
    {
        Context context = new ContextThemeWrapper(j(), R.style.DialogStyle);
        c.a dialog;
        // The view is inflated and bound before the dialog exists, so subclasses can use their
        // bound fields while the dialog is built.
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        a(view, savedInstanceState);
        dialog = DialogBuilders.createAlertBuilder(context, R.style.DialogStyle)
                               .b(view)
                               .a(true);
        if (titleResId != -1)
        {
            dialog.a(context.getString(titleResId));
        }

        return dialog;
    }

    @Override
    public Dialog c(Bundle savedInstanceState)
    {
        return createBuilder(savedInstanceState).b();
    }

    @Override
    public void a(View view, Bundle savedInstanceState)
    {
        super.a(view, savedInstanceState);
        // Every subclass has to call super so its @BindView fields are filled in.
        ButterKnife.bind(this, view);
    }
}
