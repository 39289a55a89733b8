package tw.zalsatra.simplegooglelocationhistory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a home screen would, with Robolectric standing in for the device: it resolves
 * the launcher activity that the manifest declares, starts it, lets the main looper run (so the ad
 * stand-in answers and the page is set up) and prints the activity and the URL its web view loaded.
 * Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	static Activity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// Null if the manifest declares no launcher activity, which makes the next line throw.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> launcherClass =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcherClass, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void start() throws ClassNotFoundException {
		Activity activity = launch();
		WebView webview = activity.findViewById(R.id.webview);
		System.out.println("Started " + activity.getClass().getName() + ", its web view loaded "
				+ shadowOf(webview).getLastLoadedUrl());
	}
}
