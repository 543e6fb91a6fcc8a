/*
 * Base for dialog fragments whose content is a layout resource. onCreateDialog calls
 * createBuilder, which inflates the layout under a themed context, runs onViewCreated on the new
 * view, then wraps the view in a cancelable AlertDialog. A title resource of -1 means the dialog
 * has no title. Subclasses override onViewCreated and must call super first, so ButterKnife binds
 * their fields before they use them.
 */
package com.calvalio.CTPM.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.ButterKnife;

import com.calvalio.CTPM.R;

public abstract class BaseLayoutDialog extends DialogFragment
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

    public AlertDialog.Builder createBuilder(Bundle savedInstanceState)
    {
        Context context = new ContextThemeWrapper(getContext(), R.style.DialogStyle);
        AlertDialog.Builder dialog;
        // The view is inflated with a null parent, so it is not attached anywhere yet.
        // onViewCreated is called here by hand, so subclass bindings exist before the builder is
        // returned.
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        onViewCreated(view, savedInstanceState);
        dialog = DialogBuilders.createAlertBuilder(context, R.style.DialogStyle)
                               .setView(view)
                               .setCancelable(true);
        if (titleResId != -1)
        {
            dialog.setTitle(context.getString(titleResId));
        }

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return createBuilder(savedInstanceState).create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
    }
}
