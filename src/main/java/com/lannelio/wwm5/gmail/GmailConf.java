/*
 * Configuration of the Gmail source, kept in the "GmailConf" shared preferences as user name,
 * password and last mail time. The constructor creates the GmailHandler and CalendarEventHandler,
 * starts watching the calendar and asks AccountManager, without blocking, for Google accounts that
 * have the mail feature. The callback gives each account name to GmailHandler and fills in an
 * empty user name. startActivity opens GmailActivity when a user name is known; otherwise it keeps
 * the intent in mIntent and queries the accounts again. The callback then opens the screen, or
 * shows an alert that leads to the system Add Account screen.
 */
package com.lannelio.wwm5.gmail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.common.utils.Utils;
import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;
import com.lannelio.wwm5.mail.MailConf;

import java.io.IOException;

public class GmailConf extends MailConf implements NotificationApplication.ConfIntf {
    final static  String TAG = "BtSmsGmail";
    private static final String SPNAME = "GmailConf";
    private static final String USERNAME = "USERNAME";
    private static final String PASSWORD = "PASSWORD";
    private static final String LAST_MAIL = "LAST_MAIL";
    
    GmailHandler mGmailHdl;
    CalendarEventHandler mCalendarHdl;
    String mUserName;
    String mPassword;
    Context mContext;
    ContentResolver mContentResolver;
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    private static final String[] FEATURES_MAIL = {"service_mail"};
    private Intent mIntent = null;

    public GmailConf(Context context) {
        super(context);
        this.mContext = context;
        this.mContentResolver = this.mContext.getContentResolver();
        mGmailHdl = GmailHandler.getHandler(mContext, mContentResolver);
        mCalendarHdl = new CalendarEventHandler(mContext, mContentResolver);
        mCalendarHdl.init();
        mIntent = null;
        getAccounts(mContext);
    }

    protected int getType() {
        return NotificationApplication.BT_MSG_GMAIL;
    }

    private void getAccounts(Context context) {

        AccountManager.get(context).getAccountsByTypeAndFeatures(
                ACCOUNT_TYPE_GOOGLE, FEATURES_MAIL,
                new AccountManagerCallbackListener(context), null);
    }

    /**
     * Every account is added to GmailHandler; only the first one fills an empty user name, because
     * later ones find it non-empty.
     */
    private void onAccountResults(final Account[] accounts) {

        int len = accounts.length;
        Account ac;
        NotificationApplication na = (NotificationApplication) this.mContext.getApplicationContext();
        for (int i = 0; i < len; i++) {
            ac = accounts[i];
            String account = ac.name;
            mGmailHdl.addAccount(account);
            if (na.getGmailConf().getUserName() == null ||
                    na.getGmailConf().getUserName().trim().length() == 0) {
                na.getGmailConf().setUserName(account);
                Utils.writeMsgD(mContext, "UserName:\t" + account + "\n");
            }
        }
    }

    @Override
    public boolean save(Context context) {

        SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(USERNAME, mUserName);
        edit.putString(PASSWORD, mPassword);
        edit.putLong(LAST_MAIL, mLastMail);
        return edit.commit();
    }

    @Override
    public boolean load(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        mUserName = sp.getString(USERNAME, null);
        mPassword = sp.getString(PASSWORD, null);
        // mLastMail comes from MailConf and is 0 when nothing has been saved.
        mLastMail = sp.getLong(LAST_MAIL, 0);
        return true;
    }

    public String getName() {
        return mContext.getString(R.string.title_activity_gmail);
    }

    /**
     * Three states: both values set, only a user name, or no user name at all.
     */
    public String getSummary() {
        if (this.mUserName != null && this.mPassword != null) {
            return mContext.getString(R.string.gmail_set_text);
        } else if (mUserName != null) {
            return mContext.getString(R.string.gmail_not_set_text);
        } else {
            return mContext.getString(R.string.gmail_account_not_exists);
        }
    }

    public void startActivity(Context context) {
        // mIntent is the pending request: it is cleared right away when the screen can open now,
        // or left for the account callback.
        this.mIntent = new Intent(context, GmailActivity.class);
        if (this.getUserName() != null) {
            context.startActivity(mIntent);
            mIntent = null;
        } else {
            getAccounts(context);
        }

    }

    /**
     * Always reports off.
     */
    public boolean isStatusOn() {

        return false;
    }

    public String getUserName() {
        return mUserName;
    }
    public String getPassword() {
        return mPassword;
    }

    public void setUserName(String sz) {
        int idx = sz.indexOf('@');
        mUserName = idx > 0 ? sz.substring(0, idx) : sz;
    }

    public void setPassword(String passWord) {
        mPassword = passWord;

    }

    public CalendarEventHandler getCalendarHdl() {
        return mCalendarHdl;
    }

    public GmailHandler getGmailHdl() {
        return mGmailHdl;
    }

    public int getIcon() {
        return R.drawable.icon_gmail;
    }

    private class AccountManagerCallbackListener extends Handler implements AccountManagerCallback<Account[]> {

        final int OPEN_ACCOUNT = 1;
        Context mContext;

        AccountManagerCallbackListener(Context context) {
            this.mContext = context;
        }

        /**
         * On failure the error is logged and accounts stays null, but a pending screen request is
         * still handled; mIntent is then cleared, so each request is served at most once.
         */
        public void run(AccountManagerFuture<Account[]> future) {
            Account[] accounts = null;
            try {
                accounts = future.getResult();
            } catch (OperationCanceledException oce) {
                Log.e(TAG, "GS: got OperationCanceledException", oce);
            } catch (IOException ioe) {
                Log.e(TAG, "GS: got IOException", ioe);
            } catch (AuthenticatorException ae) {
                Log.e(TAG, "GS: got AuthenticatorException", ae);
            }
            if (accounts != null) {
                onAccountResults(accounts);
            }
            if (GmailConf.this.mIntent != null) {
                if (GmailConf.this.getUserName() != null) {
                    mContext.startActivity(GmailConf.this.mIntent);
                } else {
                    Message msg = new Message();
                    msg.what = OPEN_ACCOUNT;
                    msg.setTarget(this);
                    // Needs the context given to startActivity to be an Activity, otherwise this
                    // cast throws ClassCastException.
                    Utils.showAlert((Activity) mContext, R.string.app_name, R.string.gmail_account_not_set, msg);
                }

            }
            GmailConf.this.mIntent = null;

        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OPEN_ACCOUNT: {
                    // Reached when the alert shown above returns its message through this handler.
                    openAccount();
                    break;
                }
                default:
                    break;
            }
        }

        private void openAccount() {
            // Opens the system Add Account screen; if no activity handles it, an alert is shown
            // instead.
            Intent intent = new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT);
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Utils.showAlert((Activity) mContext, R.string.app_name, R.string.gmail_account_not_installed);
            }
        }

    }


}
