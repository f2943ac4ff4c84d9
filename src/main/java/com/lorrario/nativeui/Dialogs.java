/*
 * Shows a text-entry dialog on the UI thread and blocks the calling thread until that dialog
 * closes, then returns what was typed. The caller waits on a shared lock guarding a one-element
 * flag. The flag is set, and the caller woken, by the dismiss listener or by any failure while
 * building the dialog. Calling it from the UI thread would park that thread in wait(), so the
 * dialog could never be dismissed.
 */
package com.lorrario.nativeui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrario.core.MainActivity;

public class Dialogs
{
	private static final String TAG = "Dialogs";
	
	public static String textInput(final String message) {
		
		Log.d(TAG, "textInput");

		final Object lock = new Object();
		// One-element arrays act as mutable holders that the anonymous classes can write through
		// their captured final references.
		final String[] result = {null};
		final Boolean[] state = {Boolean.FALSE};
		
		MainActivity.getInstance().runOnUiThread(new Runnable() {
						
			@Override
			public void run() {
				try {
					final MainActivity ctx = MainActivity.getInstance();
					
					final EditText input = new EditText(ctx);
					final Dialog dialog = new Dialog(ctx);

					input.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					dialog.setContentView(input);
					dialog.setTitle(message);
					
					dialog.setOnDismissListener(new Dialog.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							Log.i(TAG, "onDismiss dialog");
							
							MainActivity.enterImmersiveMode();
							
							// Notifying before setting the flag is harmless because both happen
							// under the lock, and the waiter cannot re-check until the lock is
							// released.
							synchronized (lock) {
								lock.notifyAll();
								state[0] = Boolean.TRUE;
							}
						}
					});
					
					
					input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							boolean handled = false;
							// Only the Done action stores text. Dismissing the dialog any other
							// way leaves result null, and null is what textInput returns.
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								result[0] = v.getText().toString();
								dialog.dismiss();
								handled = true;
							}
							
							return handled;
						}
						
					});
					

					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
							WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
							);
					
					dialog.show();
					
				} catch (Throwable t) {
					Log.e(TAG, "", t);
					
					synchronized (lock) {
						lock.notifyAll();
						state[0] = Boolean.TRUE;
					}
				}
			}
		});
		
		try {
			synchronized (lock) {
				// The loop covers both a spurious wakeup and a dismiss that happens before this
				// thread reaches wait().
				while(!state[0].equals(Boolean.TRUE)) {
					lock.wait();
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "", t);
		}
		
		return result[0];
	}
	
}
