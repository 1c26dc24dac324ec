package com.dalmevan.mangav3_lite.folder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Folder browser of SampleFolderActivity (R.id.localfolders). It builds its own views: a label
 * with the folder shown and a list of what it holds, folders first ("name/"), then files, each
 * group sorted by name. With soloSQLITE only .sqlite and .db files are listed.
 * Tapping a folder opens it, or tells the listener it cannot be read; tapping a file hands it to
 * the listener.
 */
public class FolderLayout extends LinearLayout {
	public String currentPath = "/";
	public boolean soloSQLITE = false;

	private IFolderItemListener listener;
	private TextView lblRuta;
	private ListView lista;
	private ArrayList<File> archivos = new ArrayList<File>();

	public FolderLayout(Context context) {
		super(context);
		init(context);
	}

	public FolderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		lblRuta = new TextView(context);
		int margen = (int) (8 * context.getResources().getDisplayMetrics().density);
		lblRuta.setPadding(margen, margen, margen, margen);
		addView(lblRuta, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		lista = new ListView(context);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				abrir(archivos.get(position));
			}
		});
		addView(lista, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	public void setIFolderItemListener(IFolderItemListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the folder at path. A folder that cannot be listed shows empty.
	 */
	public void setDir(String path) {
		File dir = new File(path);
		currentPath = dir.getAbsolutePath();
		lblRuta.setText(currentPath);

		File[] hijos = dir.listFiles();
		archivos = new ArrayList<File>();
		if (hijos != null) {
			Arrays.sort(hijos, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory())
						return a.isDirectory() ? -1 : 1;
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File f : hijos) {
				if (f.isDirectory() || !soloSQLITE || esSqlite(f))
					archivos.add(f);
			}
		}
		ArrayList<String> nombres = new ArrayList<String>();
		for (File f : archivos)
			nombres.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		lista.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, nombres));
	}

	private static boolean esSqlite(File f) {
		String nombre = f.getName().toLowerCase(Locale.US);
		return nombre.endsWith(".sqlite") || nombre.endsWith(".db");
	}

	private void abrir(File f) {
		if (f.isDirectory()) {
			if (f.canRead() && f.listFiles() != null)
				setDir(f.getAbsolutePath());
			else if (listener != null)
				listener.OnCannotFileRead(f);
		} else if (listener != null) {
			listener.OnFileClicked(f);
		}
	}
}
