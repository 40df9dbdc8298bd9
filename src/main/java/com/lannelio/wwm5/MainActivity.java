/*
 * Shows each feature configuration held by the application object as a tile in a grid, and opens
 * that feature's screen when a tile is tapped. On every resume it checks the stored account and
 * either replaces itself with the login screen or starts a login in the background. A test dialog,
 * reached through onClick, fetches one kind of message and pushes it out through BtSmsService:
 * time, weather, SMS, mail, Gmail, Facebook, Twitter, or an error-log upload. The grid adapter and
 * every sender read shared state from NotificationApplication's conf objects.
 */
package com.lannelio.wwm5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.utils.HttpRequest;
import com.common.utils.Utils;
import com.lannelio.wwm5.account.AccountFunc;
import com.lannelio.wwm5.account.AccountLoginActivity;
import com.lannelio.wwm5.facebook.FacebookFunc;
import com.lannelio.wwm5.mail.MailFunc;
import com.lannelio.wwm5.mail.MailInfo;
import com.lannelio.wwm5.sms.BtSmsService;
import com.lannelio.wwm5.sms.SmsConf;
import com.lannelio.wwm5.twitter.TwitterFunc;
import com.lannelio.wwm5.weather.WeatherFunc;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	NotificationApplication mApp;
	ConfAdapter mAdapter;
	LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		mApp = (NotificationApplication) getApplicationContext();
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Text resource id 0 is passed because getView inflates its own layout and never uses it.
		mAdapter = new ConfAdapter(this, 0, mApp.getConfs());

		GridView confs = (GridView) findViewById(R.id.listViewConfs);
		confs.setAdapter(mAdapter);
		confs.setOnItemClickListener(this);

		findViewById(R.id.buttonTest).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on each resume, so returning from the login screen or a feature screen re-checks
		// the account, and the redraw picks up any status the feature screen changed.
		onShowPromptDialog();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		NotificationApplication.ConfIntf item = mAdapter.getItem(position);
		item.startActivity(this);
		mAdapter.notifyDataSetChanged();
	}

	public void onShowPromptDialog() {
		String usn = mApp.getAccountConf().getUserName();
		// A uid of -1 means not logged in. With no stored user name the login screen replaces this
		// one, since finish removes it from the back stack. With a name but no uid, a login is
		// started from the saved account. Any other combination leaves the screen as it is.
		if (null == usn && -1 == mApp.getAccountConf().getUid()) {
			Intent intent = new Intent(this, AccountLoginActivity.class);
			startActivity(intent);
			finish();
		} else if (null != usn && -1 == mApp.getAccountConf().getUid()) {
			AccountFunc.startLogin(mApp);
		}
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose message to send");
		CharSequence[] items = getResources().getTextArray(R.array.test_message_array);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index of the tapped entry in test_message_array picks the sender, so the
				// array order must match these cases; an index past 7 only closes the dialog.
				switch (which) {
				case 0:
					sendTimeMsg();
					break;
				case 1:
					sendWeatherMsg();
					break;
				case 2:
					sendSmsMsg();
					break;
				case 3:
					sendMailMsg();
					break;
				case 4:
					sendGmailMsg();
					break;
				case 5:
					sendFacebookMsg();
					break;
				case 6:
					sendTwitterMsg();
					break;
				case 7:
					boolean upR = AccountFunc.uploadErrLog(mApp);
					if (!upR) {
						Utils.showAlert(MainActivity.this, "Upload",
								"Failed, please retry");
					} else {
						Utils.showAlert(MainActivity.this, "Upload",
								"Success to upload");
					}
					break;
				default:
					break;
				}

				dialog.dismiss();
			}

		};
		builder.setSingleChoiceItems(items, -1, listener);
		builder.create().show();
	}

	private void sendTwitterMsg() {
		Log.d("DBG", "Send Twitter");
		TwitterFunc tf = mApp.getTwitterConf().getTwitter();
		// loginTwitter is tried only when not already authorised; if both fail nothing is fetched.
		if (tf.isTwitterAuthorised() || mApp.getTwitterConf().loginTwitter()) {

			// New tweets are stored in the conf first, and what gets sent is the list the conf
			// returns afterwards, one Bluetooth message per entry.
			List<TwitterFunc.TwitterMsg> tms = tf.getTwitterMsg(null);
			mApp.getTwitterConf().setNewMessages(tms);

			List<String> msgs = mApp.getTwitterConf().getTwitterMessages();
			for (String fb : msgs) {
				Log.d("DBG", "Twitter msg:\t" + fb);
				BtSmsService.sendMessage(this, fb);
			}
		} else {
			Utils.showAlert(this, "Warning",
					"Fail to get twitter, please login first");
		}
	}
	
	// test code
	private void sendFacebookMsg() {
		FacebookFunc ffc = mApp.getFacebookConf().getFacebook();
		// The update is fetched into the conf, and getFbMsg is read back for the text to send.
		ffc.getFacebookUpdate(mApp.getFacebookConf().getMessage());
		List<String> fbmsg = mApp.getFacebookConf().getFbMsg();
		for (String fb : fbmsg) {
			Log.d("DBG", "Fb msg:\t" + fb);
			BtSmsService.sendMessage(mApp, fb);
		}
	}

	private void sendGmailMsg() {
		BtSmsService.sendMessage(this, mApp.getGmailConf().getGmailHdl().getUnreadGmailCount());
	}

	private void sendMailMsg() {
		List<MailInfo> mis = mApp.getMailConf().getMailInf();
		Date lastMail = mApp.getMailConf().getLastMail();
		// Every configured mail account is polled for mail newer than the shared last-mail date
		// and each result is added to the conf; the conf's whole new-mail list is sent afterwards,
		// so it can hold entries added before this call.
		for (MailInfo mi : mis) {// fetch new mails
			List<String> mails = MailFunc.fetchMails(mi, lastMail);
			for (String ms : mails) {
				mApp.getMailConf().addNewMail(ms);
			}
		}

		List<String> newMails = mApp.getMailConf().getNewMail();
		Log.d("DBG", "Mail:\t" + newMails.size());
		for (String newMail : newMails) {
			Log.d("DBG", "Mail:\t" + newMail);
			BtSmsService.sendMessage(this, newMail);
		}
	}

	private void sendWeatherMsg() {
		// A failed step shows an alert but does not stop the method. A null city skips the lookup,
		// yet today's and tomorrow's data are still checked.
		if (1 != WeatherFunc.init()) {
			Utils.showAlert(
					this,
					"Warning",
					"Fail to get weather information, please check internet connection, or set city name first");
		}
		String city = mApp.getWeatherConf().getCity();
		if (city != null) {
			WeatherFunc.getWeatherByCity(city);
		} else {
			Utils.showAlert(
					this,
					"Warning",
					"Fail to get weather city, please check internet connection, or set city name first");
		}
		if (WeatherFunc.getToday(true) != null) {
			// Today's and tomorrow's forecasts go out as separate messages, each as JSON in the
			// unit chosen in the weather conf.
			BtSmsService.sendMessage(this, WeatherFunc.getToday(false)
					.toJson(mApp.getWeatherConf().getUnit()));
		} else {
			Utils.showAlert(
					this,
					"Warning",
					"Fail to get TODAY's weather information, please check internet connection, or set city name first");
		}
		if (WeatherFunc.getTomorrow(true) != null) {
			BtSmsService.sendMessage(this, WeatherFunc.getTomorrow(false)
					.toJson(mApp.getWeatherConf().getUnit()));
		} else {
			Utils.showAlert(
					this,
					"Warning",
					"Fail to get TOMORROW's weather information, please check internet connection, or set city name first");
		}
	}

	private void sendSmsMsg() {
		for (String sms : SmsConf.refreshUnreadSms(this)) {
			BtSmsService.sendMessage(this, sms);
		}
	}
	
	private void sendTimeMsg() {
		// The time string sent to the device is shown beside the phone's GMT time so the two can
		// be compared.
		String msg = BtSmsService.createTime();
		BtSmsService.sendMessage(this, msg);
		Date now = new Date();
		String nowStr = now.toGMTString();
		Utils.showAlert(this, "Time", nowStr + "\t" +  msg);
	}

	/**
	 * Uploads msg.txt and then buf.txt from the app files directory, both named with the same
	 * millisecond timestamp. A file reference is set to null only when the reply parses as JSON
	 * with Status 1, so a null reply, text that is not JSON, or any other status counts as
	 * failure. For example, if msg.txt returns Status 1 and buf.txt returns Status 0, file1 is
	 * null and file2 is not, so the failure alert is shown.
	 */
	private void uploadErrLog() {
		File path = getFilesDir();
		long ts = (new Date()).getTime();
		File file1 = new File(path, "msg.txt");
		File file2 = new File(path, "buf.txt");
		String url = AccountFunc.getUrl() + "upf.php";
		String ret = HttpRequest.httpPostFileUpload(url, file1.getAbsolutePath(),
				"master_msg" + ts);

		try {
			if (ret == null) {
				ret = "";
			}
			JSONObject o = new JSONObject(ret);
			int status = o.getInt("Status");
			if (status == 1) {
				file1 = null;
			}
		} catch (JSONException e) {

		}

		ret = HttpRequest.httpPostFileUpload(url, file2.getAbsolutePath(),
				"master_buf" + ts);
		try {
			if (ret == null) {
				ret = "";
			}
			JSONObject o = new JSONObject(ret);
			int status = o.getInt("Status");
			if (status == 1) {
				file2 = null;
			}
		} catch (JSONException e) {

		}

		if ((null == file1) && (null == file2)) {
			Utils.showAlert(MainActivity.this, "Upload",
					"Success to upload");
		} else {
			Utils.showAlert(MainActivity.this, "Upload",
					"Failed, please retry");
		}
	}

	/**
	 * Binds each conf to a conf_item view, reusing a recycled view when one is given, and fills in
	 * the title and icon from the conf.
	 */
	class ConfAdapter extends ArrayAdapter<NotificationApplication.ConfIntf> {
		public ConfAdapter(Context context, int textViewResourceId,
				List<NotificationApplication.ConfIntf> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = convertView;
			if (convertView == null) {
				ret = mInflater.inflate(R.layout.conf_item, parent, false);
			}
			NotificationApplication.ConfIntf item = getItem(position);

			TextView title = (TextView) ret.findViewById(R.id.textViewTitle);

			title.setText(item.getName());
			ImageView img = (ImageView) ret.findViewById(R.id.imageViewIcon);
			img.setImageResource(item.getIcon());
			return ret;
		}
	}
}
