/*
 * Writes a bitmap as a PNG into a new MediaStore image entry, then opens a share chooser carrying
 * that entry's URI and a text URL. If writing the PNG throws, the method returns before any
 * chooser is shown.
 */
package com.brirator.nigaoecute;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

// シェア (画像はMediaStoreへ保存してから渡す)
public class Share
{
	public static void show(Activity activity, String contentUrl, Bitmap png)
	{
		ContentResolver resolver = activity.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
		// The content URI returned by insert is both where the PNG is written and what the send
		// intent passes as EXTRA_STREAM, so receivers read the image through the resolver.
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try(OutputStream stream = resolver.openOutputStream(uri))
		{
			png.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		catch(IOException e)
		{
			return;
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_TEXT, contentUrl);
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
