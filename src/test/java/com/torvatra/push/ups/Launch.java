package com.torvatra.push.ups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone's launcher does: finds the launcher activity in the manifest, starts
 * it, does the phone's part, prints what the screen shows and draws it to target/screen.png. Run
 * it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	
	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		Phone.setUp();
		Context context = RuntimeEnvironment.getApplication();
		// The launcher activity comes from the manifest, so this follows whatever class the
		// manifest names.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The cast is unchecked, so a manifest class that is not an Activity fails only when it is
		// started.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Phone.start(launcher, intent);
		
		System.out.println("== " + launcher.getSimpleName());
		System.out.print(Phone.screen(activity));
		
		View screen = activity.getWindow().getDecorView();
		// createBitmap throws on a zero size, so the decor view must already be laid out by start.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target/ must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: target/screen.png");
	}
}
