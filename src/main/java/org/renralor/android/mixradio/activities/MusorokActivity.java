/*
 * Shows the streams fetched through remoteServices in one list and, once a stream is chosen, that
 * stream's Musor entries in the same ListView. Whether selectedStream is null decides which list
 * the adapter, the click listener, fillAdatok and vissza work on. Each load runs in an AsyncTask.
 * Its onPostExecute lowers letoltendoAnyagDarab, and when that reaches zero it calls fillAdatok,
 * which shows the list, opens the empty-content popup, or loads programmes straight away when
 * there is just one stream. The back key and vissza step back from the programme list to the
 * stream list, or leave the screen through the base class's onStreamClick(null).
 */
package org.renralor.android.mixradio.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.renralor.android.mixradio.App;
import org.renralor.android.mixradio.R;
import org.renralor.android.mixradio.RemoteServices;
import org.renralor.android.mixradio.entities.Musor;
import org.renralor.android.mixradio.entities.Streams;
import org.renralor.android.mixradio.tools.Activities;

public class MusorokActivity extends TabbedActivityBase {
	private View root;
	private RemoteServices remoteServices;

	private ListView listView;
	private ProgressBar progressBar;
	private ListaAdapter adapter;

	private List<Streams> streams = null;
	private List<Musor> musorok = null;

	
	/**
	 * Null means stream-list mode and non-null means programme-list mode for this stream;
	 * getCount, getView, fillAdatok, the click listener and vissza all branch on this.
	 */
	private Streams selectedStream = null;
	
	/**
	 * Count of loader tasks still running; it is set to 1 before each task is started, and
	 * fillAdatok runs only when a task's onPostExecute brings it down to 0.
	 */
	private int letoltendoAnyagDarab = 0;

	/** The last load's error message, shown instead of the empty-list text; null when it succeeded. */
	private String hibaUzenet = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so vissza can return from programmes to streams instead of
		// always leaving.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			vissza();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load id
		setContent(R.layout.musorok);
		setCurrent(R.id.rl_musorok);
		setHeaderContent(true);
		setHeaderCloseText(R.string.tv_stream);

		// Load root view
		root = findViewById(R.id.rl_musorok);
		root.setBackgroundColor(Color.TRANSPARENT);

		listView = findViewById(R.id.listView);
		listView.setBackgroundResource(R.drawable.background);

		// The cast requires the ListView to sit in a LinearLayout in R.layout.musorok; any other
		// parent throws ClassCastException here.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView
				.getLayoutParams();
		params.setMargins(0, 0, 0, 0);
		listView.setLayoutParams(params);

		progressBar = findViewById(R.id.progressBar);

		remoteServices = ((App) getApplication()).getRemoteServices();

		adapter = new ListaAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listItemClicked);
		
		// One load is outstanding: the stream task started below.
		letoltendoAnyagDarab = 1;
		// Load content
		try {
			new contentLoaderTaskWithStreams().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out);
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.fade, R.anim.slide_out_down);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}	
	
	// ----------------------------------------------------
	// --- Data procedures
	// ----------------------------------------------------
	private class contentLoaderTaskWithStreams extends
			AsyncTask<Object, Object, Object> {
		private List<Streams> results = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The list stays hidden while loading; fillAdatok makes it visible again only when
			// there is content.
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// It is reset on every load so an earlier error does not show up in the popup after a
			// later successful load.
			hibaUzenet = null;
			try {
				results = remoteServices.syncStreams();
			} catch (Exception e) {
				// On failure results stays null, so fillAdatok sees an empty list and uresPopup
				// shows this message.
				hibaUzenet = e.getMessage();
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// Null is stored as-is; getCount treats a null list as zero rows.
			streams = results;

			letoltendoAnyagDarab--;
			
			if (letoltendoAnyagDarab == 0){
				fillAdatok();
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	private class getMusorFromURLTask extends AsyncTask<Object, Object, Object> {
		private List<Musor> results = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<Musor> doInBackground(Object... params) {
			hibaUzenet = null;
			try {
				// selectedStream must be set before this task runs; every caller sets it first.
				results = remoteServices.getMusorok(selectedStream.id);
			} catch (Exception e) {
				hibaUzenet = e.getMessage();
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			musorok = results;

			letoltendoAnyagDarab--;
			
			if (letoltendoAnyagDarab == 0){
				fillAdatok();
				progressBar.setVisibility(View.GONE);
			}
		}
	}
	
	private class ListaAdapter extends BaseAdapter {
		LayoutInflater layoutInflater = (LayoutInflater) MusorokActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			// Example: with selectedStream null and 3 streams this returns 3; with a stream
			// selected and musorok null it returns 0.
			Integer size = 0;
			
			if (selectedStream == null){
				if (streams != null && !streams.isEmpty())
					size = streams.size();
			}else {
				if (musorok != null && !musorok.isEmpty())
					size = musorok.size();
			}

			return size;
		}

		@Override
		public Object getItem(int position) {
			// Rows are not looked up through getItem; getView tags each row with its item, and the
			// click listener reads the lists by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View rowView;

			if (selectedStream == null){
				// convertView is ignored, so every row is inflated anew.
				rowView = layoutInflater.inflate(R.layout.stream_item, null);

				Streams item = streams.get(position);
				if (item != null) {
					TextView oszlop1 = rowView
							.findViewById(R.id.tv_name);
					
					// Html.fromHtml(...).toString() turns entities and tags in the name into plain
					// text.
					oszlop1.setText(Html.fromHtml(item.getName()).toString());
	
					rowView.setTag(item);
				}
			}else{
				rowView = layoutInflater.inflate(R.layout.musor_item, null);

				Musor item = musorok.get(position);
				if (item != null) {
					TextView oszlop1 = rowView
							.findViewById(R.id.tv_name);

					TextView oszlop2 = rowView
							.findViewById(R.id.tv_ido);

					TextView oszlop3 = rowView
							.findViewById(R.id.tv_leiras);
					
					oszlop1.setText(Html.fromHtml(item.nev_hu).toString());
					oszlop2.setText(Html.fromHtml(item.ido_str).toString());
					oszlop3.setText(Html.fromHtml(item.leiras_hu).toString());
	
					rowView.setTag(item);
				}
			}
			return rowView;
		}
	}

	private void fillAdatok() {
		// This forces the ListView to query getCount and getView again for the current mode before
		// visibility is decided below.
		adapter.notifyDataSetInvalidated();

		if (selectedStream == null){
			if (this.streams == null || this.streams.size() == 0
					|| this.streams.isEmpty()) {
				
				listView.setVisibility(View.GONE);
				uresPopup();
				return;
			}else{
				
				// With exactly one stream the stream list is skipped: the stream is selected, its
				// programmes load, and the list stays hidden until that task finishes. vissza
				// checks for the same case and leaves the screen directly.
				if (this.streams.size() == 1){
					selectedStream = this.streams.get(0);
					letoltendoAnyagDarab = 1;
					try {
						new getMusorFromURLTask().execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				
				listView.setVisibility(View.VISIBLE);
			}
				
		}else{
			if (this.musorok == null || this.musorok.size() == 0
					|| this.musorok.isEmpty()){
				
				listView.setVisibility(View.GONE);
				uresPopup();
				return;
			}else {
				listView.setVisibility(View.VISIBLE);
			}
		}
	}

    //---------------------------------
    //--- Popups
    //---------------------------------
    private void uresPopup(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so its only way out is the button, which calls vissza.
        builder.setCancelable(false);
    	
    	builder.setTitle("");
    	
    	// The last load's error text is shown when there is one; otherwise the fixed empty-content
    	// text is shown.
    	builder.setMessage(hibaUzenet != null ? hibaUzenet : "Jelenleg nincs megjeleníthető tartalom.");

    	builder.setPositiveButton("Vissza",
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	vissza();
            }
        });
        
    	AlertDialog alert = builder.create();
        alert.show();
    }

    private AdapterView.OnItemClickListener listItemClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (selectedStream == null){
				// In stream mode a tap selects that stream and loads its programmes. In programme
				// mode it shows the entry's name as title, with the time and the description on
				// separate lines.
				selectedStream = streams.get(position);
				
				letoltendoAnyagDarab = 1;
				
				try {
					new getMusorFromURLTask().execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				Musor musor = musorok.get(position);
				Activities.showPopUp(musor.nev_hu,musor.ido_str+"\n"+musor.leiras_hu, MusorokActivity.this);
			}
		}

		
    };
	
	//---------------------------------
	// --- Helper classes
	// ---------------------------------
	public static int getResourceId(Context context, String name, String type) {
		// getIdentifier returns 0 when no resource with that name and type exists in this package.
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}
	
	//----------------------
	private void vissza(){
		if (selectedStream == null){
			super.onStreamClick(null);
		}else{
			// With one stream the stream list was never shown, so going back from its programmes
			// leaves the screen.
			if (streams.size() == 1){
				super.onStreamClick(null);
			}else {
				// Clearing the selection switches the adapter back to the streams already held in
				// memory; nothing is reloaded.
				selectedStream = null;
				fillAdatok();
			}
		}
	}
	
	/**
	 * It takes a View so a layout can bind it as a click handler; it behaves like the back key.
	 */
	public void onVisszaClick(View v) {
		vissza();
	}
}
