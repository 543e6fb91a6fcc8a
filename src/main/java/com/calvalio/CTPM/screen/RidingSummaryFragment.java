/*
 * Manages the minimized summary of an active ride. The fragment keeps one summary view and cell
 * holder across view recreation and binds to the riding service the first time it registers on the
 * event bus. Bus events rebind the summary, remove the fragment when a ride completes, and show an
 * expiry dialog or handle minimizing by popping back to the previous screen. The service binder is
 * checked on resume, on connect and on minimize, and the fragment removes itself when no ride is
 * left while the summary is visible.
 */
package com.calvalio.CTPM.screen;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.cells.riding.SummaryRidingCellHolder;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.event.RidingEvents;
import com.calvalio.CTPM.dialog.DialogBuilders;
import com.calvalio.CTPM.dialog.RidingModeExitDialog;
import com.calvalio.CTPM.service.RidingModeService;
import com.calvalio.CTPM.util.StatsTracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class RidingSummaryFragment extends Fragment implements ServiceConnection, View.OnClickListener
{
	/**
	 * Survives view recreation, so onCreateView can hand back the same view; it is null only
	 * before the first onViewCreated.
	 */
	private SummaryRidingCellHolder cellHolder;

	/**
	 * Null until the service connects and again after it disconnects, so each use is null-checked.
	 */
	private RidingModeService.RideBinder binder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view;
		// Reuse the existing summary view, detaching it from its previous parent
		if (this.cellHolder != null)
		{
			view = this.cellHolder.view;
			// A view can have only one parent, so the reused view is detached from the old
			// container before it is returned.
			if (view.getParent() != null && view.getParent() instanceof ViewGroup)
				((ViewGroup) view.getParent()).removeView(view);
		}
		else
		{
			view = inflater.inflate(R.layout.cell_summary_riding, container, false);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.cellHolder = new SummaryRidingCellHolder(view, true);
		this.cellHolder.setGrabberVisible(false);
		view.setOnClickListener(this);

		// Registration doubles as the one-time guard, so a recreated view neither binds the
		// service a second time nor registers twice; both are undone together in onDestroy.
		if (!EventBus.getDefault().isRegistered(this))
		{
			Intent serviceIntent = new Intent(super.getContext(), RidingModeService.class);
			super.getContext().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);

			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Covers a ride that ended while the fragment was paused: no ride plus a visible summary
		// removes the fragment.
		if (this.binder != null && this.binder.getRide() == null && this.cellHolder.view.getVisibility() == View.VISIBLE)
			this.onRideCompleted(null);
	}

	@Override
	public void onDestroy()
	{
		EventBus.getDefault().unregister(this);
		super.getContext().unbindService(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		final BundleEvents.BundleWithCode request = new BundleEvents.BundleWithCode(R.layout.screen_riding_mode);
		// The request is marked handled before posting, and the riding-mode layout id serves as
		// the request code.
		request.handled = true;
		EventBus.getDefault().post(request);

		StatsTracker.getInstance(getActivity()).trackEvent(R.string.stats_riding_mode, R.string.stats_go_maximize);
	}

	public void hideSummary()
	{
		if (this.cellHolder != null)
		{
			this.cellHolder.view.setVisibility(View.GONE);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSummaryViewModelChanged(final RidingEvents.SummaryViewModelEvent event)
	{
		if (this.cellHolder != null)
		{
			this.cellHolder.bind(event.viewModel);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRideCompleted(RidingEvents.RidingProgress progress)
	{
		if (super.getActivity() != null)
		{
			FragmentManager fragmentManager = super.getActivity().getSupportFragmentManager();

			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.remove(this);
			// commit throws IllegalStateException once the activity state is saved; the exception
			// is swallowed, which leaves the fragment in place.
			try
			{
				ft.commit();
			}
			catch (IllegalStateException ignored)
			{
			}

			// Only a positive progress count shows the congratulation dialog, e.g. progress 3
			// passes happy_ending true and help_count 3; a null progress from the expiry or resume
			// paths shows nothing.
			if(progress != null && progress.progress > 0)
			{
				Bundle bundle = new Bundle();
				bundle.putBoolean("happy_ending", true);
				bundle.putInt("help_count", progress.progress);
				RidingModeExitDialog congratsDialogFragment = new RidingModeExitDialog();
				congratsDialogFragment.setArguments(bundle);
				congratsDialogFragment.show(super.getActivity().getSupportFragmentManager(), "exit_go");
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRideExpired(RidingEvents.RidingDone ignored)
	{
		if (this.cellHolder != null)
		{
			// Posting to the view queue defers building the dialog until after the current message
			// is handled.
			this.cellHolder.view.post(new Runnable()
			{
				@Override
				public void run()
				{
					DialogBuilders.createAlertBuilder(getContext(), R.style.DialogStyle)
							.setTitle(R.string.trip_expired_error_title)
							.setMessage(R.string.trip_expired_error_message)
							.setCancelable(true)
							.setOnDismissListener(new DialogInterface.OnDismissListener()
							{
								@Override
								public void onDismiss(DialogInterface dialog)
								{
									// Every way the dialog closes, including OK, ends in
									// dismissal, so the fragment is removed without a
									// congratulation dialog.
									onRideCompleted(null);
								}
							})
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
								}
							})
							.show();
				}
			});
		}
	}

	/**
	 * With no threadMode this runs on the posting thread, not necessarily the main thread.
	 */
	@Subscribe
	public void onMinimize(RidingEvents.RidingPaused ignored)
	{
		if (this.cellHolder != null)
		{
			this.cellHolder.view.setVisibility(View.VISIBLE);
		}

		FragmentManager fragmentManager = super.getActivity().getSupportFragmentManager();

		// If the entry below the top is the routing screen, everything down to and including it is
		// popped; otherwise only down to and including the riding-mode screen.
		if (String.valueOf(R.layout.screen_routing).equals(getPreviousTag()))
		{
			fragmentManager.popBackStack(String.valueOf(R.layout.screen_routing), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		else
		{
			fragmentManager.popBackStack(String.valueOf(R.layout.screen_riding_mode), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		// Runs the pops now so the removal below is applied after them.
		fragmentManager.executePendingTransactions();

		// A stopped service, or a bound service with no ride, means nothing is left to summarize.
		if (!RidingModeService.running || (this.binder != null && this.binder.getRide() == null))
		{
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.remove(this);
			try
			{
				ft.commit();
			}
			catch (IllegalStateException ignored2)
			{
			}
		}

		JSONObject jsonObject = this.binder != null ? this.binder.createStatsObject() : null;
		StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_riding_mode, R.string.stats_go_minimize, jsonObject);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		this.binder = (RidingModeService.RideBinder) service;
		this.binder.refreshRide();

		// The ride is refreshed first, so the null check sees the service's current state.
		if (this.binder.getRide() == null && this.cellHolder.view.getVisibility() == View.VISIBLE)
			this.onRideCompleted(null);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		this.binder = null;

		// Bind again while the riding service is still running
		if(RidingModeService.running)
		{
			Intent serviceIntent = new Intent(super.getContext(), RidingModeService.class);
			super.getContext().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Returns the name of the back-stack entry second from the top, e.g. a count of 3 reads index
	 * 1; with fewer than two entries it returns null.
	 */
	private String getPreviousTag()
	{
		String previousTag = null;
		FragmentManager fragmentManager = super.getActivity().getSupportFragmentManager();
		int backStackCount = fragmentManager.getBackStackEntryCount();
		if (backStackCount > 1)
			previousTag = fragmentManager.getBackStackEntryAt(backStackCount - 2).getName();
		return previousTag;
	}
}
