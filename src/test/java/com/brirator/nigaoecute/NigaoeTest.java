/*
 * Drives the portrait library through GameActivity under Robolectric with native graphics. Tests
 * write a face record and feed solid-colour RGBA screenshots to Nigaoe's jobs. They then check the
 * PNG files under the app data directory, the preferences, dialogs, toasts and started intents.
 * Network tests point the nigaoe_server preference at a local PortraitServer before the activity
 * is built, and poll with await because those results arrive later. Work posted to the paused main
 * looper only runs when idle() is called, so most steps idle before asserting.
 */
package com.brirator.nigaoecute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("deprecation")
public class NigaoeTest
{
	private static final int MARK = 16;			// a short of the game's own face data
	private static final int EDIT = 31;			// the first part's edit count

	/**
	 * Set only by startWithServer; tearDown stops it.
	 */
	private PortraitServer server;
	private ActivityController<GameActivity> controller;
	private GameActivity game;

	@After
	public void tearDown()
	{
		// Null for tests that use start alone.
		if(server != null) server.stop();
	}

	private SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private GameActivity start()
	{
		// setup() runs the activity through create and resume, so nigaoe exists. Calling start
		// again builds a new activity over the same preferences and files.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		return game = controller.get();
	}

	private void startWithServer(boolean running) throws Exception
	{
		server = new PortraitServer();
		// commit, not apply, so the URL is stored before the activity is built; stopping right
		// after leaves a port nothing answers on.
		prefs().edit().putString("nigaoe_server", server.url()).commit();
		if(!running) server.stop();
		start();
	}

	// The game's face: a mark in its own data and `edits` edited parts.
	private void face(int mark, int edits)
	{
		// The index times 2 gives a byte offset, so short 16 is bytes 32 and 33 of the
		// little-endian record.
		game.face.putShort(MARK * 2, (short)mark);
		// Part k's count is every 16 shorts from short 31: k = 0 is at byte 62, k = 1 at byte 94,
		// k = 30 at short 511, the record's last. The first edits parts get counts 1, 2, ... and
		// the rest get 0.
		for(int k = 0; k < 31; k++) game.face.putShort((EDIT + 16 * k) * 2, (short)(k < edits ? k + 1 : 0));
	}

	private int edits()
	{
		int count = 0;
		// Counts non-zero parts, so after face(x, 4) this returns 4.
		for(int k = 0; k < 31; k++) if(game.face.getShort((EDIT + 16 * k) * 2) != 0) count++;
		return count;
	}

	// The renderer's screenshot: RGBA bytes, one colour.
	private static ByteBuffer shot(int width, int height, int r, int g, int b)
	{
		// Four bytes per pixel: 64 x 64 gives 16384 bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
		// Alpha is 255, so a pure red shot reads back as 0xffff0000.
		for(int i = 0; i < width * height; i++) buffer.put((byte)r).put((byte)g).put((byte)b).put((byte)255);
		return buffer;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier done) throws InterruptedException
	{
		// Up to 1000 rounds 10 ms apart, so a condition not met within about 10 seconds fails the
		// test. Idling each round lets results posted to the main looper land.
		for(int i = 0; !done.getAsBoolean(); i++)
		{
			assertTrue(i < 1000);
			Thread.sleep(10);
			idle();
		}
	}

	private static AlertDialog dialog(String message)
	{
		// Idles first so a dialog shown by a posted task exists before the latest one is taken.
		idle();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private static void press(AlertDialog dialog, int button)
	{
		// button is BUTTON_POSITIVE or BUTTON_NEGATIVE; idling runs what the click posts before
		// the next assertion.
		dialog.getButton(button).performClick();
		idle();
	}

	private File png(int sid)
	{
		// The sid is zero-padded to 8 digits, e.g. sid 2 gives nigaoe/00000002.png.
		return new File(game.getApplicationInfo().dataDir, String.format("nigaoe/%08d.png", sid));
	}

	// Saves two portraits, 111 with 4 edited parts and 222 (selected) with 5.
	private void saveTwo()
	{
		start();
		face(111, 4);
		game.nigaoe.saveLocal(shot(64, 64, 255, 0, 0), 64, 64);
		// loadNew makes the next saveLocal take a new sid instead of overwriting sid 1.
		game.nigaoe.loadNew();
		face(222, 5);
		game.nigaoe.saveLocal(shot(64, 64, 0, 255, 0), 64, 64);
	}

	private LinearLayout showLocalView()
	{
		game.nigaoe.showLocalView(0, 100, 1.0f);
		idle();
		// The thumbnails are children of this strip, each with its portrait's sid as view id.
		return (LinearLayout)game.nigaoe.scroll.getChildAt(0);
	}

	private void tap(LinearLayout strip, int sid)
	{
		strip.findViewById(sid).performClick();
		idle();
	}

	private static byte[] get(String url) throws Exception
	{
		// Reads the whole body over HTTPS; the JVM must trust the server's certificate.
		try(InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
	}

	// A portrait of app 7 kept by the stand-in server, as its page links it.
	private String link() throws Exception
	{
		// The server reads only n from this query.
		String page = new String(get(server.url() + "/portrait/view.php?u=x&n=7&l=0&m=0"), StandardCharsets.UTF_8);
		// Takes the first link with app 7's scheme; the server lists its keys in sorted order.
		Matcher m = Pattern.compile("href=\"(brirator-07://[^\"]+)\"").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	// Saves a portrait and uploads it through saveWeb's dialog.
	private void upload(int mark) throws Exception
	{
		// Three edited parts are enough to reach the upload question; saveWebAsksBeforeUploading
		// shows that two are not.
		face(mark, 3);
		// Saving locally first gives the portrait sid 1, which the server's key ends with.
		game.nigaoe.saveLocal(shot(64, 64, 10, 20, 30), 64, 64);
		game.nigaoe.saveWeb(shot(64, 64, 10, 20, 30), 64, 64);
		press(dialog("Do you want to upload?"), AlertDialog.BUTTON_POSITIVE);
	}

	// A portrait (mark 111) kept by the stand-in, and a new face in the game.
	private void uploadedThenNewFace() throws Exception
	{
		startWithServer(true);
		upload(111);
		// State 2 goes with the "Uploaded." toast in these tests, and 3 with the network error.
		await(() -> game.nigaoe.upload_state() == 2);
		// A fresh face, so a later load shows up as the mark turning back to 111.
		game.nigaoe.loadNew();
	}

	@Test
	public void startKeepsUserIdAndPortraitIds()
	{
		start();
		String uid = prefs().getString("nigaoe_uid", "");
		// The user id is made at the first start, 8 characters long, and kept in preferences.
		assertEquals(8, uid.length());
		assertTrue(png(1).getParentFile().isDirectory());

		game.nigaoe.saveLocal(shot(64, 64, 0, 0, 255), 64, 64);
		// Pausing makes GameActivity call saveNigaoe, which stores the next sid (2) and the
		// selected sid (1).
		controller.pause();
		assertEquals(2, prefs().getInt("nigaoe_sid", 0));
		assertEquals(1, prefs().getInt("nigaoe_sid_select", 0));

		// The new activity reads these back: the uid is unchanged and sid 1 is still selected, so
		// the save overwrites png 1 and never makes png 2.
		start();
		assertEquals(uid, prefs().getString("nigaoe_uid", ""));
		game.nigaoe.saveLocal(shot(64, 64, 0, 0, 255), 64, 64);
		assertFalse(png(2).exists());
	}

	@Test
	public void saveLocalNumbersNewPortraitsAndOverwritesTheSelected()
	{
		start();
		game.nigaoe.saveLocal(shot(64, 64, 255, 0, 0), 64, 64);
		Bitmap first = BitmapFactory.decodeFile(png(1).getPath());
		// A 64x64 shot is stored as a 120x120 PNG whose centre keeps the shot's colour.
		assertEquals(120, first.getWidth());
		assertEquals(120, first.getHeight());
		assertEquals(0xffff0000, first.getPixel(60, 60));

		game.nigaoe.loadNew();
		game.nigaoe.saveLocal(shot(64, 64, 0, 255, 0), 64, 64);
		// The green save took sid 2 and this blue one overwrites it, so blue is read back and the
		// directory holds two files.
		game.nigaoe.saveLocal(shot(64, 64, 0, 0, 255), 64, 64);
		assertEquals(0xff0000ff, BitmapFactory.decodeFile(png(2).getPath()).getPixel(60, 60));
		assertEquals(2, png(1).getParentFile().list().length);
	}

	@Test
	public void localViewListsPortraitsAndHandsTheirRecords()
	{
		saveTwo();
		// The face is cleared so the assertions show that opening the view loads the selected
		// portrait, 222, by itself.
		face(0, 0);

		LinearLayout strip = showLocalView();
		assertEquals(2, strip.getChildCount());
		assertEquals(1, strip.getChildAt(0).getId());
		assertEquals(2, strip.getChildAt(1).getId());
		assertEquals(222, game.face.getShort(MARK * 2));
		assertEquals(5, edits());

		// Tapping sid 1 hands that record to the game: mark 111 with 4 edits.
		tap(strip, 1);
		assertEquals(111, game.face.getShort(MARK * 2));
		assertEquals(4, edits());

		game.nigaoe.hideLocalView();
		idle();
		// Hiding drops the scroll reference and detaches the scroll view that held the strip.
		assertNull(game.nigaoe.scroll);
		assertNull(strip.getParent().getParent());
	}

	@Test
	public void savePhotoPutsThePngInTheGallery()
	{
		start();
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Robolectric's resolver gives the first inserted image the URI ending in /1; registering
		// a stream there captures the PNG written.
		shadowOf(game.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), written);
		game.nigaoe.savePhoto(shot(64, 48, 0, 0, 255), 64, 48);

		assertEquals("Succeeded.", ShadowToast.getTextOfLatestToast());
		assertEquals("image/png", shadowOf(game.getApplicationContext().getContentResolver()).getInsertStatements().get(0)
				.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
		Bitmap photo = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
		// The gallery copy keeps the shot's 64x48 size, unlike the 120x120 local file.
		assertEquals(64, photo.getWidth());
		assertEquals(48, photo.getHeight());
	}

	@Test
	public void recordsWithABadChecksumOrAnotherAppNeverReachTheGame() throws Exception
	{
		start();
		face(111, 4);
		game.nigaoe.saveLocal(shot(64, 64, 255, 0, 0), 64, 64);
		// A Nigaoe for app 8 saves into the same directory as sid 2, so the list holds a record
		// from another app.
		new Nigaoe(game, new FrameLayout(game), 8, (data, dataCode) -> {}).saveLocal(shot(64, 64, 0, 255, 0), 64, 64);
		assertTrue(png(2).exists());

		// One bit of the record flipped in pixel 1000's blue channel.
		Bitmap bmp = BitmapFactory.decodeFile(png(1).getPath()).copy(Bitmap.Config.ARGB_8888, true);
		// Pixel 1000 of a 120-wide image is x = 1000 % 120 = 40, y = 1000 / 120 = 8; XOR 1 flips
		// the lowest bit of blue.
		bmp.setPixel(1000 % 120, 1000 / 120, bmp.getPixel(1000 % 120, 1000 / 120) ^ 1);
		// PNG is lossless, so the file differs from the saved one only in that bit.
		try(FileOutputStream out = new FileOutputStream(png(1))) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }

		game.nigaoe.loadNew();
		LinearLayout strip = showLocalView();
		face(333, 1);
		tap(strip, 1);
		// The damaged record gives the error toast, and the face keeps mark 333.
		assertEquals("Error in data.", ShadowToast.getTextOfLatestToast());
		assertEquals(333, game.face.getShort(MARK * 2));

		int toasts = ShadowToast.shownToastCount();
		tap(strip, 2);
		// App 8's record is passed over with no toast at all and no change to the face.
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(333, game.face.getShort(MARK * 2));
	}

	@Test
	public void saveWebAsksBeforeUploading()
	{
		start();
		face(111, 2);
		game.nigaoe.saveWeb(shot(64, 64, 255, 0, 0), 64, 64);
		AlertDialog more = dialog("Please edit more.");
		// With two edited parts the upload is refused, and its dialog shows no OK button.
		assertEquals(View.GONE, more.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		press(more, AlertDialog.BUTTON_NEGATIVE);

		face(111, 3);
		game.nigaoe.saveWeb(shot(64, 64, 255, 0, 0), 64, 64);
		press(dialog("Do you want to upload?"), AlertDialog.BUTTON_NEGATIVE);
		// Cancelling the question leaves upload_state at 0.
		assertEquals(0, game.nigaoe.upload_state());
	}

	@Test
	public void delLocalAsksThenDeletesAndSelectsTheNeighbour()
	{
		saveTwo();
		LinearLayout strip = showLocalView();

		game.nigaoe.delLocal();
		press(dialog("Are you sure to delete?"), AlertDialog.BUTTON_NEGATIVE);
		// Cancel keeps the file.
		assertTrue(png(2).exists());

		game.nigaoe.delLocal();
		press(dialog("Are you sure to delete?"), AlertDialog.BUTTON_POSITIVE);
		assertFalse(png(2).exists());
		// Deleting the selected portrait 2 makes portrait 1 selected and loads mark 111. The strip
		// loses a view only after posted work runs, hence a second of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, strip.getChildCount());
		assertEquals(111, game.face.getShort(MARK * 2));
	}

	@Test
	public void saveWebUploadsAndClearsTheEditCounts() throws Exception
	{
		startWithServer(true);
		upload(111);
		await(() -> game.nigaoe.upload_state() == 2);
		assertEquals("Uploaded.", ShadowToast.getTextOfLatestToast());
		// After the upload the mark stays but every edit count in the game's face is zero.
		assertEquals(111, game.face.getShort(MARK * 2));
		assertEquals(0, edits());

		String uid = prefs().getString("nigaoe_uid", "");
		// The server keys the PNG by app 07, the uid and sid 1.
		assertTrue(link().endsWith("/portrait/07/" + uid + "-1.png"));
		// Putting https back in place of the link scheme fetches the kept PNG, 120 wide like the
		// local file.
		byte[] kept = get(link().replace("brirator-07", "https"));
		assertEquals(120, BitmapFactory.decodeByteArray(kept, 0, kept.length).getWidth());

		// The saved portrait's record was rewritten with its edit counts cleared and a valid checksum.
		game.nigaoe.loadNew();
		// Three edits first, so the cleared counts of the loaded record are visible.
		face(0, 3);
		showLocalView();
		tap((LinearLayout)game.nigaoe.scroll.getChildAt(0), 1);
		assertEquals(111, game.face.getShort(MARK * 2));
		assertEquals(0, edits());
	}

	@Test
	public void saveWebWithoutAServerReportsANetworkError() throws Exception
	{
		// The server is stopped before the activity starts, so the upload cannot connect and
		// upload_state ends at 3.
		startWithServer(false);
		upload(111);
		await(() -> game.nigaoe.upload_state() == 3);
		assertEquals("Error in network.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadUrlSchemeLoadsASharedPortrait() throws Exception
	{
		uploadedThenNewFace();

		face(0, 2);
		// The link from the view page goes straight to loadUrlScheme, as GameActivity does with
		// WebActivity's result.
		game.nigaoe.loadUrlScheme(link());
		// web_loaded is set after the face reaches the game.
		await(game.nigaoe::web_loaded);
		assertEquals(111, game.face.getShort(MARK * 2));
		assertEquals(0, edits());
		// A second read after the load returns false.
		assertFalse(game.nigaoe.web_loaded());
	}

	@Test
	public void loadUrlSchemeReportsBadLinksAndDownloads() throws Exception
	{
		startWithServer(true);
		// An https URL does not use the link scheme, so it is rejected at once with a toast.
		game.nigaoe.loadUrlScheme("https://localhost/portrait/07/x.png");
		assertEquals("URL error.", ShadowToast.getTextOfLatestToast());
		// Null is rejected the same way, giving a second toast with the same text.
		game.nigaoe.loadUrlScheme(null);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("URL error.", ShadowToast.getTextOfLatestToast());

		// A link-scheme URL to the view page: the server answers with HTML rather than a portrait,
		// and the test waits for the download failure toast.
		game.nigaoe.loadUrlScheme(server.url().replace("https", "brirator-07") + "/portrait/view.php?n=7");
		await(() -> "Failed to download data.".equals(ShadowToast.getTextOfLatestToast()));

		server.stop();
		// With the server stopped the connection itself fails, which gives a different toast.
		game.nigaoe.loadUrlScheme(server.url().replace("https", "brirator-07") + "/portrait/07/x.png");
		await(() -> "Failed to connect.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loadWebOpensTheGalleryAndItsLinkComesBackToTheGame() throws Exception
	{
		uploadedThenNewFace();

		game.nigaoe.loadWeb();
		idle();
		IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		// loadWeb starts WebActivity with request code 1000, the code GameActivity's
		// onActivityResult checks, and the url names the page for this uid and app 7.
		assertEquals(1000, started.requestCode);
		String url = started.intent.getStringExtra("url");
		assertEquals(server.url() + "/portrait/view.php?u=" + prefs().getString("nigaoe_uid", "") + "&n=7&l=0&m=0", url);

		WebActivity web = Robolectric.buildActivity(WebActivity.class, started.intent).setup().get();
		WebView view = (WebView)((FrameLayout)web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		// Links back to the server's https page stay in the WebView.
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.url() + "/portrait/view.php?n=7"));
		// A link with the app scheme is taken out, finishes the activity and becomes its RESULT_OK
		// intent.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link()));
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

		// Handing the result back makes GameActivity call loadUrlScheme, and the face returns to
		// mark 111.
		shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
		await(() -> game.face.getShort(MARK * 2) == 111);
	}

	@Test
	public void shareStoresThePngAndOpensTheChooser()
	{
		start();
		// The URI Robolectric gives the first inserted image, so the PNG Share writes there can be
		// read back.
		Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		shadowOf(game.getContentResolver()).registerOutputStream(uri, written);
		game.nigaoe.Share(shot(64, 48, 0, 0, 255), 64, 48, "https://game.example/play");

		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		// The chooser wraps the ACTION_SEND intent, whose stream is the inserted MediaStore entry
		// and whose text is the URL passed to Share.
		assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("https://game.example/play", send.getStringExtra(Intent.EXTRA_TEXT));
		Bitmap png = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
		assertNotNull(png);
		assertEquals(64, png.getWidth());
		assertEquals(48, png.getHeight());
	}
}
