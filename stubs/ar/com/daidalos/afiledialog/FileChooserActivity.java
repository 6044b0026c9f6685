/*
 * Stand-in for the file dialog library's FileChooserActivity, which no registry here serves. It
 * holds only what MainActivity uses: it lists the subfolders of the folder in "input_start_folder"
 * and the files whose names match "input_regex_filter", opens a tapped folder, and finishes with
 * RESULT_OK and the tapped file under "output_file_object". Back cancels.
 */
package ar.com.daidalos.afiledialog;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserActivity extends ListActivity {
	private final List<File> entries = new ArrayList<File>();
	private String filter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filter = getIntent().getStringExtra("input_regex_filter");
		open((File) getIntent().getSerializableExtra("input_start_folder"));
	}

	private void open(File folder) {
		entries.clear();
		List<String> names = new ArrayList<String>();
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory() || filter == null || f.getName().matches(filter)) {
					entries.add(f);
					names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
				}
			}
		}
		setTitle(folder.getAbsolutePath());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File chosen = entries.get(position);
		if (chosen.isDirectory()) {
			open(chosen);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("output_file_object", chosen));
			finish();
		}
	}
}
