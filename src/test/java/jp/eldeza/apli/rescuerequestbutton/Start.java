/*
 * Gets the launch intent for the app's own package, loads its component class by name and builds
 * that activity through setup. It then walks the decor view depth-first, printing the text of each
 * TextView that is shown.
 */
package jp.eldeza.apli.rescuerequestbutton;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: under Robolectric, the app's host here, it launches the activity that the manifest
 * names as launcher, as a tap on the app's icon does, takes it to the resumed state and prints the
 * texts that the screen shows. Run it with mvn -q test -Dtest=Start (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A shown TextView is printed without descending further, and Button and EditText count as
		// TextViews here.
		if (view instanceof TextView && view.isShown()) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int ii = 0; ii < ((ViewGroup) view).getChildCount(); ii++) {
				print(((ViewGroup) view).getChildAt(ii));
			}
		}
	}
}
