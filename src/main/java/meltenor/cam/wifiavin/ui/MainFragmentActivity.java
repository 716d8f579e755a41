/*
 * Lists the .png and .avi files found directly in DCIM on external storage, in reverse name order,
 * and opens a tapped file in a viewer app. mFiles and the adapter's name list share one order, so
 * a list position indexes mFiles directly.
 */
package meltenor.cam.wifiavin.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * PlayBack: the snapshots (*.png) and recordings (*.avi) that OV780wifi saves in DCIM/, newest first.
 */
public class MainFragmentActivity extends ListActivity {
	private final List<File> mFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM").listFiles();
		// listFiles gives null when DCIM is missing or unreadable, and the list then stays empty.
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(".png") || f.getName().endsWith(".avi")) {
					mFiles.add(f);
				}
			}
		}
		Collections.sort(mFiles, new Comparator<File>() {
			public int compare(File a, File b) {
				// Comparing b to a reverses name order, e.g. IMG_0002.png comes before
				// IMG_0001.png.
				return b.getName().compareTo(a.getName());
			}
		});
		List<String> names = new ArrayList<String>();
		for (File f : mFiles) {
			names.add(f.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = mFiles.get(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Any file not ending in .png is an .avi here, so it gets the AVI video type.
		intent.setDataAndType(Uri.fromFile(f), f.getName().endsWith(".png") ? "image/png" : "video/x-msvideo");
		startActivity(intent);
	}
}
