/*
 * Shows the data-attribution list: once the view exists, a loader is restarted whose array result
 * fills a list adapter, and a Google Play Services entry is appended when the activity has flagged
 * those services as available.
 */
package com.calvalio.CTPM.screen;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.BaseFragment;
import com.calvalio.CTPM.adapter.LegalAdapter;
import com.calvalio.CTPM.loader.LegalLoader;
import com.calvalio.CTPM.model.cpp.LegalItem;

public class LegalScreen extends BaseFragment implements LoaderManager.LoaderCallbacks<LegalItem[]>
{
	private LegalAdapter adapter;

	public LegalScreen()
	{
		// The base fragment receives the screen layout and the data-attribution string, so this
		// screen is built from those two resources.
		super(R.layout.screen_legal, R.string.data_attribution);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.adapter = new LegalAdapter(super.getActivity());
		this.adapter.setActivity(super.getActivity());

		ListView listView = ButterKnife.findById(view, R.id.legal_list);
		listView.setAdapter(this.adapter);

		// restartLoader rather than initLoader drops any earlier result, so a fresh load runs each
		// time the view is created.
		super.getLoaderManager().restartLoader(R.id.loader_legal, null, this);
	}

	@Override
	public Loader<LegalItem[]> onCreateLoader(int id, Bundle args)
	{
		return new LegalLoader(super.getContext());
	}

	@Override
	public void onLoadFinished(Loader<LegalItem[]> loader, LegalItem[] data)
	{
		showLegalItems(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<LegalItem[]> loader)
	{
	}

	public void showLegalItems(Loader<LegalItem[]> loader, LegalItem[] data)
	{
		// The adapter is cleared first so a repeated load replaces the list instead of appending
		// duplicates; null data leaves only the optional Play Services entry.
		this.adapter.clear();

		if (data != null) this.adapter.addItems(data);

		// Play Services license is only listed when the services are available
		if (TransitActivity.playServicesAvailable)
		{
			LegalItem playServicesLibrary = new LegalItem("Google Play Services",
														  super.getString(R.string.play_license,
																  super.getString(R.string.app_name)),
														  "play", 0L);
			// The entry is given no date.
			playServicesLibrary.setDate(null);
			this.adapter.add(playServicesLibrary);
		}
	}
}
