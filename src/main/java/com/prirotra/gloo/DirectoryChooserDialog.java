package com.prirotra.gloo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A folder browser dialog. The title shows the current folder; tapping a sub-folder opens it and
 * ".." goes up. OK hands the current folder's absolute path to the listener; New folder (when
 * enabled) creates a sub-folder and opens it.
 */
public class DirectoryChooserDialog {
	private static final String UP = "..";

	/**
	 * Receives the folder the user chose.
	 */
	public interface ChosenDirectoryListener {
		void onChosenDir(String chosenDir);
	}

	private final Context context;
	private final ChosenDirectoryListener chosenDirectoryListener;
	private boolean newFolderEnabled = true;
	private File currentDir;
	private final List<String> subdirs = new ArrayList<String>();
	private ArrayAdapter<String> listAdapter;
	private AlertDialog dialog;

	public DirectoryChooserDialog(Context context, ChosenDirectoryListener chosenDirectoryListener) {
		this.context = context;
		this.chosenDirectoryListener = chosenDirectoryListener;
	}

	public void setNewFolderEnabled(boolean enabled) {
		newFolderEnabled = enabled;
	}

	/**
	 * Opens the dialog at startDir, or at the external storage root when startDir is not a folder.
	 */
	public void chooseDirectory(String startDir) {
		File start = (startDir == null) ? null : new File(startDir);
		if (start == null || !start.isDirectory())
			start = Environment.getExternalStorageDirectory();
		currentDir = start.getAbsoluteFile();

		listAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, subdirs);
		ListView list = new ListView(context);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = subdirs.get(position);
				File next = UP.equals(name) ? currentDir.getParentFile() : new File(currentDir, name);
				if (next != null && next.isDirectory()) {
					currentDir = next;
					refresh();
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(currentDir.getAbsolutePath())
				.setView(list)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (chosenDirectoryListener != null)
							chosenDirectoryListener.onChosenDir(currentDir.getAbsolutePath());
					}
				})
				.setNegativeButton("Cancel", null);
		if (newFolderEnabled)
			builder.setNeutralButton("New folder", null);
		dialog = builder.create();
		refresh();
		dialog.show();

		if (newFolderEnabled) {
			// Set after show, so that the dialog stays open while the new name is asked for.
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					askNewFolderName();
				}
			});
		}
	}

	/** Lists the sub-folders of currentDir, ".." first when there is a parent. */
	private void refresh() {
		subdirs.clear();
		if (currentDir.getParentFile() != null)
			subdirs.add(UP);
		List<String> names = new ArrayList<String>();
		File[] files = currentDir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && !f.isHidden())
					names.add(f.getName());
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		subdirs.addAll(names);
		listAdapter.notifyDataSetChanged();
		if (dialog != null)
			dialog.setTitle(currentDir.getAbsolutePath());
	}

	private void askNewFolderName() {
		final EditText input = new EditText(context);
		input.setSingleLine(true);
		new AlertDialog.Builder(context)
				.setTitle("New folder name")
				.setView(input)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						String name = input.getText().toString().trim();
						File created = new File(currentDir, name);
						if (name.length() > 0 && created.mkdir()) {
							currentDir = created;
							refresh();
						} else {
							Toast.makeText(context, "Could not create folder " + name, Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}
}
