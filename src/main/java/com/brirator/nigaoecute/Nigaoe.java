/*
 * Stores portrait edit data by hiding a 512-short record in the lowest colour bits of PNG images,
 * and reads it back. snapshot turns a screenshot pixel buffer into a Bitmap. makePng then scales
 * it, lets the bridge fill the shared data buffer, stamps header and checksum and embeds the
 * record; the result goes to the gallery, a private folder, a share sheet or an upload. Loading
 * runs the other way: extractData pulls the record out, checkData validates it and the bridge
 * receives it. sid_select, the selected id shared by every path, decides which file is saved,
 * loaded or deleted, with 0 meaning a new unsaved portrait.
 */
package com.brirator.nigaoecute;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

@SuppressWarnings( "deprecation" )
public class Nigaoe
{
	static class FileSort implements Comparator<File>
	{
		/**
		 * Local saves are named with zero-padded eight-digit ids, so name order is ascending id
		 * order in the thumbnail strip.
		 */
		public int compare(File src, File target)
		{
			return src.getName().compareTo(target.getName());
		}
	}

	private Context context;
	private Handler handler;
	/**
	 * Stroke colour of the thumbnail borders drawn in showLocalViewPost; it must be set before the
	 * strip is built.
	 */
	public  int color;

	private FragmentActivity activity;

	HorizontalScrollView scroll = null;

	private FrameLayout parentLayout;

	/**
	 * Eight-character id from CreateID, kept in preferences; it goes into upload and web-view
	 * requests and into the record header.
	 */
	private String uid;
	private String server;

	private int  app;
	private boolean tablet;

	/**
	 * Next id to hand out; it starts at 1 because 0 is reserved for a new, unsaved portrait.
	 */
	private int sid_count;
	private int sid_select;
	private int sid_upload;
	/**
	 * Multiplies dp sizes into pixels; it stays 0 until showLocalView supplies it, so a toast
	 * shown before then gets no vertical offset.
	 */
	private float dpi_scale;

	private boolean lang_ja;

	private Interface dataBridge;
	/**
	 * 0 idle, 1 uploading, 2 server answered, 3 network error; callers poll it through
	 * upload_state().
	 */
	private int upload_state;
	private boolean web_loaded;

	private Bitmap ss;
	/**
	 * 1024 bytes read as 512 little-endian shorts: shorts 0-14 header, 15 checksum, and every 16th
	 * short from 31 an edit slot.
	 */
	private ByteBuffer data;

	private void ToastShow(String text)
	{
		// Toasts must be created on the main thread; from any other thread, such as an HTTP
		// callback, the call re-posts itself through the main-looper handler and then takes this
		// branch.
		if(Thread.currentThread().equals(context.getMainLooper().getThread()))
		{
			Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, (int)(32 * dpi_scale));
			toast.show();
		}
		else
		{
			handler.post(() -> ToastShow(text));
		}
	}

// 表情取得元からCallback
	interface Interface
	{
		/**
		 * With code 1 the buffer is handed over before this class reads it, so whatever the
		 * receiver leaves in it is used; with code 0 a decoded record, or null for a fresh start,
		 * is delivered.
		 */
		void callback(ByteBuffer data, int dataCode);
	}

// コンストラクタ
	public Nigaoe(FragmentActivity activity, FrameLayout parentLayout, int app, Interface dataBridge)
	{
		data = ByteBuffer.allocateDirect(1024);
		data.order(ByteOrder.LITTLE_ENDIAN);

		this.activity = activity;
		context = activity.getApplicationContext();
		handler = new Handler(Looper.getMainLooper());
		this.parentLayout = parentLayout;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		uid = preferences.getString("nigaoe_uid", "");
		// A missing id is generated once and committed at once, so every later request and record
		// uses the same value.
		if(uid.equals("")) {
			uid = CreateID();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("nigaoe_uid", uid);
			editor.commit();
		}

		sid_count  = preferences.getInt("nigaoe_sid", 1);
		sid_select = preferences.getInt("nigaoe_sid_select", 0);
		server = preferences.getString("nigaoe_server", "https://nigaoe-server.example");

		this.app = app;
		this.lang_ja = Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());

		DisplayMetrics disp = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(disp);
		float inch_x = disp.widthPixels  / disp.xdpi;
		float inch_y = disp.heightPixels / disp.ydpi;
		// Diagonal in inches decides the tablet flag written into the header; e.g. 1080x1920 px at
		// 440 dpi gives about 2.45 x 4.36 in, 5.0 in diagonal, so not a tablet.
		tablet  = (float)Math.sqrt(inch_x * inch_x + inch_y * inch_y) >= 6.5f;
		dpi_scale = 0.0f;

		this.dataBridge = dataBridge;
		upload_state = 0;
		web_loaded = false;

		scroll = null;

		File dir = new File(context.getApplicationInfo().dataDir.concat("/nigaoe"));
		if(!dir.exists()) dir.mkdir();
	}

	public void saveNigaoe()
	{
		// saveLocal stores only the counter itself, so the selected id survives a restart only
		// through this call.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("nigaoe_sid",  sid_count);
		editor.putInt("nigaoe_sid_select", sid_select);
		editor.commit();
	}

// UID生成(ランダム)
	private String CreateID()
	{
		// 62 symbols; each of the first seven 16-bit UUID chunks picks sym[chunk % 62], and the
		// last character is sym[sum of those seven picks % 62]. E.g. picks 10, 20, 30, 0, 0, 0, 0
		// sum to 60, so the eighth character is sym[60].
		byte[] sym = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".getBytes();
		int len = sym.length;
		int buf = 0;
		UUID uuid = UUID.randomUUID();
		long msb = uuid.getMostSignificantBits();
		long lsb = uuid.getLeastSignificantBits();
		int bits[] = new int[8];
		bits[0] = (int)(lsb & 0xffff);
		bits[1] = (int)((lsb >> 16) & 0xffff);
		bits[2] = (int)((lsb >> 32) & 0xffff);
		bits[3] = (int)((lsb >> 48) & 0xffff);
		bits[4] = (int)(msb & 0xffff);
		bits[5] = (int)((msb >> 16) & 0xffff);
		bits[6] = (int)((msb >> 32) & 0xffff);
		bits[7] = (int)((msb >> 48) & 0xffff);
		byte[] uida = new byte[8];
		for(int k = 0; k < 8; k++) {
			int bit = bits[k];
			if(k < 7) {
				int num = bit % len;
				buf += num;
				uida[k] = sym[num];
			} else {
				int num = buf % len;
				uida[7] = sym[num];
			}
		}
		return new String(uida);
	}

	public void savePhoto(ByteBuffer ssData, int ssWidth, int ssHeight)
	{
		// Full-size image; makePng embeds the record here too.
		snapshot(ssData, ssWidth, ssHeight);
		Bitmap png = makePng(ssWidth, ssHeight);

		boolean state = false;
		ContentResolver resolver = context.getContentResolver();
		// An exception anywhere in this block, whether from the image, the insert or the stream,
		// lands in the outer catch and leaves state false, which shows the failure toast.
		try
		{
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
			Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			try(BufferedOutputStream stream = new BufferedOutputStream(resolver.openOutputStream(uri)))
			{
				png.compress(Bitmap.CompressFormat.PNG, 100, stream);
				stream.flush();
				stream.close();
				state = true;
			}
			catch(IOException e)
			{
			}
		}
		catch(Exception e)
		{
		}
		if(state)
		{
			ToastShow(lang_ja ? "写真を保存しました" : "Succeeded.");
		}
		else
		{
			ToastShow(lang_ja ? "保存に失敗しました" : "Failed.");
		}
	}

// スクリーンショットからローカルへ保存
	public void saveLocal(ByteBuffer ssData, int ssWidth, int ssHeight)
	{
		snapshot(ssData, ssWidth, ssHeight);
		// A new portrait takes the next id; the counter wraps to 1 at 100000000 so the id always
		// fits the eight-digit %08d file name, and it is committed at once so a later save never
		// reuses it.
		if(sid_select == 0)
		{
			sid_select = sid_count;
			sid_count++;
			if(sid_count >= 100000000) sid_count = 1;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("nigaoe_sid", sid_count);
			editor.commit();
		}
		// A 120x120 thumbnail holds 14400 pixels, far more than the 2731 the embedded record
		// needs.
		Bitmap png = makePng(120, 120);
		if(png == null) {
			ToastShow(lang_ja ? "保存に失敗しました" : "Failed.");
			return;
		}
		// E.g. id 42 gives "/00000042.png" inside the nigaoe folder.
		String path = context.getApplicationInfo().dataDir.concat("/nigaoe").concat(String.format("/%08d.png", sid_select));
		File file = new File(path);
		try(FileOutputStream out = new FileOutputStream(file)) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch(FileNotFoundException e) {
			ToastShow(lang_ja ? "保存に失敗しました" : "Failed.");
		} catch(IOException e) {
			ToastShow(lang_ja ? "保存に失敗しました" : "Failed.");
		}
	}

	public int upload_state()
	{
		return upload_state;
	}

	private void saveWebDialogMore()
	{
		// Dialogs need the fragment manager on the main thread, hence the post.
		handler.post(() -> {
			DialogSimple dialog = new DialogSimple();
			dialog.message = lang_ja ? "もう少し作り込んでね" : "Please edit more.";
			dialog.cancel  = lang_ja ? "もどる" : "Done";
			dialog.show(activity.getSupportFragmentManager(), "more");
		});
	}

	private void saveWebDialogUpload()
	{
		handler.post(() -> {
			DialogSimple dialog = new DialogSimple();
			dialog.message = lang_ja ? "サーバーへアップロードします" : "Do you want to upload?";
			dialog.ok      = lang_ja ? "アップロード" : "Upload";
			dialog.cancel  = lang_ja ? "キャンセル" : "Cancel";
			// Only listener type 2 starts the upload; any other type just closes the dialog.
			dialog.listener = type -> {
				if(type == 2)
				{
					send();
				}
			};
			dialog.show(activity.getSupportFragmentManager(), "upload");
		});
	}

// スクリーンショットからサーバーへ保存
	public void saveWeb(ByteBuffer ssData, int ssWidth, int ssHeight)
	{
		snapshot(ssData, ssWidth, ssHeight);

		// The bridge fills the buffer first; at least 3 of the 31 edit slots must be nonzero
		// before an upload is offered.
		dataBridge.callback(data, 1);
		if(getEditData(data) < 3)
		{
			saveWebDialogMore();
		}
		else
		{
			saveWebDialogUpload();
		}
	}

	private void send()
	{
		// Set first so pollers see the upload as running while the image is built and sent.
		upload_state = 1;

		Bitmap png = makePng(120, 120);
		if(png == null) {
			ToastShow(lang_ja ? "画像の生成に失敗しました" : "Failed.");
			return;
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		png.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] buf = stream.toByteArray();
		// URL-safe alphabet without padding keeps '+', '/' and '=' out of the form-encoded body.
		String imgBase64 = Base64.encodeToString(buf, Base64.NO_PADDING | Base64.URL_SAFE);
		try { stream.close(); } catch(IOException e) {}

		String content = String.format("u=%s&s=%d&n=%d&i=%s", uid, sid_select, app, imgBase64);

		// The id is captured now because the user may select another portrait before the server
		// answers.
		sid_upload = sid_select;

		// A null response stream is treated as a network error; otherwise the body is read as
		// UTF-8 text for send_finished.
		HttpRequest2.Post(server.concat("/portrait/upload.php"), content, (state, result) -> {
			if(result == null)
			{
				send_error(state, 0);
			}
			else
			{
				try
				{
					send_finished(IOUtils.toString(result, StandardCharsets.UTF_8), 0);
				}
				catch(IOException e)
				{
					send_error(state, 0);
				}
			}
		});
	}

	private void send_finished(String result, int dummy)
	{
		// Only the exact body "ok" counts as success.
		if(result.equals("ok"))
		{
			ToastShow(lang_ja ? "アップロードしました" :"Uploaded.");

			// The live edit slots are cleared only if the uploaded portrait is still the selected
			// one.
			if(sid_upload == sid_select)
			{
				clearEditData(data);
				dataBridge.callback(data, 0);
			}

			String path = String.format("%s/%08d.png",
					context.getApplicationInfo().dataDir.concat("/nigaoe"),
					sid_upload);

			// The saved local file is rewritten: its record is extracted, edit slots cleared, the
			// checksum recomputed and the record re-embedded, leaving the rest of the header
			// unchanged.
			Bitmap bmp = BitmapFactory.decodeFile(path);
			if(bmp != null)
			{
				ByteBuffer pixels = ByteBuffer.allocate(bmp.getWidth() * bmp.getHeight() * 4);
				pixels.order(ByteOrder.LITTLE_ENDIAN);
				pixels.position(0);
				bmp.copyPixelsToBuffer(pixels);

				ByteBuffer buffer = ByteBuffer.allocate(1024);
				buffer.order(ByteOrder.LITTLE_ENDIAN);

				extractData(buffer, pixels, bmp.getWidth() * bmp.getHeight());
				clearEditData(buffer);
				updateChecksum(buffer);

				insertData(buffer, pixels, bmp.getWidth() * bmp.getHeight());
				Bitmap png = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
				pixels.position(0);
				png.copyPixelsFromBuffer(pixels);

				File file = new File(path);
				try(FileOutputStream out = new FileOutputStream(file))
				{
					png.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
				}
				catch(IOException e)
				{
					ToastShow(lang_ja ? "保存に失敗しました" : "Failed.");
				}
			}
		}
		else
		{
			ToastShow(lang_ja  ? "データエラー" :"Error in uploading data.");
		}
		// Both a successful answer and a rejected one end in state 2; only send_error sets 3.
		upload_state = 2;
	}

	private void send_error(int state, int dummy)
	{
		ToastShow(lang_ja ? "通信接続エラー" :"Error in network.");
		upload_state = 3;
	}

// シェアする
	public void Share(ByteBuffer ssData, int ssWidth, int ssHeight, String contentUrl)
	{
		snapshot(ssData, ssWidth, ssHeight);
		Bitmap png = makePng(ssWidth, ssHeight);

		if(png == null)
		{
			ToastShow(lang_ja ? "画像の生成に失敗しました" : "Failed.");
			return;
		}
		Share.show(activity, contentUrl, png);
		png.recycle();
	}

// 新規作成から始める
	public void loadNew()
	{
		// Selecting id 0 and passing null tells the bridge to start a new portrait.
		sid_select = 0;
		dataBridge.callback(null, 0);
	}

	public void delLocal()
	{
		// Deletion happens only for an in-range id whose file exists, and only after confirmation;
		// deleteLocal does the work.
		if(sid_select > 0 && sid_select < 100000000)
		{
			String path = context.getApplicationInfo().dataDir.concat("/nigaoe").concat(String.format("/%08d.png", sid_select));
			File file = new File(path);
			if(file.exists()) {
				handler.post(() -> {
					DialogSimple dialog = new DialogSimple();
					dialog.message = lang_ja ? "削除してよろしいですか？" : "Are you sure to delete?";
					dialog.ok  = lang_ja ? "削除" : "Delete";
					dialog.cancel  = lang_ja ? "キャンセル" : "Cancel";
					dialog.listener = type -> {
						if(type == 2)
						{
							deleteLocal();
						}
					};
					dialog.show(activity.getSupportFragmentManager(), "delete");
				});
			}
		}
	}

	private void deleteLocal()
	{
		String path = context.getApplicationInfo().dataDir.concat("/nigaoe").concat(String.format("/%08d.png", sid_select));

		File file = new File(path);
		file.delete();

		// Walks the strip's buttons, so the strip must be showing; the button whose id matches the
		// selection is animated away.
		LinearLayout scrollList = (LinearLayout)scroll.getChildAt(0);
		for(int k = 0; k < scrollList.getChildCount(); k++)
		{
			ImageButton del = (ImageButton)scrollList.getChildAt(k);
			if(del.getId() == sid_select)
			{
				ScaleAnimation anim;
				int sid_next;
				// The next selection is the right neighbour, else the left, else 0; e.g. buttons
				// 3, 5, 9 with 9 deleted at k = 2 gives n = 3, out of range, so id 5 is selected.
				if(scrollList.getChildCount() == 1)
				{
					sid_next = 0;
				}
				else
				{
					int n = k + 1;
					if(n >= scrollList.getChildCount()) n = k - 1;
					sid_next = scrollList.getChildAt(n).getId();
				}
				// Shrinks the button to nothing about its centre over 250 ms and keeps the end
				// state until removal.
				anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, del.getWidth() * 0.5f, del.getHeight() * 0.5f);
				anim.setDuration(250);
				anim.setFillAfter(true);
				anim.setInterpolator(new AccelerateInterpolator());
				anim.setAnimationListener(new Animation.AnimationListener()
				{
					public void onAnimationEnd(Animation animation)
					{
						// Removal is posted so it runs after the animation callback returns;
						// sel_nigaoe then loads the new selection, or for 0 tells the bridge to
						// start fresh.
						scroll.getChildAt(0).post(new Runnable()
						{
							public void run()
							{
								((LinearLayout)scroll.getChildAt(0)).removeView(del);
								sid_select = sid_next;
								sel_nigaoe(false, 0);
							}
						});
					}
					public void onAnimationRepeat(Animation animation) { }
					public void onAnimationStart(Animation animation) { }
				});
				del.startAnimation(anim);
			}
		}
	}

	private void loadPngData(Bitmap bmp, boolean isWeb)
	{
		// Return codes from checkData: -1 and -2 show an error, 1 (a record from another app) is
		// ignored silently, and 0 is delivered to the bridge. Web loads also clear the edit slots,
		// so saveWeb's count starts from zero.
		if(bmp == null) return;
		ByteBuffer pixels = ByteBuffer.allocateDirect(bmp.getWidth() * bmp.getHeight() * 4);
		pixels.order(ByteOrder.LITTLE_ENDIAN);
		bmp.copyPixelsToBuffer(pixels);

		extractData(data, pixels, bmp.getWidth() * bmp.getHeight());
		// clear() only resets position and limit; the direct buffer is released with the method.
		pixels.clear();

		int state = checkData(data);
		if(state == -2 || state == -1)
		{
			ToastShow(lang_ja ? "データエラー" : "Error in data.");
		}
		else
		{
			if(state != 1)
			{
				if(isWeb)
				{
					clearEditData(data);
				}
				dataBridge.callback(data, 0);
			}
		}
	}

	public void showLocalView(int bottom, int height, float dpi)
	{
		// The density is stored before the post so the posted builder uses it.
		dpi_scale = dpi;
		handler.post(() -> showLocalViewPost(bottom, height));
	}

	private void showLocalViewPost(int bottom, int height)
	{
		upload_state = 0;
		web_loaded = false;
		// Upload and web flags are reset even when the strip already exists; a second strip is
		// never built.
		if(scroll != null) return;

		// Every layout pass re-runs the selection with scrolling, which keeps the selected
		// thumbnail in view after the strip is laid out.
		scroll = new HorizontalScrollView(activity) {
			@Override
			public void onLayout(boolean change, int l, int t, int r, int b) {
				super.onLayout(change, l, t, r, b);
				sel_nigaoe(true, 0.0f);
			}
		};
		scroll.setBackgroundColor(Color.TRANSPARENT);

		// Slides up from height + 124 dp below its place over 200 ms while fading in over 400 ms.
		TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, height + 124 * dpi_scale, 0f);
		anim.setDuration(200);
		anim.setFillAfter(true);
		anim.setInterpolator(new AccelerateInterpolator());
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(400);
		alpha.setFillAfter(true);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(anim);
		set.addAnimation(alpha);
		scroll.startAnimation(set);

		LinearLayout scrollList = new LinearLayout(activity);
		scrollList.setOrientation(LinearLayout.HORIZONTAL);

		String savePath = context.getApplicationInfo().dataDir.concat("/nigaoe");
		File dir = new File(savePath);
		File[] files = dir.listFiles();
		Arrays.sort(files, new FileSort());
		for(File file : files)
		{
			// Only regular files with 12-character names (eight digits plus ".png" or ".PNG") and
			// ids from 1 to 99999999 become buttons.
			if(file.isFile() && file.getName().length() == 12 && (file.getName().endsWith(".png") || file.getName().endsWith(".PNG")))
			{
				int id = Integer.parseInt(file.getName().substring(0, 8));
				if(id <= 0 || id >= 100000000) continue;
				Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
				int width  = bmp.getWidth();
				int bmpHeight = bmp.getHeight();
				Rect rect  = new Rect(0, 0, width, bmpHeight);
				RectF rectf = new RectF(0, 0, width, bmpHeight);
				Bitmap base = Bitmap.createBitmap(width, bmpHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(base);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				// The filled rounded rectangle is a mask; SRC_IN then draws the thumbnail only
				// where the mask is, giving rounded corners.
				canvas.drawRoundRect(rectf, 4 * dpi_scale, 4 * dpi_scale, paint);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(bmp, rect, rect, paint);

				// A 2.5 dp stroke in the colour field outlines the same rounded shape.
				paint.setStrokeWidth(2.5f * dpi_scale);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(color);
				canvas.drawRoundRect(rectf, 4 * dpi_scale, 4 * dpi_scale, paint);

				ImageButton btn = new ImageButton(activity);
				btn.setBackgroundColor(Color.TRANSPARENT);
				btn.setImageBitmap(base);
				btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
				btn.setPadding(0, 0, 0, 0);
				// The view id is the portrait id, which is how clicks, deletion and selection find
				// the matching file.
				btn.setId(id);
				btn.setOnClickListener((v) -> {
					sid_select = v.getId();
					sel_nigaoe(false, 0);
				});
				// 60 dp square plus 2 dp left and right margins makes each slot 64 dp wide, the
				// step sel_nigaoe uses for scrolling.
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int)(60 * dpi_scale + 0.5f), (int)(60 * dpi_scale + 0.5f));
				param.setMargins((int)(2 * dpi_scale + 0.5f), (int)(8 * dpi_scale + 0.5f), (int)(2 * dpi_scale + 0.5f), (int)(5 * dpi_scale + 0.5f));
				scrollList.addView(btn, param);
			}
		}
		scroll.addView(scrollList);

		FrameLayout.LayoutParams par = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		par.gravity = Gravity.TOP | Gravity.LEFT;
		// The strip sits 56 dp below the given height at the top of the parent.
		par.setMargins(0, (int)(height + 56 * dpi_scale), 0, 0);
		parentLayout.addView(scroll, par);
	}

	public void hideLocalView()
	{
		handler.post(() -> {
			// Clearing scroll lets the next showLocalView build a fresh strip.
			parentLayout.removeView(scroll);
			scroll = null;
		});
	}

	private void sel_nigaoe(boolean scrollTo, float x)
	{
		// Id 0 means a new portrait, so the bridge gets null; other out-of-range ids stop here.
		if(sid_select == 0) dataBridge.callback(null, 0);
		if(sid_select <= 0 || sid_select >= 100000000) return;

		LinearLayout scrollList = (LinearLayout)scroll.getChildAt(0);
		for(int k = 0; k < scrollList.getChildCount(); k++)
		{
			ImageButton ib = (ImageButton)scrollList.getChildAt(k);
			if(sid_select == ib.getId()) {
				// A running lift animation marks the selected button, so repeated layout passes
				// neither re-animate nor reload its file; other buttons lose their animation
				// below.
				if(ib.getAnimation() == null) {
					TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -8.0f * dpi_scale);
					anim.setDuration(100);
					anim.setFillAfter(true);
					anim.setInterpolator(new AccelerateDecelerateInterpolator());
					ib.startAnimation(anim);
					loadPngData(BitmapFactory.decodeFile(String.format("%s/%08d.png", context.getApplicationInfo().dataDir.concat("/nigaoe"), sid_select)), false);
					if(scrollTo) {
						// Puts the selected slot two slots from the left edge; e.g. k = 5 at
						// density 2 scrolls to (5 - 2) * 64 * 2 = 384 px.
						int pos = (int)((k - 2) * 64 * dpi_scale);
						scroll.scrollTo(pos, 0);
					}
				}
			} else {
				if(ib.getAnimation() != null) ib.setAnimation(null);
			}
		}
	}

	public boolean web_loaded()
	{
		// One-shot flag: it reads true once after a successful URL load, then resets.
		if(web_loaded)
		{
			web_loaded = false;
			return true;
		}
		return false;
	}

// WEB経由で読み込み
	public void loadWeb()
	{
		web_loaded = false;
		handler.post(() -> {
			Intent intent = new Intent(activity, WebActivity.class);
			// The web page gets the user id, app number and a language flag of 1 for Japanese, 0
			// otherwise; the activity's result returns under request code 1000.
			intent.putExtra("url", String.format("%s/portrait/view.php?u=%s&n=%d&l=%d&m=0", server, uid, app, lang_ja ? 1 : 0));
			intent.putExtra("url_scheme", "brirator");
			activity.startActivityForResult(intent, 1000);
		});
	}

	public void loadUrlScheme(String url)
	{
		if(url == null)
		{
			ToastShow(lang_ja ? "URLエラー" : "URL error.");
			return;
		}
		// Expects a scheme like brirator-07 for app 7. It is replaced with https to fetch the
		// image.
		String scheme = String.format("brirator-%02d", app);
		if(!url.startsWith(scheme))
		{
			ToastShow(lang_ja ? "URLエラー" : "URL error.");
			return;
		}
		url = url.replace(scheme, "https");
		HttpRequest2.Get(url, (result, stream) -> {
			if(stream == null) {
				ToastShow(lang_ja ? "接続に失敗しました" : "Failed to connect.");
			} else {
				Bitmap bmp = BitmapFactory.decodeStream(stream);
				if(bmp == null) {
					ToastShow(lang_ja ? "ダウンロードに失敗しました" : "Failed to download data.");
				} else {
					// After a web load the selection becomes 0, so a later local save creates a
					// new file instead of overwriting the previously selected one.
					loadPngData(bmp, true);
					bmp.recycle();
					web_loaded = true;
					sid_select = 0;
				}
			}
		});
	}

	private void snapshot(ByteBuffer ssData, int ssWidth, int ssHeight)
	{
		// Reads width*height little-endian ints from position 0, one row at a time, into a fresh
		// ARGB bitmap.
		ss = Bitmap.createBitmap(ssWidth, ssHeight, Bitmap.Config.ARGB_8888);

		ssData.order(ByteOrder.LITTLE_ENDIAN);
		ssData.position(0);
		int[] slice = new int[ssWidth];
		for(int y = 0; y < ssHeight; y++) {
			for(int x = 0; x < ssWidth; x++) {
				int color = ssData.getInt();
				// A pixel with zero alpha becomes opaque black, dropping its colour.
				if((color & 0xff000000) == 0) color = 0xff000000;
				// Swaps bytes 0 and 2 and keeps bytes 1 and 3; e.g. 0x80112233 becomes 0x80332211.
				// The byte shifted past bit 31 by << 16 is dropped.
				slice[x] = (((color & 0xff00ff) << 16) | (color & 0xff00ff00) |((color & 0xff0000) >> 16));
			}
			ss.setPixels(slice, 0, ssWidth, 0, y, ssWidth, 1);
		}
	}

	private Bitmap makePng(int ssWidth, int ssHeight)
	{
		// Returns null until some snapshot has been taken.
		if(ss == null) return null;

		Bitmap png = Bitmap.createScaledBitmap(ss, ssWidth, ssHeight, true);

		int texLength = ssWidth * ssHeight;

		ByteBuffer pixels = ByteBuffer.allocateDirect(texLength * 4);
		pixels.order(ByteOrder.LITTLE_ENDIAN);
		pixels.position(0);
		png.copyPixelsToBuffer(pixels);

		// The bridge fills the record first; updateData then overwrites shorts 0-14 and
		// updateChecksum short 15, so those header fields always come from this class.
		dataBridge.callback(data, 1);
		updateData(data);
		updateChecksum(data);

		insertData(data, pixels, texLength);
		pixels.position(0);
		// The bitmap is refreshed from the modified pixels so the returned image carries the
		// record.
		png.copyPixelsFromBuffer(pixels);
		pixels.clear();

		return png;
	}

// データエンコード (in: data, out: pixels)
	private void insertData(ByteBuffer data, ByteBuffer pixels, int texLength)
	{
		int pixs = 0;

		pixels.order(ByteOrder.LITTLE_ENDIAN);
		pixels.position(0);

		data.order(ByteOrder.LITTLE_ENDIAN);
		data.position(0);

		int k = 0;
		int j = 0;

		// Each of the 512 shorts is read lowest bit first, three bits per pixel at shifts 16, 8
		// and 0. 8192 bits fill 2730 pixels plus a two-bit 2731st, written by the i == 511 && bit
		// == 15 flush.
		for(int i = 0; i < 512; i++)
		{
			short d = data.getShort();
			for(int bit = 0; bit < 16; bit++, d >>= 1) {
				pixs |= (d & 0x1) << (2 - j) * 8;
				if(j == 2 || (i == 511 && bit == 15)) {
					int offs = k * 4;
					// The mask clears only the lowest bit of each of the three low bytes, keeping
					// the top byte and all other colour bits before the new bits are OR-ed in.
					pixels.putInt(offs, (pixs | (pixels.getInt(offs) & 0xfffefefe)));
					k++;
					pixs = 0;
				}
				j++; j %= 3;
			}
		}
	}

// データデコード (in: pixels, out: data)
	private void extractData(ByteBuffer data, ByteBuffer pixels, int texLength)
	{
		int pixs = 0;

		pixels.order(ByteOrder.LITTLE_ENDIAN);
		pixels.position(0);

		data.order(ByteOrder.LITTLE_ENDIAN);
		data.position(0);

		int k = 0;

		for(int i = 0; i < 512; i++)
		{
			short d = 0;
			for(int bit = 0; bit < 16; bit++)
			{
				// Mirrors insertData: a new pixel word is read when k is 0, then bits come from
				// shifts 16, 8 and 0 in turn, filling each short lowest bit first.
				switch(k)
				{
				case 0:
					pixs = pixels.getInt();
					d |= (((pixs >> 16) & 0x1) << bit);
					break;
				case 1:
					d |= (((pixs >> 8) & 0x1) << bit);
					break;
				case 2:
					d |= ((pixs & 0x1) << bit);
					break;
				}
				k++; k %= 3;
			}
			data.putShort(d);
		}
	}

// データヘッダの更新
	private void updateData(ByteBuffer data)
	{
		data.order(ByteOrder.LITTLE_ENDIAN);
		data.position(0);

		data.putShort((short)0x4744); // 'GD'

		// The app number goes into the high byte of short 1; checkData compares that byte.
		data.putShort((short)((app & 0xff) << 8));		 // アプリ固有の字
		data.putShort((short)(tablet ? 1 : 0));			 // タブレットフラグ
		data.putShort((short)(Math.random() * 65536));	 // 乱数

		// Selected id as low half then high half.
		data.putShort((short)(sid_select & 0xffff));
		data.putShort((short)((sid_select >> 16) & 0xffff));

		byte[] uid_byte = uid.getBytes();
		// The user id's eight bytes go two per short, the earlier byte in the low half.
		data.putShort((short)((uid_byte[1] << 8) | uid_byte[0]));
		data.putShort((short)((uid_byte[3] << 8) | uid_byte[2]));
		data.putShort((short)((uid_byte[5] << 8) | uid_byte[4]));
		data.putShort((short)((uid_byte[7] << 8) | uid_byte[6]));

		data.putShort((short)0); // Future

		// Seconds since the epoch, stored as four shorts, lowest first; short 15 is left for the
		// checksum.
		long unixtime = System.currentTimeMillis() / 1000;

		data.putShort((short)(unixtime & 0xffff));
		data.putShort((short)((unixtime >> 16) & 0xffff));
		data.putShort((short)((unixtime >> 32) & 0xffff));
		data.putShort((short)((unixtime >> 48) & 0xffff));
	}

// データチェックサムの更新
	private void updateChecksum(ByteBuffer data)
	{
		data.order(ByteOrder.LITTLE_ENDIAN);
		data.position(0);
		// Short 15 (byte offset 30) is zeroed so the checksum does not count itself.
		data.putShort(15*2, (short)0);
		data.position(0);

		int sum = 0;
		for(int i = 0; i < 512; i++)
		{
			short d = data.getShort();
			// Parallel bit count: pairs, then nibbles, then bytes are summed, and the two byte
			// counts added; e.g. 0x00F3 contributes 6. The total is at most 8192, so it fits the
			// short slot.
			d = (short)((d & 0x5555) + ((d >> 1) & 0x5555));
			d = (short)((d & 0x3333) + ((d >> 2) & 0x3333));
			d = (short)((d & 0x0f0f) + ((d >> 4) & 0x0f0f));
			sum += ((d & 0x00ff) + ((d >> 8) & 0x00ff));
		}

		data.putShort(15*2, (short)sum);
	}

// データチェックサムの確認
	private int checkData(ByteBuffer data)
	{
		data.order(ByteOrder.LITTLE_ENDIAN);
		data.position(0);

		// Returns -1 for a wrong magic, -2 for a checksum mismatch, 1 when the app byte differs,
		// and 0 otherwise.
		if(data.getShort() != 0x4744) return -1;

		short check = data.getShort(15*2);
		// The stored checksum is zeroed to recompute the sum the same way updateChecksum did, then
		// restored below so the buffer comes back unchanged.
		data.putShort(15*2, (short)0);
		data.position(0);

		int sum = 0;
		for(int i = 0; i < 512; i++)
		{
			short d = data.getShort();
			d = (short)((d & 0x5555) + ((d >> 1) & 0x5555));
			d = (short)((d & 0x3333) + ((d >> 2) & 0x3333));
			d = (short)((d & 0x0f0f) + ((d >> 4) & 0x0f0f));
			sum += ((d & 0x00ff) + ((d >> 8) & 0x00ff));
		}

		data.putShort(15*2, check);

		if(sum != check) return -2;

		// The high byte of short 1 must equal this app's number.
		if((data.getShort(2) & 0xff00) != ((app & 0xff) << 8)) return 1;

		return 0;
	}

// 編集済みデータ数の取得
	private int getEditData(ByteBuffer data)
	{
		data.order(ByteOrder.LITTLE_ENDIAN);
		data.position(0);

		int cnt = 0;
		// Checks shorts 31, 47, ..., 511, 31 slots in all; e.g. nonzero values in slots 31 and 63
		// only give a count of 2.
		for(int i = 31; i < 512; i += 16) {
			short check = data.getShort(i * 2);
			if(check != 0) cnt++;
		}
		return cnt;
	}

// 編集データのクリア
	private void clearEditData(ByteBuffer data)
	{
		data.order(ByteOrder.LITTLE_ENDIAN);
		data.position(0);

		// Zeroes the same 31 slots getEditData counts; callers recompute the checksum afterwards
		// when it must stay valid.
		for(int i = 31; i < 512; i += 16) {
			data.putShort(i * 2, (short)0);
		}
	}
}
