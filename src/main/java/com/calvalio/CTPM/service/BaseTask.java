package com.calvalio.CTPM.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.HttpException;
import com.calvalio.CTPM.data.OnlinePlannerSource;
import com.calvalio.CTPM.dialog.DialogBuilders;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONException;

/**
 * Provides common functionality around an AsyncTask implementation. Subclasses implement
 * {@link #computeResult()} and may override {@link #deliverResult(Object)}. It shows an optional
 * progress dialog and handles errors by logging them and showing an error toast.
 * 
 * @param <T> The output type of the task.
 */
public abstract class BaseTask <T> extends AsyncTask<Void, Void, T> {
	private final Context context;
	private OnlinePlannerSource source;
	private ProgressDialog progressDialog = null;
	
	public BaseTask(Context context) {
		this(context, -1);
	}
	
	/**
	 * A progressMessageId of -1 means no progress dialog; any other value must be a string
	 * resource id.
	 */
	public BaseTask(Context context, int progressMessageId) {
		this.context = context;
		source = new OnlinePlannerSource(context);
		
		if (progressMessageId != -1) {
			this.progressDialog = DialogBuilders.createProgressDialog(context, R.style.DialogStyle);
			// Not cancelable, so the dialog stays up until dismissProgress runs after delivery.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(context.getString(progressMessageId));
		}
	}
	
	public Context getContext() {
		return context;
	}
	
	public OnlinePlannerSource getSource() {
		return source;
	}
	
	@Override
	protected void onPreExecute() {
		if (progressDialog != null) {
			progressDialog.show();
		}
	}
	
	@Override
	protected T doInBackground(Void... args) {
		T result = null;
		// Any failure is handled here on the background thread and null is returned, so
		// deliverResult always runs and must accept null.
		try {
			result = computeResult();
		} catch (Exception e) {
			handleError(e);
		}
		return result;
	}
	
	/**
	 * Computes the task's result. Subclasses must implement this to calculate the result of the task.
	 * It is executed on a background thread. It is recommended that implementations perform API or disk
	 * fetches and do minimal logic so as to not impact resource processing after the results come back. 
	 */
	public abstract T computeResult() throws HttpException, IOException, KeyManagementException, NoSuchAlgorithmException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException, JSONException;

	@Override
	protected void onPostExecute(T result) {
		super.onPostExecute(result);
		// Errors from deliverResult get the same handling, and the dialog is dismissed whether or
		// not delivery succeeds.
		try {
			deliverResult(result);
		} catch (Exception e) {
			handleError(e);
		} finally {
			dismissProgress();
		}
	}
	
	/**
	 * Delivers the result to the parent UI component for display. This allows for display post-processing
	 * outside of a background thread.
	 */
	protected void deliverResult(T result) {
	}

	/**
	 * By default, presents an error Toast to the Context if there is an error thrown by 
	 * {@link #computeResult()} or {@link #deliverResult(Object)}. HTTP errors of a {@link RoutingTask}
	 * also log the last request URL, and errors other than HTTP and I/O errors are reported to Crashlytics. 
	 * @param e The error thrown.
	 */
	protected void handleError(Exception e) {
		// Only routing tasks log the last planner URL, and only for HTTP errors.
		if (e instanceof HttpException) {
			if (this instanceof RoutingTask) {
				Crashlytics.log("Last OnlinePlannerSource URL: " + source.getLastUrl());
			}
		}
		if (TransitActivity.debugBuild)
			Log.e("Transit", e.getMessage(), e);
		// HTTP and I/O errors are treated as expected network failures and are not reported to
		// Crashlytics.
		if (!(e instanceof HttpException) && !(e instanceof IOException))
			Crashlytics.logException(e);
		
		// handleError can also run on the background thread, where no toast can be made, so the
		// toast is made on the main thread; a failure to show it is swallowed.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(context, context.getString(R.string.alert_server_error_message), Toast.LENGTH_SHORT).show();
				} catch (RuntimeException error) {
					// The toast could not be shown; ignore.
				}
			}
		});
	}

	/**
	 * Dismisses the progress dialog if it exists and is displayed.
	 */
	protected void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				// dismiss can throw IllegalArgumentException when the dialog's window is no longer
				// attached, for example after the activity has gone.
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
		}
	}
	
}
