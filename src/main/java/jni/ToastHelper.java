/*
 * Shows a toast from any thread by posting it to the activity's UI thread.
 */
package jni;

import android.app.Activity;
import android.widget.Toast;

public class ToastHelper {

	public static void showToast(final Activity activity,final CharSequence text,final int duration) {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				Toast.makeText(activity, text, duration).show();
			}
		});
	}

}
