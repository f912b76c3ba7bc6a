// Stand-in for the game that embeds this library: not part of the library. It plays the
// game's part and no more: lays the FrameLayout, creates Nigaoe, holds the face record that
// the bridge reads and writes, hands WebActivity's result (request 1000) to loadUrlScheme and
// calls saveNigaoe when it pauses. The game's renderer is left out: its callers (the tests)
// make the screenshots and call Nigaoe's jobs on `nigaoe`.
package com.brirator.nigaoecute;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GameActivity extends FragmentActivity
{
	static final int APP = 7;

	// The current face: a 1024-byte record whose shorts 16..511 are the game's.
	ByteBuffer face = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
	Nigaoe nigaoe;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		setContentView(layout);
		nigaoe = new Nigaoe(this, layout, APP, (data, dataCode) -> {
			if(dataCode == 1) copy(face, data);
			else if(data == null) face = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
			else copy(data, face);
		});
		nigaoe.color = 0xffff8000;
	}

	private static void copy(ByteBuffer from, ByteBuffer to)
	{
		for(int i = 16; i < 512; i++) to.putShort(i * 2, from.getShort(i * 2));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1000 && resultCode == RESULT_OK) nigaoe.loadUrlScheme(data.getStringExtra("url"));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		nigaoe.saveNigaoe();
	}
}
