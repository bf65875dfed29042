/*
 * Lists the songs of one movie, named by the "movie" intent extra, and lets the user play,
 * download or search for them. onCreate builds the listing page URL with get_request. When a
 * network is connected, it starts LoadSongs, which scrapes that page with Jsoup into moviesongs
 * and then attaches a CustomAdapter. Tapping a row stores it in position and song_search and runs
 * SearchSong, which fetches a search page and hands its text to Searchresult with request code
 * 100. A long press opens a context menu whose Play and Download items call playSong and
 * downloadSong, and these act on whichever row was last touched.
 */
package com.fenvario.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldato.fenvario.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenvario.utility.SongAndLink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MovieSongs extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * Name of the last tapped song. It outlives the tap so that SearchSong can pass it to
	 * Searchresult and onActivityResult can name it in the not-found toast.
	 */
	String song_search;
	
	String f = "dVkyOXRMM052Ym1kek1pOUJMVm9nVFc5MmFXUzNTM2dTM1MzMjl1WjNNdgo9NjlhSFIwY0Rvdkwz";
	ListView songListView;
	String songToSearch;
	/**
	 * Stays null until LoadSongs finds at least one song. Before that the list has no rows, so
	 * onItemClick cannot run.
	 */
	CustomAdapter adapter;
	String movieName;
	/**
	 * Index into moviesongs of the row last tapped or long-pressed. playSong and downloadSong read
	 * this field, not their argument.
	 */
	int position;
	String songLink = "";
	/**
	 * Holds the listing page URL from get_request. LoadSongs passes it through get_request again
	 * before connecting, and uses it as the prefix of every song link.
	 */
	String songListUrl = "";
	ConnectivityManager conMgr;
	View v;
	ProgressDialog progressDialog;
	
	/**
	 * Rebuilt on each LoadSongs run. The adapter is built over this same list, so list rows and
	 * indexes here match one to one.
	 */
	List<SongAndLink> moviesongs;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_list);
		 AdView adView = this.findViewById(R.id.adView);
	        AdRequest adRequest = new AdRequest.Builder()
	        .build();
	        adView.loadAd(adRequest);
		
		songListView = findViewById(R.id.list_alphabets);
		ImageView back=findViewById(R.id.left_side_navigation);
		 ImageView home=findViewById(R.id.right_side_navigation);
		 TextView header_txt=findViewById(R.id.header_text);
		 
		 back.setOnClickListener(this);
		 home.setOnClickListener(this);

		songListView.setOnItemClickListener(this);
		// Registering the list makes a long press open the menu built in onCreateContextMenu.
		registerForContextMenu(songListView);
		
		conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		
		Intent movie = getIntent();
		// movieName may carry %20 for spaces. LoadSongs turns %20 into spaces for its dialog, and
		// get_request turns spaces into %20 for the URL.
		movieName  = movie.getStringExtra("movie");

		header_txt.setText(movieName);
		// The argument is decoded first, but the returned URL is built from movieName alone, so
		// passing "" still yields the listing URL.
		songListUrl = get_request("");

		SharedPreferences sharedPreference = getSharedPreferences("com.techb.fenvario", MODE_PRIVATE);
		boolean purchased = sharedPreference.getBoolean("purchased", false);
		if (purchased) {
			findViewById(R.id.rlbottom).setVisibility(View.GONE);
		}	
		// All three checks must pass. With no active network, getActiveNetworkInfo returns null,
		// only the toast is shown and the list stays empty.
		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected()) 
		{
			new LoadSongs().execute();
		} 
		else 
		{
			Toast.makeText(this,getResources().getString(R.string.check_internet),Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The tapped row is kept in fields because SearchSong and playSong read position and
		// song_search after this method returns.
		v = view;
		adapter.setSelectedPosition(position);
		songToSearch = moviesongs.get(position).getSongName();
		song_search = songToSearch;
		this.position = position;
		
		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected()) 
		{
			// An empty song name skips the search and plays the row's own link directly.
			if(!songToSearch.equals(""))
			{
				new SearchSong().execute();
			}
			else
			{
				playSong(position);
			}
		} 
		else 
		{
			Toast.makeText(this,getResources().getString(R.string.check_internet),Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	    * Get a response from a URl source as a String.
	    *
	    * @param responseSource InputStream
	    * @return the response from source as String
	    */
	   private String readStream(final InputStream responseSource) {
	      BufferedReader reader = null;
	      final StringBuffer response = new StringBuffer();

	      try {
	         reader = new BufferedReader(new InputStreamReader(responseSource));
	         while (true) {
	            // Lines are appended without separators, so the result is the body with its line
	            // breaks removed.
	            String line = reader.readLine();
	            if (line == null) {
	               break;
	            }
	            System.out.println(line);
	            response.append(line);
	         }
	      } catch (final IOException e) {
	         e.printStackTrace();
	         // A response cut off partway is no response: the caller gets an empty one.
	         response.setLength(0);
	      } finally {
	         if (reader != null) {
	            try {
	               reader.close();
	            } catch (final IOException e) {
	               e.printStackTrace();
	            }
	         }
	      }

	      Log.d("", "" + response);
	      return response.toString();
	   }
	   

	/**
	 * Renders each SongAndLink as one row showing its song name. The row at selectedPos gets white
	 * text on the pressed colour; every other row gets the normal colours.
	 */
	class CustomAdapter extends ArrayAdapter<SongAndLink>
	{
		private  Context context;
		private TextView textname = null;
		/**
		 * -1 is the starting value, which matches no row, so nothing is highlighted until
		 * setSelectedPosition is called.
		 */
		private int selectedPos = -1;
		List<SongAndLink> songlist = new ArrayList<SongAndLink>();
		RelativeLayout layout1;
		public CustomAdapter(Context context, List<SongAndLink> alphabets)
		{
			super(MovieSongs.this, R.layout.main_list_row, alphabets);
			songlist = alphabets;
			this.context = context;
		}
		public void setSelectedPosition(int pos)
		{
			selectedPos = pos;
			
			// Redraws the visible rows, so the old highlight is cleared and the new one is drawn.
			notifyDataSetChanged();
		}

		public int getSelectedPosition()
		{
			return selectedPos;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			View row = convertView;

			// Recycled rows are reused. Because one of the two colour branches below sets the
			// colours on every call, a recycled row that was highlighted loses its highlight.
			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.main_list_row, parent, false);
			}

			
			layout1 = row.findViewById(R.id.rellayout);
			textname = row.findViewById(R.id.name);
			textname.setText(songlist.get(position).getSongName());
			if (selectedPos == position)
			{

				textname.setTextColor(Color.WHITE);
				layout1.setBackgroundResource(R.color.left_text_box_press_color);

			}
			else 
			{

				textname.setTextColor(context.getResources().getColor(R.color.text_color));
				layout1.setBackgroundResource(R.color.left_text_box_color);
			}

			return row;
		}

	}
	// LOADS THE SONG LIST OF THE MOVIE FROM THE SERVER
	private class LoadSongs extends AsyncTask<Void, Void, String>
	{
		@Override
		protected void onPreExecute()
		{

			try
			{
				// Turns %20 back into spaces for the dialog text. doInBackground reverses this
				// before the URL and links are built.
				movieName = movieName.replaceAll("%20", " ");
				progressDialog = new ProgressDialog(MovieSongs.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getResources().getString(R.string.progress_dialog_loading) + " " + movieName + "\n"
						+"songs...");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(Void... params)
		{

			// Restores %20 for spaces in the field, because get_request reads this field to build
			// the URL.
			movieName = movieName.replaceAll(" ", "%20");
			moviesongs = new ArrayList<SongAndLink>();

			try
			{
				// get_request builds its return value from movieName alone, so this rebuilds the
				// same listing URL.
				songListUrl = get_request(songListUrl);
				// The dialog is not cancelable, so a stalled server ends the fetch after 30 seconds.
				Document doc = Jsoup.connect(songListUrl).timeout(30000).get();
				// Keeps only anchors that have an href, sit inside span elements, and are under a
				// div with id general inside table cells. Each select narrows the previous result.
				Elements links = doc.select("tr").select("td").select("div[id=general]").select("span").select("a[href]");
					for (Element link : links)
					{
						if (link.attr("href").startsWith("")) 
						{
							// Rows whose text is empty or starts with "Select" or "Play" are
							// skipped. Each kept song gets the link songListUrl/<name with
							// %20>.mp3?l=12, for example "My Song" becomes .../My%20Song.mp3?l=12.
							String songname = link.text().replaceAll(" ", "%20");
							if (songname.equals("") || songname.startsWith("Select")||songname.startsWith("Play")) 
							{
							} 
							else
							{
								moviesongs.add(new SongAndLink(link.text(),
										songListUrl + "/" + songname + ".mp3?l=12"));			
							}
						}
					}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			// The return value is unused; the results travel through the moviesongs field.
			return "";
		}

		public void onPostExecute(String result)
		{
			// If no songs were found, for example after an IOException, no adapter is set and the
			// list stays empty. The dialog is still closed below.
			if(!moviesongs.isEmpty())
				{
					adapter = new CustomAdapter(MovieSongs.this,moviesongs);
					songListView.setAdapter(adapter);
					songListView.setItemsCanFocus(false);
				}
				try 
				{
					// progressDialog is a field shared with onPreExecute, so it is cleared after
					// cancelling.
					if (progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.cancel();
						progressDialog = null;
					}
				} catch (Exception e) {}
			}
		}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);			
		// Request code 100 is the Searchresult launch in SearchSong. A RESULT_OK answer is shown
		// to the user as "no song found" for song_search.
		if (requestCode == 100) 
		{
			if(resultCode==RESULT_OK)
			{
				Toast.makeText(MovieSongs.this,getResources().getString(R.string.no_song_found)+ " "+song_search,Toast.LENGTH_LONG).show();
			} 
		}
	}
  // SEARCHES FOR THE SELECTED SONG OVER AN HTTP URL CONNECTION
	private class SearchSong extends AsyncTask<Void, Void, String>
	{
		/**
		 * res stays empty when any exception is caught, and onPostExecute treats that as no
		 * result.
		 */
		String res = "";
		/**
		 * This dialog shadows the outer progressDialog field, so the LoadSongs dialog is not
		 * touched here.
		 */
		ProgressDialog progressDialog;
		protected void onPreExecute() {
			try {
				progressDialog = new ProgressDialog(MovieSongs.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getResources().getString(R.string.progress_dialog_loading) + "...");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			catch(Exception e)
			{}
		};
		
		@Override
		protected String doInBackground(Void... params) {
			try 
			{
				// Spaces become '_' before URLEncoder runs. For "a b" the path part becomes a_b.html.
				String url = getResources().getString(R.string.search1)+URLEncoder.encode(songToSearch.replace(" ", "_"),"UTF-8")+".html";
				java.net.URL url1 = new URL(url);

			      HttpURLConnection con = (HttpURLConnection) url1.openConnection();
			      con.setRequestProperty("User-Agent","Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			      // As in LoadSongs, a stalled server can't keep the dialog up for ever.
			      con.setReadTimeout(30000);
			    res = readStream(con.getInputStream());
			      
			      Log.d("", "" + res);
			} 
			catch (Resources.NotFoundException e) {
			      e.printStackTrace();
			    } catch (UnsupportedEncodingException e) {
			      e.printStackTrace();
			    } catch (IOException e) {
			      e.printStackTrace();
			    }

			     Log.d("", "");
			return "";
		}
		public void onPostExecute(String result) {
		
			// An empty response opens nothing, and only the dialog is closed.
			if ((res == null) || (res.equals("")) ) {
			} else {
				Intent intnew = new Intent(MovieSongs.this,Searchresult.class);
				try 
				{
					intnew.putExtra("songlist",res);
					intnew.putExtra("position",position);
					intnew.putExtra("songname",song_search);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				// onActivityResult checks for this request code, 100, to show the not-found toast.
				startActivityForResult(intnew, 100);
			}
			try {
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

	}
	
	}
	@Override
	public void onClick(View v) {
		// Both header icons share this listener and are told apart by view id.
		if (v.getId()== R.id.left_side_navigation) 
		{
			// BACK FUNCTION
			finish();
		}
		else if (v.getId()==R.id.right_side_navigation) 
		{
			// HOME FUNCTION
			startActivity(new Intent( this,MainActivity.class));
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu acts on the long-pressed row.
		position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		menu.setHeaderTitle(getResources().getString(R.string.select_option));
		// Both items take the list's view id as their item id, so onContextItemSelected tells them
		// apart by title.
		menu.add(0, v.getId(), 0, getResources().getString(R.string.play));
		menu.add(0, v.getId(), 0,  getResources().getString(R.string.download));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Titles are compared with the same string resources used when the items were added. The
		// item id is passed on, but both handlers use position instead.
		if(item.getTitle().equals(getResources().getString(R.string.play)))
				{playSong(item.getItemId());}
		else if(item.getTitle().equals(getResources().getString(R.string.download)))
				{downloadSong(item.getItemId());}
		else{return false;}
		return true;
		}
	/**
	 * Plays the song at position: the last tapped or long-pressed row. The id argument is ignored.
	 */
	public void playSong(int id)
	{
		try {
			String downloadlink = moviesongs.get(position).getSongLink();
			URL url = new URL(downloadlink);

			// The multi-argument URI constructor quotes illegal characters in each component, so a
			// space in the path becomes %20.
			URI targetUri = new URI(url.getProtocol(), url.getUserInfo(),
					url.getHost(), url.getPort(), url.getPath(), url.getQuery(),
					url.getRef());

			// now we have the encoded and escaped as needed
			String encodedURLStr = targetUri.toString();

			Uri androidUri = Uri.parse(encodedURLStr);

			String extension = MimeTypeMap
					.getFileExtensionFromUrl(androidUri.toString());
			String mime = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension);
			// When no MIME type is known for the extension, audio/mpeg is used, which fits the
			// .mp3 links built by LoadSongs.
			if (mime == null) {
				mime = "audio/mpeg";
			}
			// Create a new Intent for an implicit request to play audio file.
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.setDataAndType(androidUri, mime);
			// Request code 0 gets no handling in onActivityResult.
			startActivityForResult(myIntent, 0);
		} catch (Exception e) {
			Toast.makeText(this,
					getResources().getString(R.string.error_playing),
					Toast.LENGTH_LONG).show();
		}
		
	}
	/**
	 * Opens the song link in one named browser activity. If that activity is not installed,
	 * a toast says so.
	 */
	public void downloadSong(int id) {

		// The intent names one browser package and activity explicitly, so no chooser appears and
		// no other browser is used.
		String packageName = "com.android.browser";
		String className = "com.android.browser.BrowserActivity";
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(moviesongs.get(position).getSongLink()));
		browserIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		browserIntent.setClassName(packageName, className);
		try {
			startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getResources().getString(R.string.no_browser), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * The result depends only on movieName. Spaces in movieName are replaced by %20, both in the
	 * field and in the returned query value, where other reserved characters such as & are
	 * escaped too. Decoding errors are caught and printed.
	 */
	public String get_request(String str) {
		// The decoding steps only fill local values. If they throw, the exception is printed and
		// the method still goes on to build the URL.
		try {
			  String res = "";
			  String str1 = "";
			  str1 = new String(Base64.decode(str, Base64.DEFAULT), "UTF-8");
			  str1 = str1.replace("S3S3", "U");
			  
			  int i = str1.indexOf("=69") + 3;
			  String str2 = str1.substring(0, i);
			  String str3 = str1.substring(i, str1.length());
			  str3 = str3.substring(0, str3.length() - 3);
			  str2 = str2.substring(0, str2.length() - 3);
			  str3 = str3.concat(str2);
			  res = str3;
			  res = new String(Base64.decode(str3, Base64.DEFAULT), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			  e.printStackTrace();
			} catch (Exception e) {
			  e.printStackTrace();
			}
			  // This writes back to the movieName field, so later readers see the %20 form.
			  movieName = movieName.replaceAll(" ", "%20");
			  // Uri.encode is told to leave % unescaped, so existing %20 sequences survive while
			  // other reserved characters are escaped. For example "A&B" becomes A%26B.
			  str =  "http://www.friendstamilmp3.com/index.php?page=A-Z%20Movie%20Songs&spage="+Uri.encode(movieName, "%");
			  
			  return str;
	}
	
}
