/*
 * Acts as the process-wide holder of every feature configuration object. At startup it installs
 * the crash handler, builds each conf and loads it from storage, tags crash reports with the
 * account's user name and uid, and starts BtSmsService. Screens reach the confs through the
 * getters here, and MainActivity draws its grid from the list that getConfs returns. The BT_MSG
 * constants give a code for each kind of message sent over Bluetooth.
 */
package com.lannelio.wwm5;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.common.utils.CrashHandler;
import com.lannelio.wwm5.account.AccountConf;
import com.lannelio.wwm5.bluetooth.BluetoothConf;
import com.lannelio.wwm5.facebook.FacebookConf;
import com.lannelio.wwm5.gmail.GmailConf;
import com.lannelio.wwm5.height.HeightConf;
import com.lannelio.wwm5.mail.MailConf;
import com.lannelio.wwm5.reminder.ReminderConf;
import com.lannelio.wwm5.reminder.appointment.AppointmentConf;
import com.lannelio.wwm5.reminder.exercise.ExerciseConf;
import com.lannelio.wwm5.reminder.medicent.MedicentConf;
import com.lannelio.wwm5.reminder.water.WaterConf;
import com.lannelio.wwm5.sms.BtSmsService;
import com.lannelio.wwm5.sms.SmsConf;
import com.lannelio.wwm5.twitter.TwitterConf;
import com.lannelio.wwm5.weather.WeatherConf;

import java.util.ArrayList;
import java.util.List;

public class NotificationApplication extends Application {
	public static final String DEBUG_TAG = "BtSmsGmail";
	private List<ConfIntf> mConfs;
	private BluetoothConf mBtConf;
	private AccountConf mAccountConf;
	private SmsConf mSmsConf;
	private MailConf mMailConf;
	private GmailConf mGmailConf;
	private TwitterConf mTwitterConf;
	private FacebookConf mFacebookConf;
	private AppointmentConf mAppointmentConf;
	private WeatherConf mWeatherConf;
	private WaterConf mWaterConf;
	private MedicentConf mMedicentConf;
	private ExerciseConf mExerciseConf;
	private HeightConf mHeightConf;

	@Override
	public void onCreate() {
		super.onCreate();

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);
		// The list must exist before loadConfs adds to it, and the account conf must be loaded
		// before the memo reads from it.
		mConfs = new ArrayList<ConfIntf>();
		loadConfs();
		String memo = mAccountConf.getUserName() + ", " + mAccountConf.getUid();
		crashHandler.setMemo(memo);
		Intent intent = new Intent(this, BtSmsService.class);
		startService(intent);
	}

	/**
	 * The order of addition sets the order of tiles in MainActivity's grid. The account and height
	 * confs are loaded but never added, so they get no tile.
	 */
	private void loadConfs() {
		mAccountConf = new AccountConf(this);
		mAccountConf.load(this);

		mHeightConf = new HeightConf(this);
		mHeightConf.load(this);

		mSmsConf = new SmsConf(this);
		mSmsConf.load(this);
		mConfs.add(mSmsConf);

		mMailConf = new MailConf(this);
		mMailConf.load(this);
		mConfs.add(mMailConf);

		mGmailConf = new GmailConf(this);
		mGmailConf.load(this);
		mConfs.add(mGmailConf);

		mTwitterConf = new TwitterConf(this);
		mTwitterConf.load(this);
		mConfs.add(mTwitterConf);

		mFacebookConf = new FacebookConf(this);
		mFacebookConf.load(this);
		mConfs.add(mFacebookConf);

		mAppointmentConf = new AppointmentConf(this);
		mAppointmentConf.load(this);
		mConfs.add(mAppointmentConf);
			
		mExerciseConf = new ExerciseConf(this);
		mExerciseConf.load(this);
		mConfs.add(mExerciseConf);
			
		mMedicentConf = new MedicentConf(this);
		mMedicentConf.load(this);
		mConfs.add(mMedicentConf);

		mWaterConf = new WaterConf(this);
		mWaterConf.load(this);
		mConfs.add(mWaterConf);

		mBtConf = new BluetoothConf(this);
		mBtConf.load(this);
		mConfs.add(mBtConf);

		mWeatherConf = new WeatherConf(this);
		mWeatherConf.load(this);
		mConfs.add(mWeatherConf);
	}

	public WaterConf getWaterConf() {
		return mWaterConf;
	}

	public MedicentConf getMedicentConf() {
		return mMedicentConf;
	}
	
	public ExerciseConf getExerciseConf() {
		return mExerciseConf;
	}
	
	
	/**
	 * Returns the appointment conf through its ReminderConf type.
	 */
	public ReminderConf getReminderConf() {
		return mAppointmentConf;
	}
	
	public AppointmentConf getAppointmentConf() {
		return mAppointmentConf;
	}
	
	
	public WeatherConf getWeatherConf() {
		return mWeatherConf;
	}

	/**
	 * Returns the SMS conf.
	 */
	public SmsConf getCalendarConf() {
		return mSmsConf;
	}

	public AccountConf getAccountConf() {
		return mAccountConf;
	}

	public MailConf getMailConf() {
		return mMailConf;
	}

	public GmailConf getGmailConf() {
		return mGmailConf;
	}

	public TwitterConf getTwitterConf() {
		return mTwitterConf;
	}
	
	public FacebookConf getFacebookConf() {
		return mFacebookConf;
	}
	
	public BluetoothConf getBluetoothConf() {
		return mBtConf;
	}
	
	public HeightConf getHeightConf() {
		return mHeightConf;
	}

	/**
	 * Returns the list itself rather than a copy, so the grid adapter and this object share one
	 * instance.
	 */
	public List<ConfIntf> getConfs() {
		return mConfs;
	}

	/**
	 * Type codes for messages sent over Bluetooth; 0x0C to 0x0E are not assigned here.
	 */
	public static final int BT_MSG_TIME = 0x01;
	public static final int BT_MSG_SMS = 0x02;
	public static final int BT_MSG_WEATHER = 0x03;
	public static final int BT_MSG_MAIL = 0x04;
	public static final int BT_MSG_GMAIL = 0x05;
	public static final int BT_MSG_CALENDAR = 0x06;
	public static final int BT_MSG_FACEBOOK = 0x07;
	public static final int BT_MSG_TWITTER = 0x08;

	public static final int BT_MSG_SMSRET = 0x09;
	public static final int BT_MSG_HEIGHT = 0x0A;
	public static final int BT_MSG_GMAIL_UNREAD = 0x0B;
	public static final int BT_MSG_REMINDER = 0x0F;

	/**
	 * Contract each feature conf implements: load and save persist it, startActivity opens its
	 * screen when its tile is tapped, getName and getIcon fill in the tile, and getSummary and
	 * isStatusOn report its state.
	 */
	public interface ConfIntf {
		public boolean load(Context context);

		public boolean save(Context context);

		public void startActivity(Context context);

		public String getName();

		public String getSummary();

		public int getIcon();

		public boolean isStatusOn();
	}
}
