/*
 * Builds its layout in code: an add button above a ListView that carries android.R.id.list, so
 * ListFragment drives it. The rows come straight from the app manager's local list. Adding or
 * removing an app changes that shared list in place, and save() then persists it and redraws the
 * rows. Picking an icon or bundle takes two steps: the chosen app is kept in m_pickingFor while
 * the system picker runs, and onActivityResult applies what comes back.
 */
package com.solrelio.wlhostappmultilaser;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solrelio.wlhostlib.DebugAppInfo;
import com.solrelio.wlhostlib.WLHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Local debug apps: web apps given by name and start URL instead of the backend. Tapping one picks its icon or a zip
 * bundle to run from the phone, or removes it. The list is saved with the app manager's applications list.
 */
public class DebugAppsFragment extends ListFragment
{
	/**
	 * The app whose icon or bundle picker is open. It is set just before startActivityForResult
	 * and cleared once a result with data arrives.
	 */
	private DebugAppInfo m_pickingFor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);
		Button btnAdd = new Button(getActivity());
		btnAdd.setText("Add app");
		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAddDialog();
			}
		});
		view.addView(btnAdd);
		ListView list = new ListView(getActivity());
		// ListFragment looks up its list by this id. Without it, setListAdapter and
		// onListItemClick would not reach this ListView.
		list.setId(android.R.id.list);
		view.addView(list);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The adapter is set only here, once the view exists, because ListFragment needs its list
		// view to take an adapter.
		showApps();
	}

	private List<DebugAppInfo> getApps()
	{
		return WLHost.getInstance().getAppManager().getLocalApplicationsList();
	}

	private void showApps()
	{
		List<String> names = new ArrayList<String>();
		// Each row reads name, a line break, then the location. Row positions equal indices in
		// getApps(), which onListItemClick relies on.
		for (DebugAppInfo app : getApps())
			names.add(app.m_name + "\n" + app.m_location);
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
	}

	private void save()
	{
		WLHost.getInstance().getAppManager().saveApplicationsList();
		showApps();
	}

	private void showAddDialog()
	{
		final EditText name = new EditText(getActivity());
		name.setHint("Name");
		final EditText location = new EditText(getActivity());
		location.setHint("Start URL");
		LinearLayout fields = new LinearLayout(getActivity());
		fields.setOrientation(LinearLayout.VERTICAL);
		fields.addView(name);
		fields.addView(location);
		new AlertDialog.Builder(getActivity()).setTitle("Debug app").setView(fields)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						DebugAppInfo app = new DebugAppInfo();
						app.m_name = name.getText().toString().trim();
						app.m_location = location.getText().toString().trim();
						// The new app is validated and set up before it joins the shared list.
						app.validate();
						app.setup();
						// getApps() hands back the manager's own list, so this adds to it
						// directly. save() then persists it and rebuilds the adapter.
						getApps().add(app);
						save();
					}
				})
				.setNegativeButton(getString(R.string.cancel), null).show();
	}

	@Override
	public void onListItemClick(ListView l, View v, final int position, long id)
	{
		final DebugAppInfo app = getApps().get(position);
		new AlertDialog.Builder(getActivity()).setTitle(app.m_name)
				.setItems(new String[] { "Icon", "Bundle", "Remove" }, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Indices follow the items array: 0 is Icon, 1 is Bundle, 2 is Remove.
						// Removing cleans up the app before it leaves the list.
						if (which == 2)
						{
							app.cleanUp();
							getApps().remove(app);
							save();
							return;
						}
						m_pickingFor = app;
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						// Choice 0 asks for an image and 1 for a zip. The request code tells
						// onActivityResult which kind came back.
						intent.setType(which == 0 ? "image/*" : "application/zip");
						startActivityForResult(intent, which == 0 ? Constants.INTENT_PHOTO_PICKER_ID : Constants.INTENT_BUNDLE_PICKER_ID);
					}
				}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns without change when no pick is pending or the picker returned no URI, as when it
		// was cancelled.
		if (m_pickingFor == null || data == null || data.getData() == null)
			return;
		if (requestCode == Constants.INTENT_PHOTO_PICKER_ID)
			m_pickingFor.setIcon(data.getData());
		else if (requestCode == Constants.INTENT_BUNDLE_PICKER_ID && m_pickingFor.setBundle(data.getData()))
			m_pickingFor.m_isBundle = true;
		// The pending pick ends here. save() then persists any new icon or bundle and refreshes
		// the rows.
		m_pickingFor = null;
		save();
	}
}
