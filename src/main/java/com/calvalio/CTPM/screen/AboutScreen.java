/*
 * Builds the About screen from the "about_screen" object of the bundled configuration.json. Its
 * sections feed an AboutAdapter, while the mission text, version label and powered-by block are
 * set from optional keys. The top layout is moved out of the layout into the expandable list as a
 * header, and the powered-by view becomes a footer when shown, so both scroll with the list. A tap
 * on a group header is swallowed. A tap on a child row reads that row's "action" object and hands
 * off to dialing, email, social, web, review, share or legal handlers. Web and legal screens are
 * opened by posting a BundleWithCode event on the default EventBus.
 */
package com.calvalio.CTPM.screen;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.calvalio.CTPM.BaseFragment;
import com.calvalio.CTPM.DebugInfoProvider;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.AboutAdapter;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.ui.TransitExpandableListView;
import com.calvalio.CTPM.util.AssetUtils;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.StatsTracker;
import com.calvalio.CTPM.util.SupportUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutScreen extends BaseFragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
	@BindView(R.id.about_mission) protected TextView mission;
	@BindView(R.id.about_version) protected TextView version;
	@BindView(R.id.about_top) protected View top;
	@BindView(R.id.about_list_view) protected TransitExpandableListView listView;
	@BindView(R.id.about_powered_by) protected View poweredBy;

	/**
	 * Set from outside through setFragment and passed to SupportUtils when debug info is built for
	 * an email.
	 */
	private Fragment fragment;
	/**
	 * Created in onAttach so it exists before onViewCreated fills it with sections and attaches it
	 * to the list.
	 */
	private AboutAdapter aboutAdapter;

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public AboutScreen() {
		super(R.layout.screen_about, R.string.about);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		aboutAdapter = new AboutAdapter(context);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final String configurationRaw = AssetUtils.readAssetAsString("configuration.json", getContext());
		listView.setOnGroupClickListener(this);
		listView.setOnChildClickListener(this);
		// Move the top layout into the list as a header so it scrolls with the content
		if (listView.getHeaderViewsCount() == 0) {
			((ViewGroup) top.getParent()).removeView(top);
			// A list header needs AbsListView.LayoutParams, so the old params are wrapped to keep
			// their width and height. The header count check stops the move from running twice on
			// the same list.
			top.setLayoutParams(new AbsListView.LayoutParams(top.getLayoutParams()));
			listView.setHeaderDividersEnabled(false);
			listView.addHeaderView(top);
		}

		// A missing "about_screen" or "sections" key throws JSONException, which skips the rest of
		// this block, including the mission, version and powered-by setup. The adapter is still
		// attached below.
		try {
			final JSONObject configuration = new JSONObject(configurationRaw);
			final JSONObject configurationAbout = configuration.getJSONObject("about_screen");

			final JSONArray sections = configurationAbout.getJSONArray("sections");
			aboutAdapter.setSections(sections);

			// optString gives an empty string for an absent key, so a missing mission hides the
			// view.
			final String missionText = configurationAbout.optString("mission");
			if (missionText.length() > 0) {
				mission.setText(missionText);
			} else
				mission.setVisibility(View.GONE);

			version.setText(getString(R.string.about_version, "4.1.4"));

			int poweredByVisibility;
			// optBoolean is false for an absent key, so the powered-by block is hidden unless the
			// configuration turns it on.
			if (configurationAbout.optBoolean("show_powered_by")) {
				poweredByVisibility = View.VISIBLE;
			} else {
				poweredByVisibility = View.GONE;
			}
			poweredBy.setVisibility(poweredByVisibility);

			// Only a visible powered-by view is moved into the footer. A hidden one stays in the
			// layout as GONE.
			if(poweredByVisibility == View.VISIBLE && listView.getFooterViewsCount() == 0) {
				((ViewGroup) poweredBy.getParent()).removeView(poweredBy);
				poweredBy.setLayoutParams(new AbsListView.LayoutParams(poweredBy.getLayoutParams()));
				listView.setFooterDividersEnabled(false);
				listView.addFooterView(poweredBy);
			}

		} catch (JSONException e) {
			// Parse failures are logged only in debug builds and are otherwise ignored.
			if (TransitActivity.debugBuild) {
				Log.e("Transit", "Cannot read configuration", e);
			}
		}

		listView.setAdapter(aboutAdapter);
		// Every group is expanded once the adapter is set. Because onGroupClick consumes taps, the
		// groups are not collapsed by tapping them.
		for (int i = 0; i < aboutAdapter.getGroupCount(); i++) {
			listView.expandGroup(i);
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning true marks the click as handled, so the list does not toggle the group.
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		final JSONObject dataObject = aboutAdapter.getChildObject(groupPosition, childPosition);
		boolean eventHandled = true;

		// A null object selects fallback rows by position: 0 shows the legal screen and 1 opens
		// the privacy policy page. Any other position does nothing and still returns true.
		if (dataObject != null) {
			final JSONObject action = dataObject.optJSONObject("action");
			if (action != null) {
				// Type matching ignores case, so "Phone" and "PHONE" both dial. An unknown type
				// does nothing but still counts as handled, and its stats key is still logged.
				final String actionType = action.optString("type");
				final String statsKey = dataObject.optString("stats_key");

				if ("phone".equalsIgnoreCase(actionType)) {
					dialPhone(action.optString("phone_url"));
				} else if ("email".equalsIgnoreCase(actionType)) {
					sendEmail(action.optString("email"));
				} else if ("twitter".equalsIgnoreCase(actionType)) {
					openTwitter(action.optString("user_name"));
				} else if ("facebook".equalsIgnoreCase(actionType)) {
					openFacebook(action.optString("user_name"));
				} else if ("website".equalsIgnoreCase(actionType)) {
					openWebPage(action.optString("url"), null);
				} else if ("review".equalsIgnoreCase(actionType)) {
					openReviewPage(false, getContext());
				} else if ("share".equalsIgnoreCase(actionType)) {
					shareApp();
				} else if ("legal".equalsIgnoreCase(actionType)) {
					showLegal();
				}

				// The stats key is logged after the handler runs, for any row that has an action.
				if (!NumberFormatUtils.isEmpty(statsKey)) {
					com.amplitude.api.Amplitude.getInstance().logEvent(statsKey);
				}
			} else { eventHandled = false; }
		} else if (childPosition == 0) {
			showLegal();
		} else if (childPosition == 1) {
			openWebPage("https://app.example/privacy", getResources().getString(R.string.privacy_policy));
			StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_about_view, R.string.stats_about_view_privacy_policy);
		}

		return eventHandled;
	}

	/**
	 * phone_url is parsed as the complete URI, exactly as given. Any exception from starting the
	 * dialer is caught and dropped.
	 */
	private void dialPhone(String phoneNumber) {
		try {
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse(phoneNumber));
			super.startActivity(callIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * When findGmailActivity returns an activity, ACTION_SEND is aimed straight at that component.
	 * Otherwise ACTION_SENDTO is used with the debug info inline as the body. Both branches wrap
	 * the intent in a chooser titled with R.string.send.
	 */
	private void sendEmail(String recipient) {
		final List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		final String filePath = DebugInfoProvider.getDebugInfoFilePath(getContext());
		final ActivityInfo info = SupportUtils.findGmailActivity(getActivity());

		if (info != null) {
			final Intent intent = SupportUtils.createEmailIntent(recipient, Intent.ACTION_SEND, getActivity());
			intent.putExtra(Intent.EXTRA_TEXT, "");

			// The attachment URI is added only when writeDebugInfoToFile reports success, so a
			// failed write sends the email without it.
			if (SupportUtils.writeDebugInfoToFile(filePath, getActivity(), fragment)) {
				final Uri uri = Uri.parse("content://com.calvalio.CTPM/Debugging_info.txt");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}

			final ComponentName cn = new ComponentName(info.applicationInfo.packageName, info.name);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.setComponent(cn);

			final LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
			final Intent chooser = Intent.createChooser(intent, getActivity().getString(R.string.send));
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
			startActivity(chooser);
		} else {
			final Intent intent = SupportUtils.createEmailIntent(recipient, Intent.ACTION_SENDTO, getActivity());
			intent.putExtra(Intent.EXTRA_TEXT, SupportUtils.getDebugInfo(getActivity(), fragment));
			startActivity(Intent.createChooser(intent, getString(R.string.send)));
		}
	}

	private void openTwitter(String userName) {
		StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_about_view, R.string.stats_about_view_follow_on_twitter);

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://twitter.com/" + userName));
		super.startActivity(intent);
	}

	private void openFacebook(String userName) {
		StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_about_view, R.string.stats_about_view_like_on_facebook);

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://www.facebook.com/" + userName));
		super.startActivity(intent);
	}

	/**
	 * Only posts the request for the web view screen; whoever receives BundleWithCode shows it.
	 * title may be null, as it is for configured website rows.
	 */
	private void openWebPage(String webPageUrl, String title) {
		Bundle bundle = new Bundle();
		bundle.putString("url", webPageUrl);
		bundle.putString("title", title);
		EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_webview, bundle));
	}

	@OnClick(R.id.power_by_button)
	public void openPlayStorePage() {
		openReviewPage(true, getActivity());
	}

	@OnClick(R.id.about_version)
	public void onVersionClick() {
		// Each tap rebuilds the whole label with the build number in parentheses, so repeated taps
		// give the same text rather than appending again.
		version.setText(getString(R.string.about_version, "4.1.4") + " (6130)");
	}

	/**
	 * Tries the market URL first, then the web store URL if no activity handles it. A toast
	 * appears only when both attempts fail. With downloadLink true, both attempts use the same
	 * download URL, because buildStoreUrl then ignores the source id.
	 */
	public static void openReviewPage(boolean downloadLink, Context context) {
		StatsTracker.getInstance(context).trackEvent(R.string.stats_about_view, R.string.stats_about_view_review_on_app_store);

		final Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setData(Uri.parse(buildStoreUrl(R.string.market_url, downloadLink, context)));

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setData(Uri.parse(buildStoreUrl(R.string.google_play_url, downloadLink, context)));
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(context, R.string.google_play_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void shareApp() {
		StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_about_view, R.string.stats_about_view_share_with_friends);

		// The share text comes from TransitLib; the subject is the app name.
		final String textToShare = TransitLib.getInstance(getContext()).getShareString();

		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, textToShare);
		super.startActivity(Intent.createChooser(intent, "Share via"));
	}

	private void showLegal() {
		StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_about_view, R.string.stats_about_view_data_attribution);
		// A null bundle is posted, so no arguments go to the legal screen.
		EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_legal, null));
	}

	/**
	 * With downloadLink true the source id is ignored and a download link is built from the app
	 * name, spaces encoded as %20, e.g. "My App" gives app=My%20App; otherwise the source string
	 * is formatted with the package id.
	 */
	public static String buildStoreUrl(int source, boolean downloadLink, Context context) {
		String str;

		if (downloadLink)
			str = "http://app.example/download?app=" + context.getString(R.string.app_name).replace(" ", "%20");
		else
			str = context.getString(source, context.getString(R.string.transit_package_id));

		return str;
	}
}
