/*
 * Handles system and app broadcasts and passes the results on through BtSmsService. A connect or
 * disconnect from the device whose address is stored in the Bluetooth settings sets or clears the
 * connected flag, and a matching connect also restarts the serial server. Boot restarts the server
 * as well. A time change sends the new time, and the calendar and reminder sync intents forward
 * their JSON payload. SMS send results become one JSON report per message; multipart messages are
 * tracked across broadcasts in two static collections keyed by message id.
 */
package com.lannelio.wwm5.sms;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.common.utils.Utils;
import com.lannelio.wwm5.NotificationApplication;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BtSmsReceiver extends BroadcastReceiver {
	/**
	 * Parts still pending for each multipart message id. An entry is created on the first result
	 * for that id and removed when its count reaches zero.
	 */
	static Map<Long, Integer> mLongMsgIds = new HashMap<Long, Integer>();
	/**
	 * Ids of multipart messages whose failure was already reported. Later failures for that id
	 * stay silent, and its final success is not reported.
	 */
	static Set<Long> mFailedMsg = new HashSet<Long>();
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// The application context is cast to NotificationApplication to reach the shared settings
		// objects.
		NotificationApplication app = (NotificationApplication) context.getApplicationContext();
		
		if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
			BluetoothDevice btd = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

			String connectAddr = btd.getAddress();
			String defaultAddr = app.getBluetoothConf().getBluetoothAddress();

			Utils.writeMsgD(context, "Connect:\t" + connectAddr + ", "
					+ defaultAddr + "\n");

			// Only the device whose address is stored in the Bluetooth settings restarts the
			// server and marks the link connected; any other device is only logged.
			if (connectAddr.equals(defaultAddr)) {
				BtSmsService.restartSppServer(context);
				app.getBluetoothConf().setConnected(true);
			}
		} else if (action.equals("android.intent.action.TIME_SET")) {
			String msg = BtSmsService.createTime();
			BtSmsService.sendMessage(context, msg);
		} else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
			BtSmsService.restartSppServer(context);
		} else if (action.equals("com.weimi.HEIGHT_NOTICE")) {

			BtSmsReceiver.heightUpdate(context);
		} else if (action.equals("com.weimi.ALARM_NOTICE")) {
			BtSmsReceiver.timeTrigger(context);
		} else if (action.equals("com.weimi.SMS_SEND_RESULT")) {
			smsResult(context, intent);
		} else if (action
				.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
			BluetoothDevice btd = intent
					.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

			String connectAddr = btd.getAddress();
			String defaultAddr = app.getBluetoothConf().getBluetoothAddress();

			Utils.writeMsgD(context, "Disconnect:\t" + connectAddr + ", "
					+ defaultAddr + "\n");

			// A disconnect from any other device leaves the connected flag unchanged.
			if (connectAddr.equals(defaultAddr)) {
				app.getBluetoothConf().setConnected(false);
			}
		} else if ("com.lannelio.wwm5.calendar.EVENT_SYNC".equals(action)) {
			String jsonStr = intent.getStringExtra("CALJSON");
			Utils.writeMsgD(app, "Calendar event:\t:" + jsonStr + "\n");
			BtSmsService.sendMessage(context, jsonStr);
		} else if ("com.lannelio.wwm5.reminder.EVENT_SYNC".equals(action)) {
			String jsonStr = intent.getStringExtra("RIJSON");
			BtSmsService.sendMessage(context, jsonStr);
			// After the payload is forwarded, timed-out reminders are checked and then the
			// reminder settings are updated, in that order.
			app.getReminderConf().checkTimeOutReminders();
			app.getReminderConf().updateReminder();
		}
	}

	private void smsResult(Context context, Intent intent) {
		String code;
		// Maps the result code delivered with the send-status broadcast to a text label. Any code
		// not listed becomes ERROR_OTHER.
		switch (getResultCode()) {
		case Activity.RESULT_OK:
			code = "OK";
			break;
		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			code = "ERROR_GENERIC_FAILURE";
			break;
		case SmsManager.RESULT_ERROR_RADIO_OFF:
			code = "ERROR_RADIO_OFF";
			break;
		case SmsManager.RESULT_ERROR_NULL_PDU:
			code = "ERROR_NULL_PDU";
			break;
		case SmsManager.RESULT_ERROR_NO_SERVICE:
			code = "ERROR_NO_SERVICE";
			break;
		default:
			code = "ERROR_OTHER";
		}

		String phone = intent.getStringExtra("PHONE");
		String msg = intent.getStringExtra("MSG");
		// A broadcast without an ID gets -1, so every such part shares the same tracking entry.
		Long id = intent.getLongExtra("ID", -1);
		int total = intent.getIntExtra("TOTAL", -1);
		int idx = intent.getIntExtra("IDX", -1);
		
		Utils.writeMsgD(context, "SendMessage result get:\t" + phone + ", " + msg + "\n");
		
		// A single-part message is reported at once with whatever code it received.
		if (total == 1) {
			String jRet = BtSmsService.createSMSRet(code, phone, msg);
			Utils.writeMsgD(context, "SendMessage result:\t"
					+ jRet);
			BtSmsService.sendMessage(context, jRet);
		} else {
			// Multipart message: report once, on the first failure or after the last part succeeded
			if (mLongMsgIds.get(id) == null) {
				mLongMsgIds.put(id, total);
			} 
			
			// Example with 3 parts, all OK: the count goes 3→2, 2→1, 1→0, and only the third
			// result sends the OK report. If part two fails, its failure is reported and the id
			// joins mFailedMsg. The third part's success then sends nothing.
			int left = mLongMsgIds.get(id);
			left--;
			if (!code.equals("OK")) {
				if (!mFailedMsg.contains(id)) {
					mFailedMsg.add(id);
					String jRet = BtSmsService.createSMSRet(code, phone,
							msg);
					Utils.writeMsgD(context, "SendMessage result:\t"
							+ jRet + "\n");
					BtSmsService.sendMessage(context, jRet);
				}
			} else {
				if (left == 0 && !mFailedMsg.contains(id)) {
					String jRet = BtSmsService.createSMSRet(code, phone,
							msg);
					Utils.writeMsgD(context, "SendMessage result:\t"
							+ jRet + "\n");
					BtSmsService.sendMessage(context, jRet);
				}
			}
			
			// Clearing both collections at zero keeps them from growing and lets a reused id start
			// fresh.
			if (left == 0) {
				mLongMsgIds.remove(id);
				mFailedMsg.remove(id);
			} else {
				mLongMsgIds.put(id, left);
			}
		}
	}

	private static void timeTrigger(Context context) {
		BtSmsService.refreshMessage(context);
	}

	private static void heightUpdate(Context context) {
		BtSmsService.sendHeightMessage(context);
	}
}
