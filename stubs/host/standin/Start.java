// The host's part of the start: runs the stand-ins, launches the manifest's launcher activity under Robolectric,
// follows the screens it opens, prints the one it reaches and saves a PNG of it.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

public class Start {
	public static void main(String[] args) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "18080");
		System.setProperty("ehome.scan.address", "127.0.0.1");
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		StandIn.start();
		org.junit.runner.Result r = JUnitCore.runClasses(Screen.class);
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		StandIn.stop();
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {
		@Test
		public void launch() throws Exception {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
			main.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
			Activity a = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), main).setup().get();
			// Under Robolectric, an activity that is started is only recorded and never launched.
			// This loop therefore builds and sets up each recorded intent itself, after five
			// seconds of idle main-looper time. It follows at most 20 screens and stops at the
			// first step that starts none.
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next == null)
					next = shadowOf(a).getNextStartedActivity();
				if (next == null || next.getComponent() == null)
					break;
				a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			}
			View root = a.getWindow().getDecorView();
			System.out.println("Screen: " + a.getClass().getSimpleName());
			print(root);
			Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			String png = System.getProperty("start.png", "target/start.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved " + png);
		}

		private static void print(View v) {
			if (v.getVisibility() != View.VISIBLE)
				return;
			if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					print(((ViewGroup) v).getChildAt(i));
		}
	}
}
