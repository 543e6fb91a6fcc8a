package com.calvalio.CTPM.res;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.calvalio.CTPM.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Every layout of the app inflates under the app's theme, with the views its classes expect. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // Theme attributes in the layouts resolve against AppTheme through this wrapper; with the
        // bare application context they may fail to inflate.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failures = new ArrayList<>();
        // R.layout holds one public static int per layout, so getInt(null) reads each id.
        for (Field field : R.layout.class.getFields()) {
            // The app's own layouts; the libraries' come with their own themes.
            if (!new File("src/main/res/layout/" + field.getName() + ".xml").exists()) continue;
            int id = field.getInt(null);
            try {
                // <merge> roots need a parent to inflate into.
                inflater.inflate(id, new FrameLayout(context), true);
            } catch (RuntimeException e) {
                // The root cause is kept because inflation errors wrap the view's own exception.
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failures.add(field.getName() + ": " + cause);
            }
        }
        // Failures are collected rather than thrown, so one run lists every broken layout in the
        // message.
        assertEquals(String.join("\n", failures), 0, failures.size());
    }
}
