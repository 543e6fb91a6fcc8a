/*
 * Static factories that pass a theme style to AlertDialog.Builder and ProgressDialog only when
 * SDK_INT is Honeycomb (API 11) or higher. On older levels the style argument is ignored and the
 * default theme applies.
 */
package com.calvalio.CTPM.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AlertDialog;

@SuppressWarnings("deprecation")
public class DialogBuilders
{
    public static AlertDialog.Builder createAlertBuilder(Context context, int style)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            return new AlertDialog.Builder(context, style);
        }
        return new AlertDialog.Builder(context);
    }

    public static ProgressDialog createProgressDialog(Context context, int style)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            return new ProgressDialog(context, style);
        }
        return new ProgressDialog(context);
    }
}
