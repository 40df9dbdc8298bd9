package com.lannelio.wwm5;

import static com.lannelio.wwm5.AppHost.activityClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelio.wwm5.account.AccountLoginActivity;
import com.lannelio.wwm5.sms.BtSmsService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private static final List<Integer> TILE_NAMES = Arrays.asList(R.string.calender_activity_title,
			R.string.title_activity_mail, R.string.title_activity_gmail, R.string.title_activity_twitter,
			R.string.title_activity_facebook, R.string.title_activity_appointment,
			R.string.title_activity_exercise, R.string.title_activity_medicent, R.string.title_activity_water,
			R.string.title_bluetooth_set, R.string.title_activity_weather);
	private static final List<Integer> TILE_ICONS = Arrays.asList(R.drawable.icon_reminder, R.drawable.icon_mail,
			R.drawable.icon_gmail, R.drawable.icon_twitter, R.drawable.icon_facebook, R.drawable.icon_appointment,
			R.drawable.icon_run, R.drawable.icon_med, R.drawable.icon_drink, R.drawable.icon_bluetooth,
			R.drawable.icon_weather);

	@Test
	public void startShowsTheTilesAndEachTileOpensItsScreen() {
		NotificationApplication app = (NotificationApplication) RuntimeEnvironment.getApplication();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BtSmsService.class.getName(), service.getComponent().getClassName());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof com.common.utils.CrashHandler);

		AccountManager am = AccountManager.get(app);
		Account google = new Account("watcher@gmail.com", "com.google");
		shadowOf(am).addAccount(google);
		shadowOf(am).setFeatures(google, new String[] { "service_mail" });
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		app.getAccountConf().setUserInfo("watcher@example.com", "pw", 3);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.listViewConfs);
		assertEquals(11, grid.getAdapter().getCount());
		for (int i = 0; i < 11; i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			assertEquals(app.getString(TILE_NAMES.get(i)),
					((TextView) tile.findViewById(R.id.textViewTitle)).getText().toString());
			assertEquals((int) TILE_ICONS.get(i),
					shadowOf(((ImageView) tile.findViewById(R.id.imageViewIcon)).getDrawable()).getCreatedFromResId());
			assertNotNull(app.getConfs().get(i).getSummary());

			grid.performItemClick(tile, i, i);
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertNotNull("tile " + i, next);
			Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
			assertTrue("tile " + i, !screen.isFinishing());
		}
	}

	@Test
	public void everyActivityOfTheManifestOpens() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.lannelio.wwm5", PackageManager.GET_ACTIVITIES);
		assertEquals(21, info.activities.length);
		for (ActivityInfo ai : info.activities) {
			Intent intent = new Intent().setComponent(new ComponentName(ai.packageName, ai.name));
			assertNotNull(ai.name, Robolectric.buildActivity(activityClass(intent), intent).setup().get());
		}
	}

	@Test
	public void firstStartWithoutAccountOpensSignUp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(AccountLoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
