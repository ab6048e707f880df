package com.mivorio.dev547329.app517555;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the screens of R.array.activity_000_classes by their manifest labels and opens
 * the one tapped. A class the manifest does not declare is not listed.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {
	private final List<String> classNames = new ArrayList<String>();

	@Override
	protected void setContentView() {
		List<CharSequence> labels = new ArrayList<CharSequence>();
		PackageManager packageManager = getPackageManager();
		for (String className : getResources().getStringArray(R.array.activity_000_classes)) {
			try {
				labels.add(packageManager.getActivityInfo(new ComponentName(this, className), 0)
						.loadLabel(packageManager));
				classNames.add(className);
			} catch (PackageManager.NameNotFoundException e) {
				// not in the manifest
			}
		}
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, labels));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, classNames.get(position)));
	}
}
