package com.brivaria.filemanager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * File picker over the external storage. It lists the folders (ending in "/") and then the files
 * of the current folder, each group by name; ".." goes up, but not above the external storage
 * root. Tapping a folder opens it. Tapping a file returns RESULT_OK with the file's absolute path
 * in the extra EXTRA_PATH and closes the picker.
 */
public class CatFileActivity extends ListActivity {

	public static final String EXTRA_PATH = "path";

	private static final String PARENT = "..";

	private File mRoot;
	private File mCurrentDir;
	private ArrayList<File> mEntries = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mRoot = Environment.getExternalStorageDirectory();
		showDir(mRoot);
	}

	/**
	 * Fills the list with the content of dir. Entries that cannot be read leave the list with
	 * only the ".." row.
	 */
	private void showDir(File dir) {
		mCurrentDir = dir;
		setTitle(dir.getAbsolutePath());

		mEntries.clear();
		ArrayList<String> names = new ArrayList<String>();

		if (!dir.equals(mRoot)) {
			mEntries.add(dir.getParentFile());
			names.add(PARENT);
		}

		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory())
						return a.isDirectory() ? -1 : 1;
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});

			for (int i = 0; i < files.length; i++) {
				mEntries.add(files[i]);
				names.add(files[i].isDirectory() ? files[i].getName() + "/" : files[i].getName());
			}
		}

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File selected = mEntries.get(position);

		if (selected.isDirectory()) {
			showDir(selected);
		} else {
			Intent result = new Intent();
			result.putExtra(EXTRA_PATH, selected.getAbsolutePath());
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
