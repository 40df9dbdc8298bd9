/*
 * Keeps a Bluetooth RFCOMM link to one remote device. It writes JSON strings to that device (time,
 * weather, mail, social feeds, height, SMS results) and reads framed requests from it, which it
 * sends as SMS. Static helpers and content observers reach the service through startService or
 * Handler messages, and onStartCommand turns request extras into messages that BtSppHandler
 * dispatches. Outgoing strings go to the current SendThread's buffer, or to mMessageQueue when no
 * SendThread exists; SendThread connects, starts a ServerThread reader, then drains both into the
 * socket. The class-locked started flag and the volatile mSendThrd and mServerThrd references end
 * each worker loop once it is replaced or cleared.
 */
package com.lannelio.wwm5.sms;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;

import com.common.utils.Utils;
import com.lannelio.wwm5.MainActivity;
import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;
import com.lannelio.wwm5.account.AccountFunc;
import com.lannelio.wwm5.account.PushMsg;
import com.lannelio.wwm5.facebook.FacebookFunc;
import com.lannelio.wwm5.height.HeightFunc;
import com.lannelio.wwm5.mail.MailFunc;
import com.lannelio.wwm5.mail.MailInfo;
import com.lannelio.wwm5.twitter.TwitterFunc;
import com.lannelio.wwm5.weather.WeatherFunc;
import com.lannelio.wwm5.weather.WeatherInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class BtSmsService extends Service {

	public static final String TAG = "NSBTS"; 
	/**
	 * When true, onCreate runs the service in the foreground with an ongoing notification, and
	 * onDestroy removes it again.
	 */
	private static boolean SHOW_NOTIFY_ICON = true;
	private static boolean ENABLE_SYSTEM_TIMETICK = false;
	private static boolean UPDATE_SERVER_SOCKET_EACH_TIME = true; 
	/**
	 * The Serial Port Profile UUID, used to create the RFCOMM socket to the remote device.
	 */
	private final static String BLUETOOTH_SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";
    private final static String BLUETOOTH_SPP_NAME = "WiMe SMS Gmail";
    
    /**
     * Parses the body of one SMS-send frame after its header: a phone length byte, the phone
     * bytes, a two-byte big-endian text length, the text bytes and two zero bytes, then sends the
     * SMS. Parse state lives in status (starting at 3), len (bytes still expected) and buffer, so
     * one instance can span several socket reads.
     */
    private class SmsMsg {
    	private String mPhoneNumber = null;
    	private String mSms = null;
    	
    	private int status = 3;
    	int len = 0;
    	private byte[] buffer = null;
    	
    	public SmsMsg() { }
    	
    	/**
    	 * Feeds bytes from offset up to, but not including, index len, which is an end index and
    	 * not a count. Returns null once the frame ends, whether it was sent or aborted, so the
    	 * caller goes back to header scanning; returns this while more bytes are needed.
    	 */
    	public SmsMsg feedBytes(byte[] buf, int offset, int len) {
    		boolean finished = false;
    		for(int i=offset; i<len && !finished; i++) {
    			finished = feedByte(buf[i]);
    		}
    		return finished ? null : this;
    	}
    	
    	private boolean feedByte(byte b) {
    		boolean ret = false;
    		// A phone length byte of zero or a negative value (above 127 unsigned) aborts the
    		// frame, so phone numbers are 1 to 127 bytes long.
    		if(status==3) {
    			if(b<=0) {
    				status = 0;
    				ret = true;
    			} else {
    				len = (int)b;
    				status = 4;
    				buffer = new byte[len];
    			}
    		} else if(status==4) {
    			// As len counts down, buffer.length - len walks upward from index 0; for a length
    			// of 3 it fills indexes 0, 1 and 2.
    			buffer[buffer.length - len] = b;
        		len --;
        		if(len == 0) {
        			try {
    					mPhoneNumber = new String(buffer, "UTF-8");
    				} catch (UnsupportedEncodingException e) {
    					e.printStackTrace();
						status = 0;
						ret = true;
    				}
        			buffer = null;
        			status = 5;
        		}
    		} else if(status==5) {
    			// High byte of the text length. A negative byte aborts the frame, so the text is
    			// at most 127 * 256 + 255 = 32767 bytes.
    			if(b<0) {
    				status = 0;
    				ret = true;
    			} else {
    				len = (int)b;
    				len *= 256;
    				buffer = null;
    				status = 6;
    			}
    		} else if(status==6) {
    			// The low byte is added unsigned: bytes 0x01 then 0x2C give 256 + 44 = 300.
    			len += b & 0xFF;
    			buffer = new byte[len];
    			status = 7;
    			// A zero-length text ends the frame without sending anything.
    			if(len == 0) {
    				status = 0;
    				ret = true;
    			}
    		} else if(status==7) {
    			buffer[buffer.length - len] = b;
        		len --;
        		if(len == 0) {
        			try {
    					mSms = new String(buffer, "UTF-8");
    				} catch (UnsupportedEncodingException e) {
    					e.printStackTrace();
						status = 0;
						ret = true;
    				}
    				status = 8;
    			}
    		} else if(status==8) {
    			// Both trailing zero bytes must arrive; any other byte drops the frame without
    			// sending.
    			if(b == 0) {
    				status = 9;
    			} else {
    				status = 0;
    				ret = true;
    			}
    		} else if(status==9) {
    			if(b == 0) {
    				status = 0;
    				sendMessage();
    				ret = true;
    			} else {
    				status = 0;
    				ret = true;
    			}
    		}
    		return ret;
    	}

    	private void sendMessage() {
    		// elapsedRealtime serves as the result ID and, truncated to int, as the base request
    		// code, so each send gets PendingIntents distinct from earlier sends.
    		long firstime = SystemClock.elapsedRealtime();
    		int alarmSign = (int)firstime;
    		SmsManager smsManager = SmsManager.getDefault();
    		Utils.writeMsgD(BtSmsService.this, "ServerThread sendMessage:\t" + mSms + "\n");
    		// Texts over 70 characters, the single-part limit for UCS-2 SMS, are split with
    		// divideMessage and sent as one multipart message.
    		if(mSms.length() > 70) {
    			ArrayList<String> msgs = smsManager.divideMessage(mSms);
    			ArrayList<PendingIntent> pis = new ArrayList<PendingIntent>();
    			int idx = 0;
    			for(String s : msgs) {
    				Intent sender = new Intent(SMS_RESULT);
    				sender.putExtra("PHONE", mPhoneNumber);
    				sender.putExtra("MSG", mSms);
    				// idx is incremented here, so the request code below uses alarmSign+1 for part
    				// 0 and alarmSign+2 for part 1, while IDX carries the zero-based part index.
    				sender.putExtra("IDX", idx ++);
    				sender.putExtra("TOTAL", msgs.size());
    				sender.putExtra("ID", firstime);
    				PendingIntent pi = PendingIntent.getBroadcast(BtSmsService.this, alarmSign+idx, sender, 0);
     				pis.add(pi);
    			}
    			try{
    				// One sent-PendingIntent per part lets the SMS_RESULT receiver match each part
    				// by PHONE, ID, IDX and TOTAL.
    				smsManager.sendMultipartTextMessage(mPhoneNumber, null, msgs, pis, null);
    			}catch(Exception ex) {
    				Utils.writeMsg(BtSmsService.this, "Exception when send messages");
    				Utils.writeMsg(BtSmsService.this, ex);
    				for (String msg : msgs) {
    					Utils.writeMsg(BtSmsService.this, msg);
    				}
    				for (PendingIntent pi : pis) {
    					if(pi == null) {
    						Utils.writeMsg(BtSmsService.this, "Null pi");
    					}
    				}
    				Utils.writeMsg(BtSmsService.this, "PiSz" + pis.size());
    				String jRet = createSMSRet("ERROR_OTHER", mPhoneNumber, mSms);
					BtSmsService.sendMessage(BtSmsService.this, jRet);    				
    			}
    		} else {
    			Intent sender = new Intent(SMS_RESULT);
    			sender.putExtra("PHONE", mPhoneNumber);
    			sender.putExtra("MSG", mSms);
    			sender.putExtra("ID", firstime);
    			sender.putExtra("IDX", 0);
    			sender.putExtra("TOTAL", 1);
    			PendingIntent pi = PendingIntent.getBroadcast(BtSmsService.this, alarmSign, sender, 0);
    			try{
	    			smsManager.sendTextMessage(mPhoneNumber, null, mSms, pi, null);
    			}catch(Exception ex) {
    				Utils.writeMsg(BtSmsService.this, "Exception when send message");
    				Utils.writeMsg(BtSmsService.this, ex);
    				Utils.writeMsg(BtSmsService.this, mSms);
    				if(pi == null) {
    					Utils.writeMsg(BtSmsService.this, "Null pi");
    				}
    				String jRet = createSMSRet("ERROR_OTHER", mPhoneNumber, mSms);
					BtSmsService.sendMessage(BtSmsService.this, jRet);    				
    			}
    		}
    	}
    }
    
    /**
     * Worker that owns connecting and writing for one target address. Other threads hand it
     * strings through addMessage, and its loop moves them into the shared mMessageQueue and writes
     * them for as long as mSendThrd still refers to it.
     */
    private class SendThread extends Thread {
    	String mAddr = null;
    	/**
    	 * Wall-clock time in ms of the last connect attempt; it limits reconnects to one per
    	 * MIN_CONNECT_TIME.
    	 */
    	long   mLastConnect = 0;
    	/**
    	 * True while startSppService runs; restartSppServer reads it to refuse a restart in the
    	 * middle of a connect.
    	 */
    	private boolean mIsStarting = false;
        
        Vector<String> mMsgBuf = new Vector<String>();
    	public SendThread(String addr) {
    		mAddr = addr;
		}
    	
    	public void addMessage(String msg) {
    		synchronized (mMsgBuf) {
    			mMsgBuf.add(msg);			
			}
    	}
    	
    	public boolean isStarting() {
    		return mIsStarting;
    	}

    	/**
    	 * The interrupt is raised only while holding the mMessageQueue lock, which run holds for
    	 * its whole send pass. So it is delivered between passes, not inside one pass's two-second
    	 * waits.
    	 */
    	public void interruptSafely() {
    		synchronized (mMessageQueue) {
    			this.interrupt();
			}
    	}
    	
		public void run() {
			// Connects before the loop. On success the time and unread count are sent first;
			// otherwise the thread waits 10 s before entering the loop.
			startSppService(mAddr);
			if(checkServerStartedSync()) {
				sendAfterConnect();
			} else {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			while(mSendThrd == this) {
     			Vector<String> msgBuf;
    			
    			// The buffer is copied and cleared under mMsgBuf's own lock, so addMessage callers
    			// never wait on the mMessageQueue lock held during slow sends.
    			synchronized (mMsgBuf) {
    				msgBuf = new Vector<String>(mMsgBuf);
     				mMsgBuf.clear();
				}
    			
    			synchronized (mMessageQueue) {
    				for (String msg : msgBuf) {
						mMessageQueue.add(msg);
					}
				}

				if(mMessageQueue.size() == 0) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// After the pass, sendFailed reflects only the last message tried.
					boolean sendFailed = false;
					synchronized (mMessageQueue) {
						List<String> del = new ArrayList<String>();
						for(Iterator<String> idx = mMessageQueue.iterator(); idx.hasNext(); ) {
							String msg = idx.next();
							// Sent messages leave the queue and failed ones stay for the next
							// pass, except time and height messages, which are dropped rather than
							// retried.
							if(sendSppMessage(msg)) {
								idx.remove();
								sendFailed = false;
							} else {
								sendFailed = true;
								try {
									JSONObject jo = new JSONObject(msg);
									int type = jo.getInt("Type");
									if(type==NotificationApplication.BT_MSG_HEIGHT || type==NotificationApplication.BT_MSG_TIME) {
										idx.remove();
									} 
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
					
					if(sendFailed) {
		        		Date now = new Date();
		        		long nowTime = now.getTime();
						// Reconnects only if the last attempt was more than MIN_CONNECT_TIME (3
						// minutes) ago; otherwise it waits 10 s and tries sending again.
						if(nowTime - mLastConnect > MIN_CONNECT_TIME) {
							startSppService(mAddr);
						} else {
							try {
								Thread.sleep(10000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			// what was handed to this thread after its last pass goes on with the queue
			synchronized (mMessageQueue) {
				mMessageQueue.addAll(mMsgBuf);
			}
		}
		
		/**
		 * Success cancels the connection notification. Start and Fail replace it with an
		 * auto-cancelling notification whose tap fires the connection action.
		 */
		private void sendNotification(NotificationType status) {
			String content = "";
			int icon = 0;
			if(status == NotificationType.Success)
			{
				mNM.cancel(NOTIFICATION_ID);
			}
			else
			{
				if (status == NotificationType.Fail) {
					icon = R.drawable.sms_notify_fail;
	            	content = getString(R.string.turn_on_bluetooth);
				}
				else if(status == NotificationType.Start) {
					icon = R.drawable.sms_notify_connect;
	            	content = getString(R.string.buletooth_connect);
				}	
				
				String title = getString(R.string.app_name);
		    	Notification notification = new Notification(icon, title, System.currentTimeMillis());
		    	notification.sound = null;
		    	notification.vibrate = new long[]{};
		    	notification.flags = Notification.FLAG_AUTO_CANCEL;		    	
		    	
				Intent intent = new Intent("com.lannelio.wwm5.action.connection");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	PendingIntent pt = PendingIntent.getActivity(BtSmsService.this, 0, intent, 0);
		    	notification.setLatestEventInfo(BtSmsService.this, title, content, pt);
		    	mNM.notify(NOTIFICATION_ID, notification);
			}
		}
		
    	/**
    	 * Connects the RFCOMM socket to addr, or to the stored address when addr is null, then
    	 * writes CONNECT_MSG and starts a fresh ServerThread. Runs on this SendThread and blocks
    	 * inside connect.
    	 */
    	private void startSppService(String addr) {
    		mIsStarting = true;
    		Date now = new Date();
    		mLastConnect = now.getTime();
    		if(addr == null) {
    			addr = mApp.getBluetoothConf().getBluetoothAddress();
    		}

    		if(addr != null) {
				sendNotification(NotificationType.Start);
    		}
    		
    		Utils.writeMsgD(BtSmsService.this, "startSppService:\t" + addr + "\n");
    		
    		// A socket to a different device is closed so a new one is created below; a socket to
    		// the same device is reused.
    		if (mClientSocket != null) {
    			BluetoothDevice currentDev = mClientSocket.getRemoteDevice();
    			String currentAddr = currentDev.getAddress();
    			if(!currentAddr.equals(addr)) {
    				closeBluetoothSockets();
    			}
    		}
    		
    		BluetoothDevice defaultDevice = null;
    		if(addr != null) {
    			defaultDevice = mBtAdapter.getRemoteDevice(addr);
    		}
    		
    		// An unknown address returns here without setting the alarm that every other outcome
    		// schedules at the end.
    		if(defaultDevice == null) {
    			sendNotification(NotificationType.Fail);
    			mIsStarting = false;
    			Utils.writeMsgD(BtSmsService.this, "startSppService failed: null device\n");
    			return;
    		}
    		
    		// The chosen device becomes the stored default, so later calls with a null address
    		// reconnect to it.
    		mApp.getBluetoothConf().setBluetoothAddress(defaultDevice.getAddress(), defaultDevice.getName());
    		
    		try {
				if (mClientSocket == null) {
					UUID uuid = UUID.fromString(BLUETOOTH_SPP_UUID);
					mClientSocket = defaultDevice.createRfcommSocketToServiceRecord(uuid);
				}
				
				if (mClientSocket != null) {
					// Discovery is cancelled first because an ongoing scan slows RFCOMM connection
					// setup.
					mBtAdapter.cancelDiscovery();
					mClientSocket.connect();
					mInputStream = mClientSocket.getInputStream();
					mOutputStream = mClientSocket.getOutputStream();
				} else {
					Utils.writeMsgD(BtSmsService.this, "startSppService failed:\t null client\n");
				}
				
				if(mOutputStream == null || mInputStream == null) {
					closeBluetoothSockets();
					Utils.writeMsgD(BtSmsService.this, "startSppService failed:\t null stream\n");
					sendNotification(NotificationType.Fail);
				} else {
					// CONNECT_MSG is the first data written on each new connection. Any previous
					// reader is interrupted and replaced; it also leaves its loop because
					// mServerThrd no longer refers to it.
					mOutputStream.write(CONNECT_MSG.getBytes());
					setServerStateSync(true);
					if(mServerThrd != null) {
						mServerThrd.interrupt();
						mServerThrd = null;
					}
					mServerThrd = new ServerThread();
					mServerThrd.start();
					Utils.writeMsgD(BtSmsService.this, "startSppService success\n");
					sendNotification(NotificationType.Success);
				}
			} catch (IOException e) {
				e.printStackTrace();
				closeBluetoothSockets();
				sendNotification(NotificationType.Fail);
				Utils.writeMsgD(BtSmsService.this, "startSppService failed:\t Exception\n");
				Utils.writeMsgD(BtSmsService.this, e);
			} catch (Exception e) {
				e.printStackTrace();
				closeBluetoothSockets();
				sendNotification(NotificationType.Fail);
				Utils.writeMsg(BtSmsService.this, "startSppService failed:\t Exception\n");
				Utils.writeMsg(BtSmsService.this, e);
			}
    		// The repeating ALARM_NOTICE alarm is set after both success and failure.
    		setAlarm(BtSmsService.this);
    		mIsStarting = false;
    	}
    	
    	/**
    	 * Sends the current time, syncs calendar events and sends the unread Gmail count. Any
    	 * exception is only logged, so the send loop still starts.
    	 */
    	private void sendAfterConnect() {
    		try {
	    		String timeMsg = createTime();
	 			sendSppMessage(timeMsg);
	 			
	 			// sync calendar events
	 			mApp.getGmailConf().getCalendarHdl().syncCalendarEvents();
	 			
	 			// send init msg
	 			String unread = mApp.getGmailConf().getGmailHdl().getUnreadGmailCount();
	 			sendSppMessage(unread);
    		} catch(Exception e) {
    			e.printStackTrace();
    			Utils.writeMsg(BtSmsService.this, "send after connect failed:\t Exception\n");
				Utils.writeMsg(BtSmsService.this, e);	
    		}
    	}
    	
    	/**
    	 * Writes msg in the platform default charset, and only while the started flag is set. Each
    	 * successful write is followed by a 2 s pause, so a send pass over n queued messages keeps
    	 * the queue lock for at least 2n seconds. An IOException clears the started flag, so later
    	 * messages fail at once until a reconnect.
    	 */
    	private boolean sendSppMessage(String msg) {
    		boolean sendSuccess = false;
    		Date now = new Date();
			if(mOutputStream == null) {
				setServerStateSync(false);	
			} else if (checkServerStartedSync()) { 
				try {
					byte[] bytes = msg.getBytes();
					mOutputStream.write(bytes);	        				
					Utils.writeMsgD(BtSmsService.this, "sendSppMessage:\t" + now + " " + msg + "\n");
					Thread.sleep(2000);
					sendSuccess = true;
				} catch (InterruptedException e) {		
					Utils.writeMsgD(BtSmsService.this, "Exception when send, 679\n");
					Utils.writeMsgD(BtSmsService.this, e);	
				} catch (IOException e) {
					Utils.writeMsgD(BtSmsService.this, "Exception when send, 683\n");
					Utils.writeMsgD(BtSmsService.this, e);
					setServerStateSync(false);	
				}
			}
			return sendSuccess;
    	}
    	
    	/**
    	 * Replaces the shared static alarmSender: the previous alarm is cancelled, then
    	 * ALARM_NOTICE repeats every ALARM_REPEAT (10 minutes). A trigger time of 0 under
    	 * RTC_WAKEUP is already past, so the first broadcast fires right away.
    	 */
    	private void setAlarm(Context context) {
            AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            if(alarmSender != null) {
            	alarm.cancel(alarmSender);
            	alarmSender = null;
            }
    		Intent sender = new Intent(ALARM_NOTICE);
    		long firstime = SystemClock.elapsedRealtime();
    		int alarmSign = (int) firstime;
            alarmSender = PendingIntent.getBroadcast(context, alarmSign, sender, 0);
            alarm.setRepeating(AlarmManager.RTC_WAKEUP,
                    0, ALARM_REPEAT, alarmSender);
    	}
	}
    
	/**
	 * Reads the socket in chunks of up to 100 bytes and scans for the frame header with its own
	 * status. Once a header matches, it passes the remaining bytes to an SmsMsg.
	 */
	private class ServerThread extends Thread
    {
		String mReturnCode = null;
		int status = 0;
		
		public String getReturnCode() {
			return mReturnCode;
		}

		public void run() {
			Utils.writeMsgD(BtSmsService.this, "ServerThread start success\n");
			SmsMsg ret = null;
			// Loops until the input stream is gone or another thread replaces or clears
			// mServerThrd.
			while(mInputStream != null && mServerThrd == this) {
				boolean exceptioned = false;
				try {
					byte[] buffer = new byte[100];
					int len = mInputStream.read(buffer);
					Utils.writeMsgD(BtSmsService.this, "msg.txt", buffer, len);
					int i=0;
					// Header scanning runs only while no frame is open. Once a frame is open, ret
					// stays set across reads, and every byte of later chunks goes to it.
					while(i<len && ret == null) {
						ret = feedByte(buffer[i]);
						i++;
					}
					if(ret != null) {
						Utils.writeMsgD(BtSmsService.this, "ServerThread new message? \n");
						// feedBytes takes i as the start and len as the end index; a null result
						// means the frame has finished.
						ret = ret.feedBytes(buffer, i, len);
					}
				} catch (IOException e1) {
					Utils.writeMsgD(BtSmsService.this, "ServerThread exception get\n");
					Utils.writeMsgD(BtSmsService.this, e1);	
					exceptioned = true;
				} catch (Exception e) {
					Log.e(TAG, "BSS: failed with unknow exception");
					exceptioned = true;
					Utils.writeMsg(BtSmsService.this, "Exception when read instructions");
					Utils.writeMsg(BtSmsService.this, e);		
				}
				// After a read error the loop waits 10 s before reading again.
				if(exceptioned) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
			// The reference is cleared only if no newer reader has been installed.
			if(mServerThrd == this) {
				mServerThrd = null;
			}
			Utils.writeMsgD(BtSmsService.this, "ServerThread exited\n");
		}
		
		// frame: 00 00 01, phone length, phone number, sms length (2 bytes), sms, 00 00
		private SmsMsg feedByte(byte b) {
			SmsMsg ret = null;
			if(status==0) {
				if(b==0) {
					status = 1;
				} else {
					status = 0;
				}
			} else if (status==1) {
				if(b==0) {
					status = 2;
				} else {
					status = 0;
				}
			} else if (status==2) {
				if(b==1) {
					status = 0;
					ret = new SmsMsg();
				} else if(b==0) {
					status = 1;
				} else {
					status = 0;
				}
			}
    		
			return ret;
		}
    }
    
    private static int mSysApiVer = 0;
    private NotificationApplication mApp = null;
    private static final String RETURN_CODE = "MTKSPP60v1";
    /**
     * Handshake string written right after each successful connect.
     */
    private final static String CONNECT_MSG = "MTKSPPForMMI";
    /**
     * Static so that the static restart and stop helpers can cancel the alarm a SendThread set.
     */
    private static PendingIntent alarmSender = null;
    /**
     * 3 * 60 * 1000 = 180000 ms, the minimum gap between reconnect attempts.
     */
    private final static int MIN_CONNECT_TIME = 3 * 60 * 1000;
    /**
     * 10 * 60 * 1000 = 600000 ms between ALARM_NOTICE broadcasts.
     */
    private final static int ALARM_REPEAT = 10 * 60 * 1000;
      
    public final static String ALARM_NOTICE = "com.weimi.ALARM_NOTICE";
    public final static String HEIGHT_NOTICE = "com.weimi.HEIGHT_NOTICE";
    public final static String SMS_RESULT = "com.weimi.SMS_SEND_RESULT";
     
	/**
	 * Shared outgoing queue. Writers lock the list itself, and SendThread also holds that lock for
	 * a whole send pass.
	 */
	private List<String> mMessageQueue = new ArrayList<String>();
	private final int NOTIFICATION_ID = 1;
	private final int SPP_NOTIFICATION_ID = 2;
	static final String ACTION_SMS_SENT_RESULT = "com.lannelio.wwm5.sms.sent";
	static final String ACTION_SMS_DELIVERY_RESULT = "com.lannelio.wwm5.sms.delivery";
	
	/**
	 * Request codes carried in EXTRA_REQUEST and reused as Handler message codes. MSG_NONE shares
	 * the value 1 with MSG_START_BLUETOOTH, so a request of 1 is treated as a start.
	 */
	private static final int MSG_NONE = 1;
	private static final int MSG_START_BLUETOOTH = 1;
	private static final int MSG_SEND_BLUETOOTH = 2;
	private static final int MSG_START_SPP_SERVER = 3;
	private static final int MSG_STOP_SPP_SERVER = 4;	
	private static final int MSG_REFRESH_REQUEST = 5;	
	private static final int MSG_NEW_SMS = 6;
	private static final int MSG_HEIGHT_REQUEST = 7;
	private static final int MSG_SYNC_CALENDARS = 9;
	private static final int MSG_REPORT_REMINDER = 10;
	private static final int MSG_RESTART_SPP_SERVER = 11;
	
    private static final int MSG_IND_NEW_MESSAGE        = 1003;
    private static final int MSG_IND_SYSTIME_TICK       = 1004;
    private static final int MSG_IND_SMS_SENT		    = 1005;
    private static final int MSG_IND_SMS_DELIVERY	    = 1006;
    private static final int MSG_IND_NEW_SMS_COUNT	    = 1007;
    private static final int MSG_IND_GMAIL_ICON 	    = 1008;
    private static final int MSG_IND_CALENDAR_INFO      = 1009;
    private static final int MSG_IND_WEATHER_TODAY_INFO = 1010;	
    private static final int MSG_IND_WEATHER_TOMORROW_INFO = 1011;	
    private static final int MSG_IND_ALARM = 1012;	
    
    private static final String EXTRA_REQUEST = "request";
    static final String EXTRA_SPP_REQUEST = "request";
    static final String REQUEST_START_SPP_SERVER = "start_spp_server";
    static final String REQUEST_IND_NEW_MESSAGE = "ind_new_message";
    static final String REQUEST_IND_SYSTEM_TIME = "ind_sys_time";
    public static final String REQUEST_IND_GMAIL_ICON = "ind_gmail_icon";
    public static final String REQUEST_IND_CALENDAR = "ind_calendar_event";
    public static final String EXTRA_CALENDAR_INFO = "calendar_info";
    public static final String REQUEST_IND_WEATHER_TODAY = "ind_weather_today";
    public static final String EXTRA_WEATHER_TODAY_INFO = "weather_today_info";
    public static final String REQUEST_IND_WEATHER_TOMORROW = "ind_weather_tomorrow";
    public static final String EXTRA_WEATHER_TOMORROW_INFO = "weather_tomorrow_info";
    public static final String REQUEST_IND_ALARM = "ind_alarm";
	public static final String EXTRA_UNREAD_COUNT = "unread_count";
	public static final String DATA_BT_ADDR = "DATA_BT_ADDR";
    public static final String DATA_BT_MSG = "DATA_BT_MSG";
    
    native private String getSourceString();
    native private String getEncodedString(String str);
    
	private BluetoothAdapter mBtAdapter;
	private BluetoothSocket mClientSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;		
	/**
	 * Read and written only through the class-locked helpers setServerStateSync and
	 * checkServerStartedSync.
	 */
	private static boolean mSppServerStarted = false;
    	
	private PendingIntent mPIntent;
	private Notification  mSppNotification;
	private NotificationManager mNM;
	private HandlerThread mHandlerThread;
	private BtSppHandler mHandler;
	private SmsObserver mSmsObserver;
	private SmsObserver mMmsObserver;
	
	/**
	 * Volatile because worker loops compare these references to themselves to learn when they have
	 * been replaced or cleared.
	 */
	private static volatile Thread mServerThrd = null;
	private static volatile SendThread mSendThrd = null;
	
	private boolean mIsOnDestroy;

	/**
	 * Frame 1 of a fresh stack trace is the caller, so this returns the caller's source line, or a
	 * negative value when none is recorded.
	 */
	static int __LINE__() {
		StackTraceElement ste = new Throwable().getStackTrace()[1]; 
		return ste.getLineNumber();
	}
	
	private RefreshMessagesTask mRefreshTask = null;
	
	private static void setServerStateSync(boolean state)
	{
		// The class lock makes the flag consistent across the handler, sender and reader threads.
		synchronized(BtSmsService.class)
		{
			mSppServerStarted = state;
		}
	}
	
	public static boolean checkServerStartedSync()
	{
		synchronized(BtSmsService.class)
		{
			return mSppServerStarted;
		}
	}
	
	/**
	 * Before any SendThread exists, strings go straight into mMessageQueue. Afterwards they are
	 * buffered in the thread and merged into the queue on its next pass.
	 */
	private void sendSppMessage(String msg)
	{
		if(mSendThrd == null) {
			synchronized (mMessageQueue) {
				mMessageQueue.add(msg);
			}
		} else {
			mSendThrd.addMessage(msg);
		}
	}
	
	private void updateHeight()
	{
		// A height message is built only while the adapter is on, from a height of 0 and the
		// current weather; a null result sends nothing.
		if(mBtAdapter.isEnabled())
		{
			double height = 0;
			WeatherInfo wi = mApp.getWeatherConf().getCurrent();
			String ret = HeightFunc.createHeight(height, wi);
			if(ret != null)
				sendSppMessage(ret);
		}
	}
	
	private void refreshMessage()
	{
		if(mBtAdapter.isEnabled()) {
			// Only one refresh task runs at a time; onPostExecute clears mRefreshTask when the
			// task ends.
			if (mRefreshTask != null) {
				Date start = mRefreshTask.getStartTime();
				Date now = new Date();
				// cancel a refresh that has been running for more than 20 minutes
				if (now.getTime() - start.getTime() > 1200000L
						&& mRefreshTask != null) {
					// cancel(true) keeps onPostExecute from running for that task, so the field is
					// cleared here instead.
					mRefreshTask.cancel(true);
					mRefreshTask = null;
				}
			}
			if (mRefreshTask == null) {
				mRefreshTask = new RefreshMessagesTask();
				mRefreshTask.execute("");
			}
		}
	}
	
	/**
	 * Refresh task: fetches account, push, Twitter, mail and weather data on a background thread,
	 * then queues the results for the device.
	 */
	private class RefreshMessagesTask extends AsyncTask<String, String, String> {
		Date mStartTime;
		
		public RefreshMessagesTask() {
			mStartTime = new Date();
		}
		
		public Date getStartTime() {
			return mStartTime;
		}
		
		@Override
		protected String doInBackground(String... params) {
			AccountFunc.chooseUrl();
			AccountFunc.uploadErrLog(mApp);
			// An update link is fetched only while none is stored. Once one is stored, every
			// refresh posts the update notification again.
			if(mApp.getAccountConf().getLink() == null) {
				String link = AccountFunc.update(mApp);
				mApp.getAccountConf().setLink(link);
			}
			if(mApp.getAccountConf().getLink() != null) {
				Notification update = new Notification();
				update.icon = R.drawable.sms_notify;
		    	update.flags |= Notification.FLAG_AUTO_CANCEL;
        	
		    	String link = mApp.getAccountConf().getLink();
		    	Uri uri = Uri.parse(link);
		    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	Resources res = mApp.getResources();
		    	PendingIntent pintent = PendingIntent.getActivity(mApp, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    	update.setLatestEventInfo(mApp, res.getText(R.string.app_name), res.getText(R.string.new_version_update), pintent);
        	
		    	// This notice and the push message below both use the id R.string.app_name, so a
		    	// push message replaces the update notice.
		    	mNM.notify(R.string.app_name, update);
			}
			
			PushMsg pm = null;
			if(mApp.getAccountConf().needPush()) {
				pm = AccountFunc.pushMsg(mApp.getAccountConf().getUid(), mApp);
			}
			if(pm != null ) {
				mApp.getAccountConf().addPushMsg(pm);
				
				Notification message = new Notification();
				message.icon = R.drawable.sms_notify_msg;
				message.flags |= Notification.FLAG_AUTO_CANCEL;
				
				Uri uri = Uri.parse(pm.getMessage());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Resources res = mApp.getResources();
				PendingIntent pintent = PendingIntent.getActivity(mApp, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				message.setLatestEventInfo(mApp, res.getText(R.string.new_mesasge_pushed), pm.getTitle(), pintent);
				
				mNM.notify(R.string.app_name, message);
			}
			TwitterFunc tf = mApp.getTwitterConf().getTwitter();
			if(!tf.isTwitterAuthorised()) {
				if(!mApp.getTwitterConf().loginTwitter()) {
					Log.i("NSBTS", "ERROR:\tTwitter can not login");
				}
			}
			if(tf.isTwitterAuthorised()) {
				List<TwitterFunc.TwitterMsg> tms = tf.getTwitterMsg(null);
				mApp.getTwitterConf().setNewMessages(tms);
			}
			
			List<MailInfo> mis = mApp.getMailConf().getMailInf();
			Date lastMail = mApp.getMailConf().getLastMail();
			List<String> mails = new ArrayList<String>();
			// Gathers mail newer than lastMail from every configured account.
			for(Iterator<MailInfo> iter = mis.iterator(); iter.hasNext();) {
				MailInfo mi = iter.next();
				List<String> msgs = MailFunc.fetchMails(mi, lastMail);
				mails.addAll(msgs);
			}
			// Ten or more new mails clear the stored list before the new ones are added.
			if(mails.size() >= 10) {
				mApp.getMailConf().clearMail();
			}
			for(Iterator<String> iter = mails.iterator(); iter.hasNext();) {
				String nm = iter.next();
				mApp.getMailConf().addNewMail(nm);
			}
			
			String city = mApp.getWeatherConf().getCity();
			if(city != null) {
				WeatherFunc.getWeatherByCity(city);
				WeatherInfo wi = WeatherFunc.getCurrent();
				
				mApp.getWeatherConf().setCurrent(wi);
			}
			
			if(WeatherFunc.getToday(false) == null || WeatherFunc.getTomorrow(false) == null) {
				if(WeatherFunc.init() == 1) {
					WeatherFunc.getToday(true);
					WeatherFunc.getTomorrow(true);
					WeatherFunc.getToday(false);
				}
			}
			
			sendMessagesAfterRefresh();
			
			return null;
		}
		
		/**
		 * Queues the time, today's and tomorrow's weather, then Twitter, Facebook and new-mail
		 * strings through startService, and finally builds a height message directly.
		 */
		private void sendMessagesAfterRefresh()
		{
			String timeMsg = createTime();
			
			sendMessage(mApp, timeMsg);			
			if(WeatherFunc.getToday(false) != null)
				sendMessage(mApp, WeatherFunc.getToday(false).toJson(mApp.getWeatherConf().getUnit()));
			if (WeatherFunc.getTomorrow(false) != null)
				sendMessage(mApp, WeatherFunc.getTomorrow(false).toJson(mApp.getWeatherConf().getUnit()));
			
			{
				List<String> twitters = mApp.getTwitterConf().getTwitterMessages();
				for(Iterator<String> iter = twitters.iterator(); iter.hasNext();) {
	    			String fb = iter.next();
	    			sendMessage(mApp, fb);
	    		}
			}			
			
			{
				List<String> fbmsg = mApp.getFacebookConf().getFbMsg();
	    		for(Iterator<String> iter = fbmsg.iterator(); iter.hasNext();) {
	    			String fb = iter.next();
	    			sendMessage(mApp, fb);
	    		}
			}
			
			{
				List<String> newMails = mApp.getMailConf().getNewMail();
				for(Iterator<String> iter = newMails.iterator(); iter.hasNext();) {
	    			String newMail = iter.next();
	    			sendMessage(mApp, newMail);
	    		}
			}
			
			updateHeight();
		}
		
		@Override
		protected void onPostExecute(String result) {
			FacebookFunc ffc = mApp.getFacebookConf().getFacebook();
			ffc.getFacebookUpdate(mApp.getFacebookConf().getMessage());
			
			mRefreshTask = null;
		}
	}
	
	/**
	 * Unlike startSppService, this closes the current socket first and always reconnects to the
	 * stored address. The old SendThread's loop ends because mSendThrd no longer refers to it.
	 */
	private void restartSppService()
	{
		setServerStateSync(false);
		Thread.yield();
		closeBluetoothSockets();
		if(mSendThrd != null) {
			mSendThrd.interruptSafely();
			mSendThrd = null;
		}
		mSendThrd = new SendThread(null);
		mSendThrd.start();
	}
	
	/**
	 * Replaces the sender thread; a null addr makes the new thread use the stored address.
	 */
	private void startSppService(String addr)
	{
		if(mSendThrd != null) {
			mSendThrd.interruptSafely();
			mSendThrd = null;
		}
		mSendThrd = new SendThread(addr);
		mSendThrd.start();
	}
		
	/**
	 * Static, so it reaches the service only through its field. The no-argument Handler
	 * constructor binds it to the looper of the thread that runs onCreate.
	 */
	private static class BtSppHandler extends Handler {	
		private BtSmsService service;
		private boolean CHECK_DEVICE_WITH_SEC_CODE = false;
		private boolean mClientDeviceValid = false;
		private String mLocalRandom;
		
		public BtSppHandler(BtSmsService service) {
			this.service = service;
		}
		
        @Override
        public void handleMessage(Message msg) {        	
        	if(service != null)
        	{
      
        		switch(msg.what)
        		{
        		case MSG_SEND_BLUETOOTH:
        			service.sendSppMessage((String)msg.obj);
        			break;
        		case MSG_START_SPP_SERVER:
        			service.startSppService((String)msg.obj);
        			break;
        		case MSG_STOP_SPP_SERVER:
        			{
        				Log.i(TAG, "BSS: recv MSG_STOP_SPP_SERVER");
        				service.stopSelf();
        			}
        			break;
        		case MSG_REFRESH_REQUEST:
        			service.refreshMessage();
        			break;
        		case MSG_HEIGHT_REQUEST:
        			service.updateHeight();
        			break;
        		case MSG_RESTART_SPP_SERVER:
         			service.restartSppService();
        			break;
        		// Posted by the SMS and MMS content observers. Each unread SMS string returned
        		// goes back to the device through startService.
        		case MSG_NEW_SMS:
        			{
        				List<String> msgs = SmsConf.refreshUnreadSms(service);
        				if(msgs != null) {
	        				for (String sms : msgs) {
	        					BtSmsService.sendMessage(service, sms);
	        				}
        				}
        			}
        			break;
        		default:
        			break;
        		}
        	}
        }
	}
	
	/**
	 * Writes two lowercase hex digits per byte, each preceded by a space: bytes 0x0A and 0xFF give
	 * " 0a ff". The masks keep only the low 8 bits of negative bytes.
	 */
	static String getReadableHexString(byte[] bytes) {    
        StringBuilder sb = new StringBuilder();  
        for (byte b : bytes) {  
            sb.append(' ');
        	sb.append(Integer.toHexString((b >> 4) & 0x0f));  
        	sb.append(Integer.toHexString(b & 0x0f));  
        }  
        return sb.toString();
    }	
	
	@Override
    public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
    }
	
	/**
	 * Sets up the adapter, handler and notification manager before anything can post messages. It
	 * then goes foreground, starts a connection unless one is marked started, and watches the SMS
	 * and MMS providers.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i(TAG, "BSS: creating service ...");
		
		mApp = (NotificationApplication) getApplicationContext();
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandlerThread = new HandlerThread("bt_handler_thread");
		mHandlerThread.start();		
		mHandler = new BtSppHandler(this);
		
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		if(SHOW_NOTIFY_ICON)
		{
	    	Notification n = new Notification();	    	
	    	n.icon = R.drawable.sms_notify;
	    	n.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	mPIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);	    
	    	Resources res = getResources();
	    	n.setLatestEventInfo(this, res.getText(R.string.app_name), res.getText(R.string.bt_sms_running), mPIntent);			
	    	
	    	mSppNotification = n;
	    	startForeground(SPP_NOTIFICATION_ID, mSppNotification);
		}

		// startSppService(null) makes the new SendThread connect to the stored address.
		if(!checkServerStartedSync())
		{
			startSppService(null);
		}
		
		// register observers for sms and mms changes
		Uri uri = Uri.parse("content://sms");
		ContentResolver cr = getContentResolver();
		mSmsObserver = new SmsObserver(mHandler, MSG_NEW_SMS, uri, "SMSChanged");
		cr.registerContentObserver(uri, true, mSmsObserver);
		
		uri = Uri.parse("content://mms-sms/conversations?simple=true");
		mMmsObserver = new SmsObserver(mHandler, MSG_NEW_SMS, uri, "MMSChanged");
		cr.registerContentObserver(uri, true, mMmsObserver);
		
		
		mSysApiVer = Build.VERSION.SDK_INT;
		Log.i(TAG,"BSS: system api level = "+mSysApiVer);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	super.onStartCommand(intent, flags, startId);
    	if(intent != null)
    	{
    		// With no adapter, or with Bluetooth off, only a stop request is acted on, and only
    		// while the connection is marked started. A missing extra defaults to 1.
    		if((mBtAdapter == null) || (mBtAdapter.isEnabled() == false))
    		{    		
				if(checkServerStartedSync()) {
					int req = intent.getIntExtra(EXTRA_REQUEST, 1);
					if (MSG_STOP_SPP_SERVER == req) {
						mHandler.sendEmptyMessage(MSG_STOP_SPP_SERVER);
					}
				}
			}
    		else
    		{
        		int request = intent.getIntExtra(EXTRA_REQUEST, -1);
    			Message msg = new Message();
    			switch(request)
    			{
    			// This start takes its address from DATA_BT_ADDR. MSG_START_SPP_SERVER below
    			// passes no address, so the stored one is used.
    			case MSG_START_BLUETOOTH:
    				msg.what = MSG_START_SPP_SERVER;
    				msg.obj = intent.getStringExtra(DATA_BT_ADDR);
    				mHandler.sendMessage(msg);
    				break;
    			case MSG_SEND_BLUETOOTH:
    				msg.what = MSG_SEND_BLUETOOTH;
    				msg.obj = intent.getStringExtra(DATA_BT_MSG);
    				mHandler.sendMessage(msg);
    				break;    				
    			case MSG_START_SPP_SERVER:
					msg.what = MSG_START_SPP_SERVER;
					mHandler.sendMessage(msg);
    				break;
    			case MSG_STOP_SPP_SERVER:
    				msg.what = MSG_STOP_SPP_SERVER;
    				mHandler.sendMessage(msg);
    				break;
    			case MSG_REFRESH_REQUEST:
    				msg.what = MSG_REFRESH_REQUEST;
    				mHandler.sendMessage(msg);
    				break;
    			case MSG_RESTART_SPP_SERVER:
    				msg.what = MSG_RESTART_SPP_SERVER;
    				mHandler.sendMessage(msg);
    				break;
    			case MSG_HEIGHT_REQUEST:
    				msg.what = MSG_HEIGHT_REQUEST;
    				mHandler.sendMessage(msg);
    				break;
    			
    			default:
    				break;
    			}
    		}
		
    		if(mSysApiVer < 0 && mSysApiVer >= 7)
    			return START_REDELIVER_INTENT;
    		else
    			return START_STICKY;
    	}
    	else
    	    return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Closes and drops the socket, then clears the started flag so sendSppMessage fails until the
	 * next connect. Called from both the service and its worker threads.
	 */
	private void closeBluetoothSockets() 
	{
		try
		{
			if(mClientSocket != null)
				mClientSocket.close();		
			mClientSocket = null;
			
			Utils.writeMsgD(mApp, "Bluetooth Closed");
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			Utils.writeMsg(mApp, e);
		}
		setServerStateSync(false);
		Thread.yield();
	}
	
	/**
	 * Clears the started flag first so in-flight sends stop, then closes the socket so the
	 * reader's blocked read fails. Clearing both worker references ends their loops.
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "BSS: calling onDestroy ...");
		mIsOnDestroy = true;
		setServerStateSync(false);
		Thread.yield();

		if(SHOW_NOTIFY_ICON)
		{
			stopForeground(true);
		}
		closeBluetoothSockets();
		if(mSendThrd != null) {
			mSendThrd.interruptSafely();
			mSendThrd = null;
		}
		mServerThrd = null;
		getContentResolver().unregisterContentObserver(mSmsObserver);
		getContentResolver().unregisterContentObserver(mMmsObserver);
		mHandlerThread.quit();

		super.onDestroy();
		Log.i(TAG, "BSS: service destroyed");
	}
	
	/**
	 * Sends the start request only while the started flag is clear.
	 */
	public static void startSppServer(Context context)
	{
		Log.v(TAG, "BSS: request starting server ...");
		if(!checkServerStartedSync()) {
			Intent intent = new Intent(context, BtSmsService.class);
			intent.putExtra(EXTRA_REQUEST, MSG_START_SPP_SERVER);
			context.startService(intent);
		}
	}
	
	public static void restartSppServer(Context context)
	{
		Log.v(TAG, "BSS: request restarting server ...");
		// A restart is refused while a SendThread is in the middle of connecting. Otherwise the
		// alarm is cancelled, and the new connect attempt sets it again.
		if(mSendThrd!=null && mSendThrd.isStarting()) {
			Log.e(TAG, "Abort stop for it is in progress");
		} else {
            AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            if(alarmSender != null) {
            	alarm.cancel(alarmSender);
            	alarmSender = null;
            }
			Intent intent = new Intent(context, BtSmsService.class);
			intent.putExtra(EXTRA_REQUEST, MSG_RESTART_SPP_SERVER);
			context.startService(intent);
		}
	}
	
	/**
	 * The stop request goes out only while the connection is marked started, but the alarm is
	 * cancelled either way.
	 */
	public static void stopSppServer(Context context) 
	{
		Log.v(TAG, "BSS: request stopping server ...");
		if(checkServerStartedSync())
		{
			Intent intent = new Intent(context, BtSmsService.class);
			intent.putExtra(EXTRA_REQUEST, MSG_STOP_SPP_SERVER);
			context.startService(intent);
		} 
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if(alarmSender != null) {
        	alarm.cancel(alarmSender);
        	alarmSender = null;
        }
	}
	
	/**
	 * Every outgoing string takes this path through startService, onStartCommand and the handler,
	 * so callers on any thread can use it.
	 */
	public static void sendMessage(Context context, String msg) {
		Intent intent = new Intent(context, BtSmsService.class);
		intent.putExtra(EXTRA_REQUEST, MSG_SEND_BLUETOOTH);
		intent.putExtra(DATA_BT_MSG, msg);
	  	context.startService(intent);
	}
  	
  	public static void sendHeightMessage(Context context)
  	{
		Intent intent = new Intent(context, BtSmsService.class);
		intent.putExtra(EXTRA_REQUEST, MSG_HEIGHT_REQUEST);
	  	context.startService(intent);
  	}
	
	public static void refreshMessage(Context context)
	{
		Intent intent = new Intent(context, BtSmsService.class);
		intent.putExtra(EXTRA_REQUEST, MSG_REFRESH_REQUEST);
	  	context.startService(intent);	
	}
  	
	public static void reportCalendarReminder(Context context)
	{
		if (checkServerStartedSync()) {
			Intent intent = new Intent(context, BtSmsService.class);
			intent.putExtra(EXTRA_REQUEST, MSG_REPORT_REMINDER);
		  	context.startService(intent);
		}	
	}
	
	/**
	 * Builds a JSON object with Type set to BT_MSG_TIME and T set to the current time string. A
	 * JSONException leaves only the keys set so far.
	 */
	public static String createTime() {
		Date now = new Date();
		JSONObject jo = new JSONObject();
		try {
			jo.put("Type", NotificationApplication.BT_MSG_TIME);
			jo.put("T", Utils.getTimeString(now));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
	
	/**
	 * Builds the SMS result JSON with keys Type, P (phone), M (text) and R (reason); for example,
	 * the reason is ERROR_OTHER when sending throws.
	 */
	public static String createSMSRet(String reason, String phoneNum, String msg) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("Type", NotificationApplication.BT_MSG_SMSRET);
			jo.put("P", phoneNum);
			jo.put("M", msg);
			jo.put("R", reason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
	
	/**
	 * States passed to SendThread.sendNotification: Start and Fail post a notice, and Success
	 * cancels it.
	 */
	private enum NotificationType {
		Start,
    	Fail,
    	Success,
	}
}
