/*
 * Shows song results parsed from an HTML string passed in by the launching intent, and lets the
 * user play or download one. onCreate sets up the banner and interstitial ads, reads the
 * "songlist" and "songname" extras and starts LoadSongs. LoadSongs splits the HTML into Songs
 * objects off the main thread, then either binds them to CustomAdapter or returns the caller's
 * position and closes the screen. A tap or long press on a row stores its link in the shared
 * downloadlink field and opens a context menu, whose Play or Download choice passes that link to
 * playSong or to a new DownloadAsync.
 */
package com.fenvario.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldato.fenvario.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.fenvario.utility.Songs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Searchresult extends Activity implements OnClickListener {
	CustomAdapter adapter;
	ListView songListView;
	String res = "";
	String download_link = "";
	String songnamenew = "";
	String screen_name;
	RelativeLayout layout1;
	/**
	 * Parsed results, filled only by LoadSongs and then read by position by the adapter and the
	 * menu handlers, so a row index is also a model index.
	 */
	List<Songs> model = new ArrayList<Songs>();
	final String BLANK_STRING = "";
	String downloadlink;
	InterstitialAd interstitialAd;
	/**
	 * Static, so the count of download requests lasts across instances of this screen for as long
	 * as the process lives.
	 */
	public static int DOWNLOAD_NUMBER = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songslist);
		AdView adView = findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE").build();

		interstitialAd.loadAd(adRequest);
		songListView = findViewById(R.id.listmovie);
		// Raw HTML to parse; if the extra is absent this is null, res.equals then throws inside
		// LoadSongs, the outer catch leaves model empty and the screen closes.
		res = this.getIntent().getStringExtra("songlist");
		screen_name = getIntent().getStringExtra("songname");
		TextView header_txt = findViewById(R.id.header_text);
		header_txt.setText(screen_name);
		ImageView back = findViewById(R.id.left_side_navigation);
		ImageView home = findViewById(R.id.right_side_navigation);
		back.setOnClickListener(this);
		home.setOnClickListener(this);
		// When the stored "purchased" flag is true, only the bottom banner area is hidden; the
		// interstitial is still loaded and may still be shown.
		SharedPreferences pref = getSharedPreferences(
				"com.techb.fenvario", Context.MODE_PRIVATE);
		boolean purchased = pref.getBoolean("purchased", false);
		if (purchased) {
			findViewById(R.id.rlbottom).setVisibility(View.GONE);
		} 

		// The click listener below is attached right away, but the list has no adapter and no rows
		// until LoadSongs finishes, so no row can be picked earlier.
		new LoadSongs().execute();
		this.songListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// downloadlink is a shared field that the menu handlers read later; each
				// DownloadAsync takes its own copy when it is made.
				adapter.setSelectedPosition(position);
				downloadlink = model.get(position).link;
				registerForContextMenu(songListView);
				view.showContextMenu();
			}
		});
	}

	/**
	 * Returns false only when the host string is found after the first character, e.g. at index 11
	 * in a full http link, and that row is then dropped by LoadSongs.
	 */
	public Boolean checksites(String downloadlink1) {
		if (downloadlink1.indexOf("4shared.com") > 0) {
			return false;
		} else
			return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// A long press on a row, once a tap has registered the list, opens the menu too: the
		// menu acts on the row it was opened for.
		downloadlink = model.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position).link;
		menu.setHeaderTitle(getResources().getString(R.string.select_option));
		// Both items carry the list view's id, so onContextItemSelected tells them apart by title,
		// not by id.
		menu.add(0, v.getId(), 0, getResources().getString(R.string.play));
		menu.add(0, v.getId(), 0, getResources().getString(R.string.download));

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle().equals(getResources().getString(R.string.play))) {
			playSong(item.getItemId());
		} else if (item.getTitle().equals(getResources().getString(
				R.string.download))) {
			downloadSong(item.getItemId());
		} else {
			return false;
		}
		return true;
	}

	public void playSong(int id) {
		try {
			URL url = new URL(downloadlink);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(),
					url.getHost(), url.getPort(), url.getPath(),
					url.getQuery(), url.getRef());
			Uri mydownloadlink = Uri.parse(uri.toString());
			String extension = MimeTypeMap
					.getFileExtensionFromUrl(mydownloadlink.toString());
			String mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension);
			// An extension with no known MIME type, or none at all, falls back to audio/mpeg so a
			// player can still be offered.
			if (mimeType == null)
				mimeType = "audio/mpeg";
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setDataAndType(mydownloadlink, mimeType);
			// If no installed app handles the intent, or the link is not a valid URL, the catch
			// closes this screen and shows the error toast.
			startActivityForResult(viewIntent, 0);
		} catch (Exception e) {
			this.finish();
			Toast.makeText(this,
					getResources().getString(R.string.error_playing),
					Toast.LENGTH_LONG).show();
		}
	}

	public void downloadSong(int id) {
		// The counter is bumped before the check, so the fifth request and every later one try the
		// interstitial, while the first four never do; the ad is shown only if the single load
		// from onCreate has completed.
		DOWNLOAD_NUMBER++;
		if (DOWNLOAD_NUMBER >= 5) {
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
			} else {
				Log.d(MainActivity.LOG_TAG,
						"Interstitial ad was not ready to be shown.");
			}
		}
		// The download starts whether or not the ad was shown.
		new DownloadAsync().execute();
	}

	/**
	 * Draws each model row and highlights the one at selectedPos; setSelectedPosition is called on
	 * every tap so the chosen row stands out while its menu is open.
	 */
	class CustomAdapter extends ArrayAdapter<Songs> {
		private TextView name;
		private TextView speed1;
		private TextView speed2;
		private TextView time;
		RelativeLayout layout1;

		List<Songs> songlist = null;
		/**
		 * -1 means no row is highlighted, which is the state until the first tap.
		 */
		private int selectedPos = -1;
		private Context context;

		public CustomAdapter(Context context, List<Songs> category) {
			super(Searchresult.this, R.layout.songlist, category);
			songlist = category;
			this.context = context;
			name = null;
			speed1 = null;
			speed2 = null;
			time = null;
		}

		public void setSelectedPosition(int pos) {
			// Redraws the visible rows so the old highlight is cleared and the new one drawn.
			selectedPos = pos;
			// inform the view of this change
			notifyDataSetChanged();
		}

		public int getSelectedPosition() {
			return selectedPos;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Recycled rows are reused, which is why both branches below set every colour: a
			// recycled row could still carry highlight colours.
			View row = convertView;
			if (row == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				row = vi.inflate(R.layout.songlist, parent, false);
			}
			layout1 = row.findViewById(R.id.rellayout);
			name = row.findViewById(R.id.name);
			speed1 = row.findViewById(R.id.speed_kbps);
			speed2 = row.findViewById(R.id.speed_mbps);
			time = row.findViewById(R.id.time);

			name.setText(model.get(position).name);
			speed1.setText(model.get(position).speed_kbps);
			speed2.setText(model.get(position).speed_mbps);
			time.setText(model.get(position).time);
			if (selectedPos == position) {
				name.setTextColor(Color.WHITE);
				speed1.setTextColor(Color.WHITE);
				speed2.setTextColor(Color.WHITE);
				time.setTextColor(Color.WHITE);
				layout1.setBackgroundResource(R.color.left_text_box_press_color);
			} else {
				name.setTextColor(getResources().getColor(R.color.text_color));
				speed1.setTextColor(getResources()
						.getColor(R.color.text_color));
				speed2.setTextColor(getResources()
						.getColor(R.color.text_color));
				time.setTextColor(getResources().getColor(R.color.text_color));
				layout1.setBackgroundColor(getResources().getColor(
						R.color.left_text_box_color));
			}

			return (row);
		}

	}

	/**
	 * One instance per download request; it saves the file under a fixed folder on external
	 * storage, named after the last segment of the link.
	 */
	private class DownloadAsync extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		String path = "";
		Boolean success = false;
		// The link chosen when the task is made, so a tap on another row before the task runs
		// doesn't change which file it fetches.
		String downloadlink = Searchresult.this.downloadlink;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(Searchresult.this, "Downloading started", Toast.LENGTH_LONG).show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// mkdir creates only the last folder level, beneath the external storage root.
			String folder = Environment.getExternalStorageDirectory()
					+ "/Tamil Songs";

			File fileFolder = new File(folder);
			File file = null;
			try {

				if (!fileFolder.exists()) {
					fileFolder.mkdir();
				}

				String songName = downloadlink.substring(downloadlink
						.lastIndexOf("/") + 1);

				file = new File(fileFolder, songName);
				path = file.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {

				// file is null only when the first block threw before creating it.
				if (file != null) {
					URL url = new URL(downloadlink);
					BufferedInputStream in = new BufferedInputStream(
							url.openStream());

					FileOutputStream fos = new FileOutputStream(file);
					BufferedOutputStream bout = new BufferedOutputStream(fos,
							1024);
					byte[] data = new byte[1024];

					int x = 0;
					// read returns -1 at end of stream, so each chunk of up to 1024 bytes is
					// written until then.
					while ((x = in.read(data, 0, 1024)) >= 0) {
						bout.write(data, 0, x);
					}
					fos.flush();
					bout.flush();

					fos.close();
					bout.close();
					in.close();

					// Set only after every byte is written and the streams are closed; any
					// exception leaves it false and the failure toast is shown.
					success = true;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (success) {
				Toast.makeText(
						Searchresult.this,
						"Song saved at " + path,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(Searchresult.this, "Problem in saving file",
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Turns the HTML in res into Songs rows while a non-cancelable spinner is shown, then decides
	 * whether the screen stays open.
	 */
	private class LoadSongs extends AsyncTask<Void, Void, String> {
		String[] divarray = {};
		String[] speed = new String[3];

		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = new ProgressDialog(Searchresult.this);
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getResources().getString(
						R.string.progress_dialog_loading)
						+ "....");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();

			} catch (Exception e) {

			}
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Without the marker nothing is parsed, model stays empty and onPostExecute closes
				// the screen.
				if (!res.equals("") && res.contains("<!-- info mp3 here -->")) {
					String song, speed_in_mb, speed_in_kb, time, link_for_download;
					// each result block follows the marker; fields inside are separated by <br />
					divarray = res.split("<!-- info mp3 here -->");

					// Index 0 is skipped because the text before the first marker holds no result.
					for (int i = 1; i < divarray.length; i++) {
						try {
							song = "";
							time = "";
							speed_in_mb = "";
							speed_in_kb = "";
							link_for_download = "";
							if (divarray[i].contains("<br />")) {
								speed = divarray[i].split("<br />");
								speed_in_kb = speed[0].trim();

								if (speed[1] != null) {
									if (!speed[1].contains("mb\t\t\t</div>"))
										time = speed[1];
									else if (speed[1].contains("mb\t\t\t</div>")) {
										// The text before the "mb" terminator is the size figure;
										// after it the name sits between <b> and </b>, and the
										// link runs from href=" up to .mp3" and gets ".mp3" added
										// back.
										String[] speed2 = speed[1]
												.split("mb\t\t\t</div>");

										speed_in_mb = speed2[0] + "mb";
										System.out.println("speed of the song is"
												+ speed_in_mb + "," + speed2[1]);
										String[] song_name = speed2[1]
												.split("<b>");
										song = song_name[1].split("</b>")[0];
										System.out.println("song 1 " + song);
										String[] links = song_name[1]
												.split("</b>")[1].split("href=\"");
										System.out.println("length : "
												+ links.length);
										link_for_download = links[1]
												.split(".mp3\"")[0] + ".mp3";
										System.out.println(links[1].split(".mp3\"")[0]
												+ ".mp3");

									} else {
										String[] song_name = speed[1]
												.split("<b>");
										song = song_name[1].split("</b>")[0];
										System.out.println("song 1 " + song);
										String[] links = song_name[1]
												.split("</b>")[1].split("href=\"");
										System.out.println("length : "
												+ links.length);
										link_for_download = links[1]
												.split(".mp3\"")[0] + ".mp3";
										System.out.println(links[1].split(".mp3\"")[0]
												+ ".mp3");

									}
								}

								// When a third part exists, its mb figure, name and link replace
								// any values read from the second part.
								if ((speed.length > 2) && (speed[2] != null)) {

									if (speed[2].contains("mb\t\t\t</div>")) {
										String[] speed2 = speed[2]
												.split("mb\t\t\t</div>");

										speed_in_mb = speed2[0] + "mb";
										String[] song_name = speed2[1]
												.split("<b>");
										song = song_name[1].split("</b>")[0];
										System.out.println("song 1 " + song);
										String[] links = song_name[1]
												.split("</b>")[1].split("href=\"");
										link_for_download = links[1]
												.split(".mp3\"")[0] + ".mp3";

									} else {
										String[] song_name = speed[2]
												.split("<b>");
										song = song_name[1].split("</b>")[0];
										System.out.println("song 1 " + song);
										String[] links = song_name[1]
												.split("</b>")[1].split("href=\"");
										link_for_download = links[1]
												.split(".mp3\"")[0] + ".mp3";

									}
								}

							} else {
								// A block without "<br />" yields no kbps or time, only the size
								// (if the terminator is present), the name and the link.
								if (divarray[i].contains("mb\t\t\t</div>")) {
									String[] speed2 = divarray[i]
											.split("mb\t\t\t</div>");

									speed_in_mb = speed2[0] + "mb";
									String[] song_name = speed2[1].split("<b>");
									song = song_name[1].split("</b>")[0];
									String[] links = song_name[1].split("</b>")[1]
											.split("href=\"");
									link_for_download = links[1].split(".mp3\"")[0]
											+ ".mp3";

								} else {
									String[] song_name = divarray[i].split("<b>");
									song = song_name[1].split("</b>")[0];
									String[] links = song_name[1]
											.split("</b>")[1].split("href=\"");
									link_for_download = links[1].split(".mp3\"")[0]
											+ ".mp3";

								}
							}

							// A row is kept only when its link passes checksites and a name was
							// found; every field except the link is trimmed.
							if (checksites(link_for_download)
									&& !song.equals("")) {
								model.add(new Songs(song.trim(), speed_in_kb
										.trim(), time.trim(), speed_in_mb.trim(),
										link_for_download));

							}

						} catch (Exception e) {
							// A malformed block is skipped; the blocks after it are still read.
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// onPostExecute decides from model's size, not from this returned string.
			return "";
		}

		@Override
		public void onPostExecute(final String result) {
			// When there are no rows, the caller gets back the position it sent, with result code
			// RESULT_OK, and this screen closes.
			if (model.size() != 0) {
				// The adapter is created only here, after parsing ends, which is what allows row
				// taps and menus to work.
				adapter = new CustomAdapter(Searchresult.this, model);
				songListView.setAdapter(adapter);
				songListView.setItemsCanFocus(false);
			} else {

				// The caller's own "position" extra, or 0 if it sent none, is echoed back.
				Intent intnew = new Intent();
				intnew.putExtra("position", getIntent().getIntExtra(
						"position", 0));
				setResult(RESULT_OK, intnew);
				finish();
				Toast.makeText(
						Searchresult.this,
						getResources().getString(R.string.no_result_found),
						Toast.LENGTH_SHORT).show();
				finish();
			}
			try {
				// progressDialog is null if its setup threw in onPreExecute; the resulting
				// exception is swallowed here.
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
					progressDialog = null;
				}
			} catch (Exception e) {

			}
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.left_side_navigation) {
			finish();
		} else if (v.getId() == R.id.right_side_navigation) {
			// MainActivity is started without finishing this screen, so Back from there returns
			// here.
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
	}

}
