/*
 * Robolectric tests drive the app's MainActivity, MovieSongs and Searchresult screens against the
 * local song site, which runs as a separate JVM and is set as the app's HTTP proxy. The site is
 * started once before any test and destroyed after all of them, and the proxy properties must be
 * in place before any screen fetches a page. The helpers build a screen, poll the main looper
 * until its list fills or it finishes, tap or long-press rows, answer the context menu and read
 * the latest toast. The tests then check ad visibility, parsing of the song list and search pages,
 * the play and download intents, and saved downloads.
 */
package com.fenvario.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvario.utility.SongAndLink;
import com.fenvario.utility.Songs;
import com.zaldato.fenvario.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, with the song sites' stand-in (stubs/site) as the app's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Sent as the "movie" extra; the song list's header shows it, and its spage parameter carries
	 * it with spaces encoded as %20.
	 */
	static final String MOVIE = "Kadal Kavithai";
	/**
	 * One process shared by every test; stopSite destroys it after the last test.
	 */
	static Process site;

	@BeforeClass
	public static void startSite() throws Exception {
		// The current JDK's java launcher runs the site in source-file mode with port 0, so the OS
		// picks a free port; stderr is merged into the output that is read next.
		site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/site/SongSite.java", "0")
				.redirectErrorStream(true).start();
		// readLine blocks until the site prints "SongSite on port N", which it does only after the
		// server has started. The text after the last space is the port, e.g. "SongSite on port
		// 51234" gives "51234".
		String line = new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
		// With these properties, HttpURLConnection sends each request to the proxy with its
		// absolute URI, so the hosts in the app's URLs stay as they are.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
	}

	@AfterClass
	public static void stopSite() {
		site.destroy();
	}

	/**
	 * Polls up to 500 times with a 20 ms sleep, about 10 s in all, and idles the main looper each
	 * time so that posted callbacks run. A condition that already holds returns at once; one that
	 * never holds fails the assert.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * setup() takes the screen through create, start and resume, and a child row appears only
	 * after the movie's page has been fetched and parsed.
	 */
	static MovieSongs movieSongs() throws InterruptedException {
		MovieSongs activity = Robolectric.buildActivity(MovieSongs.class, new Intent().putExtra("movie", MOVIE)).setup().get();
		ListView list = activity.findViewById(R.id.list_alphabets);
		await(() -> list.getChildCount() > 0);
		return activity;
	}

	/** Taps a song of the movie and answers the search it starts. */
	static ShadowActivity.IntentForResult search(MovieSongs activity, int row) throws InterruptedException {
		ListView list = activity.findViewById(R.id.list_alphabets);
		list.performItemClick(list.getChildAt(row), row, row);
		// The search screen can start only after later looper work, so it is polled: peek leaves
		// it queued, then get removes it.
		await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	static Searchresult results(String page) throws InterruptedException {
		// Wraps a raw search page in the extras Searchresult reads: position 2 and song name
		// "Nila".
		return results(new Intent().putExtra("songlist", page).putExtra("position", 2).putExtra("songname", "Nila"));
	}

	static Searchresult results(Intent intent) throws InterruptedException {
		Searchresult activity = Robolectric.buildActivity(Searchresult.class, intent).setup().get();
		ListView list = activity.findViewById(R.id.listmovie);
		// Searchresult either lists rows or finishes itself when the page yields no song, so both
		// end the wait.
		await(() -> list.getChildCount() > 0 || activity.isFinishing());
		return activity;
	}

	/**
	 * One result block in the layout Searchresult parses: the marker comment, then bit rate,
	 * length and size split by <br />, then a run of tabs and </div>, then the bold name and the
	 * link. For example, block("Nila Nila", url) gives a row of 128 kbps, 0:12 min and 0.18 mb.
	 */
	static String block(String name, String link) {
		return "<!-- info mp3 here -->128 kbps<br />0:12 min<br />0.18 mb\t\t\t</div><b>" + name + "</b> <a href=\"" + link + "\">Download</a>";
	}

	/** Long-presses or taps a row and picks an item of the context menu that opens. */
	static void choose(Activity activity, int listId, int row, boolean tap, int item) {
		ListView list = activity.findViewById(listId);
		if (tap) {
			list.performItemClick(list.getChildAt(row), row, row);
		} else {
			list.getChildAt(row).performLongClick();
		}
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Play is the menu's first entry and any other item is taken as the second. The assert
		// checks that the label matches before clicking it.
		int index = item == R.string.play ? 0 : 1;
		assertEquals(activity.getString(item), menu.getListView().getAdapter().getItem(index).toString());
		shadowOf(menu).clickOnItem(index);
	}

	static String row(ListView list, int position) {
		Songs song = (Songs) list.getItemAtPosition(position);
		// An empty field shows as two adjacent bars, as in "320 kbps||0.30 mb".
		return String.join("|", song.name, song.speed_kbps, song.time, song.speed_mbps, song.link);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast().toString();
	}

	@Test
	public void homeScreenShowsTheAdBarUntilPurchased() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.rlbottom).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.left_side_navigation).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.right_side_navigation).getVisibility());

		// commit writes synchronously, so each screen built after this line reads purchased=true
		// and hides rlbottom.
		context.getSharedPreferences("com.techb.fenvario", Context.MODE_PRIVATE).edit().putBoolean("purchased", true).commit();
		Activity[] screens = {Robolectric.buildActivity(MainActivity.class, launch).setup().get(),
				Robolectric.buildActivity(MovieSongs.class, new Intent().putExtra("movie", MOVIE)).setup().get(),
				Robolectric.buildActivity(Searchresult.class, new Intent().putExtra("songlist", "")).setup().get()};
		for (Activity screen : screens) {
			assertEquals(View.GONE, screen.findViewById(R.id.rlbottom).getVisibility());
		}
	}

	@Test
	public void movieSongsListsTheSongsOfTheMovie() throws Exception {
		MovieSongs activity = movieSongs();
		assertEquals(MOVIE, ((TextView) activity.findViewById(R.id.header_text)).getText().toString());
		ListView list = activity.findViewById(R.id.list_alphabets);
		assertEquals(3, list.getCount());
		SongAndLink song = (SongAndLink) list.getItemAtPosition(1);
		// The list URL carries the movie with spaces encoded as %20.
		assertTrue(activity.songListUrl.endsWith("/index.php?page=A-Z%20Movie%20Songs&spage=Kadal%20Kavithai"));
		assertEquals("Nila Nila", song.getSongName());
		// The song link is the list URL plus "/", the song name with %20 for each space, and
		// "?l=12".
		assertEquals(activity.songListUrl + "/Nila%20Nila.mp3?l=12", song.getSongLink());
		assertEquals("Kanavu Pookal", ((TextView) list.getChildAt(2).findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void movieSongsWithoutNetworkAsksToCheckTheConnection() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, MovieSongs shows the check_internet toast.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MovieSongs activity = Robolectric.buildActivity(MovieSongs.class, new Intent().putExtra("movie", MOVIE)).setup().get();
		assertEquals(activity.getString(R.string.check_internet), toast());
	}

	@Test
	public void aTappedSongIsSearchedAndItsResultsListed() throws Exception {
		ShadowActivity.IntentForResult started = search(movieSongs(), 1);
		// The request code is 100, and the position extra holds the tapped row, 1, which comes
		// back in the result.
		assertEquals(100, started.requestCode);
		assertEquals(Searchresult.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.intent.getIntExtra("position", 0));
		assertEquals("Nila Nila", started.intent.getStringExtra("songname"));

		Searchresult activity = results(started.intent);
		assertEquals("Nila Nila", ((TextView) activity.findViewById(R.id.header_text)).getText().toString());
		ListView list = activity.findViewById(R.id.listmovie);
		assertEquals(1, list.getCount());
		assertEquals("Nila Nila|192 kbps|0:09 min|0.21 mb|http://search.example/mp3/Nila_Nila.mp3", row(list, 0));
	}

	@Test
	public void resultsDropBlocksWithoutNameOrOnFourShared() throws Exception {
		// Four blocks: the first is kept, the empty name and the 4shared link are dropped, and the
		// last has no length line and the link text "x". It is kept with an empty time, so two
		// rows remain.
		String page = "<html>" + block("Nila Nila", "http://search.example/mp3/Nila_Nila.mp3")
				+ block("", "http://search.example/mp3/Nila_Nila.mp3")
				+ block("Nila Copy", "http://www.4shared.com/mp3/Nila.mp3")
				+ "<!-- info mp3 here -->320 kbps<br />0.30 mb\t\t\t</div><b>Nila Vanthathu</b> <a href=\"http://search.example/mp3/Nila_Vanthathu.mp3\">x</a>";
		ListView list = results(page).findViewById(R.id.listmovie);
		assertEquals(2, list.getCount());
		assertEquals("Nila Nila", ((Songs) list.getItemAtPosition(0)).name);
		assertEquals("Nila Vanthathu|320 kbps||0.30 mb|http://search.example/mp3/Nila_Vanthathu.mp3", row(list, 1));
	}

	@Test
	public void noResultsCloseTheSearchAndMovieSongsSaysNoSongFound() throws Exception {
		MovieSongs movie = movieSongs();
		ShadowActivity.IntentForResult started = search(movie, 1);
		// A page with no block makes Searchresult toast no_result_found, set result code -1
		// (RESULT_OK) with position 1, and finish.
		Searchresult activity = results(started.intent.putExtra("songlist", "<html><body>Results for Nila Nila</body></html>"));
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.no_result_found), toast());
		assertEquals(-1, shadowOf(activity).getResultCode());
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("position", 0));

		// Passing that result back makes MovieSongs toast no_song_found followed by the name of
		// the song at position 1.
		shadowOf(movie).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		assertEquals(movie.getString(R.string.no_song_found) + " Nila Nila", toast());
	}

	@Test
	public void playOpensTheTappedSongInAnAudioViewer() throws Exception {
		Searchresult activity = results(search(movieSongs(), 1).intent);
		choose(activity, R.id.listmovie, 0, true, R.string.play);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("http://search.example/mp3/Nila_Nila.mp3", play.getDataString());
		assertTrue(play.getType().startsWith("audio/"));
		// A title equal to the menu's but another String instance is still Play.
		RoboMenuItem item = new RoboMenuItem(R.id.listmovie);
		item.setTitle(new String(activity.getString(R.string.play)));
		assertTrue(activity.onContextItemSelected(item));
		assertEquals(play.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());

		// A link with no scheme, "no link.mp3", cannot be played, and the toast says
		// error_playing.
		Searchresult bad = results("<html>" + block("Nila Nila", "no link.mp3"));
		choose(bad, R.id.listmovie, 0, true, R.string.play);
		assertEquals(bad.getString(R.string.error_playing), toast());
	}

	@Test
	public void movieSongsMenuPlaysAndDownloadsTheLongPressedSong() throws Exception {
		MovieSongs activity = movieSongs();
		choose(activity, R.id.list_alphabets, 1, false, R.string.play);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		String link = activity.songListUrl + "/Nila%20Nila.mp3?l=12";
		// The intent's data is the encoded form of the link, so decoding it gives the link back.
		assertEquals(link, Uri.decode(play.getDataString()));
		assertTrue(play.getType().startsWith("audio/"));

		choose(activity, R.id.list_alphabets, 1, false, R.string.download);
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.browser.BrowserActivity", browse.getComponent().getClassName());
		assertEquals(link, browse.getDataString());

		// checkActivities(true) makes startActivity fail for an intent that no activity resolves,
		// so Download, which targets the browser, toasts no_browser.
		shadowOf(activity.getApplication()).checkActivities(true);
		choose(activity, R.id.list_alphabets, 1, false, R.string.download);
		assertEquals(activity.getString(R.string.no_browser), toast());
	}

	@Test
	public void downloadSavesTheSongsBytesOrSaysItFailed() throws Exception {
		Searchresult activity = results("<html>" + block("Nila Nila", "http://search.example/mp3/Nila_Nila.mp3")
				+ block("Lost Song", "http://search.example/mp3/Lost_Song.mp3"));
		File saved = new File(Environment.getExternalStorageDirectory(), "Tamil Songs/Nila_Nila.mp3");
		List<Runnable> tasks = new ArrayList<>();
		// AsyncTasks are queued in the list instead of run, so the test runs each one explicitly
		// and in order.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		// Each download fetches its own row, though the next is chosen (by a long press) before the first runs.
		choose(activity, R.id.listmovie, 0, true, R.string.download);
		choose(activity, R.id.listmovie, 1, false, R.string.download);
		// Running the task and then idling the looper lets its completion post the toast that
		// names the saved path under Tamil Songs.
		tasks.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Song saved at " + saved, toast());
		// A new fetch of the same link through the proxy must match the saved file byte for byte.
		try (InputStream served = new URL("http://search.example/mp3/Nila_Nila.mp3").openStream()) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(saved.toPath()));
		}

		// The second row's file is not saved, and the toast reports the failure.
		tasks.get(1).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Problem in saving file", toast());
	}

	@Test
	public void backClosesAScreenAndHomeStartsTheHomeScreen() throws Exception {
		// For each screen, the right button starts MainActivity and the left one finishes the
		// screen.
		for (Activity screen : new Activity[] {movieSongs(), results(search(movieSongs(), 1).intent)}) {
			screen.findViewById(R.id.right_side_navigation).performClick();
			assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			screen.findViewById(R.id.left_side_navigation).performClick();
			assertTrue(screen.isFinishing());
		}
	}
}
