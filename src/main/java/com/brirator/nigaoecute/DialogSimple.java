/*
 * Shows a message dialog whose OK button reports 2 and cancel button reports 1 to an optional
 * listener; callers set message, ok, cancel and listener before the fragment is shown, because
 * onCreateDialog reads them then.
 */
package com.brirator.nigaoecute;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

// 質問ダイアログ (ok: 2, cancel: 1)
public class DialogSimple extends DialogFragment
{
	interface Listener
	{
		void onClick(int type);
	}

	public String message;
	public String ok;
	public String cancel;
	Listener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		// With ok null no positive button is added, so only 1 can be reported.
		if(ok != null) builder.setPositiveButton(ok, (d, which) -> click(2));
		builder.setNegativeButton(cancel, (d, which) -> click(1));
		return builder.create();
	}

	private void click(int type)
	{
		if(listener != null) listener.onClick(type);
	}
}
