package com.lannelio.wwm5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.lannelio.wwm5.account.AccountLoginActivity;
import com.lannelio.wwm5.sms.BtSmsService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * Starts the stand-in server as the app's HTTP proxy, then the app as Android does, with Robolectric
 * as its host: the application, then the launcher
 * activity (on a first run, the sign-up screen it sends the user to, filled with -Dwwm5.user),
 * with BtSmsService given the intents that startService recorded. Prints the main screen's tiles
 * and saves a screenshot to target/main_screen.png. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		new StandInServer().useAsProxy();
		NotificationApplication app = (NotificationApplication) RuntimeEnvironment.getApplication();
		BtSmsService service = AppHost.deliverStartedServices(null);

		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next != null && AccountLoginActivity.class.getName().equals(next.getComponent().getClassName())) {
			Activity login = Robolectric.buildActivity(AccountLoginActivity.class, next).setup().get();
			((EditText) login.findViewById(R.id.editTextUserName))
					.setText(System.getProperty("wwm5.user", "user@example.com"));
			login.findViewById(R.id.buttonLogin).performClick();
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		}
		AppHost.deliverStartedServices(service);

		GridView grid = (GridView) main.findViewById(R.id.listViewConfs);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			NotificationApplication.ConfIntf conf = app.getConfs().get(i);
			System.out.println("Tile " + (i + 1) + ": " + conf.getName() + " - " + conf.getSummary());
		}

		View root = main.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main_screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
