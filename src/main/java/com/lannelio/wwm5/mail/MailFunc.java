/*
 * Logs in to a POP3 or IMAP inbox with JavaMail, either to test an account or to read its most
 * recent messages. Each message becomes a compact JSON string with type, subject, time, sender
 * address, body text, account name and read state. fetchMails and checkMail pick the protocol from
 * the MailInfo type. Both fetch paths hand every message to parseMessage, which skips messages
 * dated before lastDate and gets the text from parseContent. All methods change the process-wide
 * system properties before creating the session.
 */
package com.lannelio.wwm5.mail;

import android.text.Html;
import android.text.Spanned;

import com.common.utils.Utils;
import com.lannelio.wwm5.NotificationApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.search.FlagTerm;

import org.json.JSONException;
import org.json.JSONObject;

public class MailFunc  extends Authenticator{
	
	/**
	 * Any type other than POP3 or IMAP gives an empty list. A connection or protocol failure also
	 * gives an empty list, because the helpers catch it themselves.
	 */
	public static List<String> fetchMails(MailInfo mi, Date lastDate) {
		List<String> ret = new ArrayList<String>();
		if (mi.getType() == MailInfo.MAIL_TYPE_POP3) {
			ret = fetchPop3Mails(mi.getHost(), mi.getPort(), mi.getUserName(), mi.getPassword(), mi.getMailName(), lastDate);
		} else if (mi.getType() == MailInfo.MAIL_TYPE_IMAP) {
			ret = fetchIMapMails(mi.getHost(), mi.getPort(), mi.getUserName(), mi.getPassword(), mi.getMailName(), lastDate);
		}
		return ret;
	}

	/**
	 * Result codes: 1 means login and folder open worked, 0 means a MessagingException whose next
	 * exception is not an IOException, -1 means no provider or an I/O cause, and -2 means an
	 * unknown account type.
	 */
	public static int checkMail(MailInfo mi) {
		int ret = -2;
		if (mi.getType() == MailInfo.MAIL_TYPE_POP3) {
			ret = checkPop3Mails(mi.getHost(), mi.getUserName(), mi.getPassword(), mi.getPort());
		} else if (mi.getType() == MailInfo.MAIL_TYPE_IMAP) {
			ret = checkIMapMails(mi.getHost(), mi.getUserName(), mi.getPassword(), mi.getPort());
		}
		return ret;
	}

	private static int checkIMapMails(String imapServer, String userName, String pwd, int port) {
		int ret = 1;
		Properties props = System.getProperties();
		props.setProperty("mail.store.protocol", "imap");
		props.setProperty("mail.imap.starttls.enable", "true");
		try {
			Session session = Session.getDefaultInstance(props, null);
			Store store = session.getStore("imap");
			store.connect(imapServer, port, userName, pwd);// 登陆邮箱
			Folder inbox = store.getFolder("Inbox");// 获取收件箱
			inbox.open(Folder.READ_WRITE); // 读写模式
			// The search result is thrown away. The step only shows that the opened inbox accepts
			// a search.
			inbox.search(new FlagTerm(new Flags(Flags.Flag.RECENT), false));
			inbox.close(false);
			store.close();
		} catch (NoSuchProviderException e) {
			ret = -1;
			e.printStackTrace();
		} catch (MessagingException e) {
			// a server that can't be reached is a connection failure, not a wrong setup
			ret = e.getNextException() instanceof IOException ? -1 : 0;
			e.printStackTrace();
		}
		return ret;
	}


	private static List<String> fetchIMapMails(String imapServer, int port, String userName, String pwd, String mailName, Date lastDate) { 
		List<String> ret = new ArrayList<String>();
		Properties props = System.getProperties();
		props.setProperty("mail.store.protocol", "imap");
		props.setProperty("mail.imap.starttls.enable", "true");
		try {
			Session session = Session.getDefaultInstance(props, null);
			Store store = session.getStore("imap");
			store.connect(imapServer, port, userName, pwd);// 登陆邮箱
			Folder inbox = store.getFolder("Inbox");// 获取收件箱
			inbox.open(Folder.READ_ONLY); // 只读模式
			int end = inbox.getMessageCount();
			int start = 1;
			// Example with 25 messages: start is 15, so 11 messages come back as msgs[0..10]. The
			// loop below only reads indices 10 down to 1, which are the 10 newest. With 4
			// messages, start is 1 and all 4 are read.
			if (end > MailConf.MAX_MAILS) {
				start = end - MailConf.MAX_MAILS;
			}
			
			Message[] msgs = inbox.getMessages(start, end);
			try {
				// Goes from newest to oldest and reads at most MAX_MAILS messages from the array.
				for (int i = msgs.length; (i > 0) && (i > msgs.length - MailConf.MAX_MAILS); i--) {
					Message em = msgs[i - 1];
					String strMsg = parseMessage(em, mailName, lastDate);
					if (strMsg != null) {
						ret.add(strMsg);
					}
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			inbox.close(true);
			store.close();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return ret;
	}


	private static int checkPop3Mails(String pop3Server, String userName, String pwd, int port) {
		int ret = 1;
		Properties props = System.getProperties();
		props.setProperty("mail.store.protocol", "pop3");
		props.setProperty("mail.pop3.starttls.enable", "true");
		try {
			Session session = Session.getDefaultInstance(props, null);
			Store store = session.getStore();
			store.connect(pop3Server, port, userName, pwd);// 登陆邮箱
			// POP3 only exposes the single INBOX folder, reached here through the default folder.
			Folder inbox = store.getDefaultFolder().getFolder("INBOX");// 获取收件箱
			inbox.open(Folder.READ_ONLY); // 只读模式
			inbox.close(false);
			store.close();
		} catch (NoSuchProviderException e) {
			ret = -1;
			e.printStackTrace();
		} catch (MessagingException e) {
			// a server that can't be reached is a connection failure, not a wrong setup
			ret = e.getNextException() instanceof IOException ? -1 : 0;
			e.printStackTrace();
		}
		return ret;
	}


	private static List<String> fetchPop3Mails(String pop3Server, int port, String userName, String pwd, String mailName, Date lastDate) {
		List<String> ret = new ArrayList<String>();
		Properties props = System.getProperties();
		props.setProperty("mail.store.protocol", "pop3");
		props.setProperty("mail.pop3.starttls.enable", "true");
		try {
			Session session = Session.getDefaultInstance(props, null);
			Store store = session.getStore();
			store.connect(pop3Server, port, userName, pwd);// 登陆邮箱
			Folder inbox = store.getDefaultFolder().getFolder("INBOX");// 获取收件箱
			inbox.open(Folder.READ_ONLY); // 只读模式
			int end = inbox.getMessageCount();
			int start = 1;
			if (end > MailConf.MAX_MAILS) {
				start = end - MailConf.MAX_MAILS;
			}
						
			Message[] msgs = inbox.getMessages(start, end);
			try {
				for (int i = msgs.length; (i > 0) && (i > msgs.length - MailConf.MAX_MAILS); i--) {
					Message em = msgs[i - 1];// 显示最新的MAXMUM个邮件
					String strMsg = parseMessage(em, mailName, lastDate);
					if (strMsg != null) {
						ret.add(strMsg);
					}
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			inbox.close(true);
			store.close();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	private static String parseMessage(Message msg, String mailName, Date lastDate) 
							throws MessagingException, IOException, JSONException {
		// Casts to MimeMessage without a check, so a message of any other kind throws
		// ClassCastException to the caller.
		MimeMessage em = (MimeMessage) msg;
		JSONObject ret = new JSONObject();
		ret.put("Type", NotificationApplication.BT_MSG_MAIL);
		// The subject goes through Utils.limitStrLen with a limit of 30. The body text gets a
		// limit of 90 further down.
		String strSubject = Utils.limitStrLen(em.getSubject(), 30);
		ret.put("S", strSubject);
		// Falls back from the received date to the sent date, and then to the current time. A
		// message with neither date is therefore kept unless lastDate is in the future.
		Date receiveDate = em.getReceivedDate();
		if (receiveDate == null) {
			receiveDate = em.getSentDate();
		}
		if (receiveDate == null) {
			receiveDate = new Date();
		}
		// Returning null makes the fetch loops skip the message. A message dated exactly at
		// lastDate is kept.
		if (receiveDate.before(lastDate)) {
			return null;
		}
		ret.put("T", Utils.getTimeString(receiveDate));
		Address adrs[] = em.getFrom();
		String address = "";
		Address adr = null;
		InternetAddress iAdr = null;
		// Uses the first InternetAddress among the senders. If there is none, "N" stays empty.
		for (int j = 0; adrs != null && j < adrs.length; j++) {
			adr = adrs[j];
			if(adr instanceof InternetAddress) {
	            iAdr = (InternetAddress) adr;
	            address = iAdr.getAddress();
	            break;
        	}
		}
		ret.put("N", address);
		
		// parseContent gives null for a first part that is not text, and that becomes empty text
		// here.
		String sCont = parseContent(em.getContent());
		if (sCont == null) {
			sCont = "";
		}
		sCont = Utils.limitStrLen(sCont, 90);
		ret.put("M", sCont);
		
		ret.put("R", mailName);
		// A message already marked SEEN on the server gets EventType 4. All others get 1, the same
		// code MailConf uses for a new message.
		if (em.getFlags().contains(Flags.Flag.SEEN)) {
			ret.put("EventType", 4);
		} else {
			ret.put("EventType", 1);
		}
		return ret.toString();
	}
	
	/**
	 * For a Multipart, only the first body part is read. A nested multipart gives an empty string,
	 * a non-text part or a multipart with no parts gives null, and text/plain and text/html both
	 * go through Html.fromHtml. Any other content is turned into a string with toString and run
	 * through Html.fromHtml too.
	 */
	private static String parseContent(Object content) throws UnsupportedEncodingException, MessagingException, IOException {
		String ret = "";
		if(content instanceof Multipart) {
			Multipart multipart = (Multipart)content;
			MimeBodyPart mimeBodyPart = null; 
			String contype = null;
			String charSet = "UTF-8";
			InputStream in = null;
			// Only the first body part is read
			int j = 0;
			if (j < multipart.getCount()) {
				mimeBodyPart = (MimeBodyPart)multipart.getBodyPart(j);
				String disp = mimeBodyPart.getContentType();
	            disp = disp.toUpperCase();
	            if(mimeBodyPart.getContent() instanceof Multipart) return ret;
	            if (mimeBodyPart.isMimeType("text/html")) {
	                contype = "html";
	            } else if(mimeBodyPart.isMimeType("text/plain")) {
	                contype = "txt";
	            } else {
	                // Any other type ends up null below, unless the data handler's name is exactly
	                // "txt" or "html".
	                contype = mimeBodyPart.getDataHandler().getName();
	            }
	            in = mimeBodyPart.getInputStream();
	            // The charset comes from a substring match on the upper-cased Content-Type header.
	            // Example: "text/plain; charset=gbk" becomes GBK. Any charset not listed here is
	            // decoded as UTF-8.
	            if(disp.contains("GBK")) {
	                charSet = "GBK";
	            } else if(disp.contains("GB2312")) {
	                charSet = "GB2312";
	            } else if(disp.contains("GB18030")) {
	                charSet = "GB18030";
	            }
	            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	            byte[] b = new byte[1024];
	            int r = 0;
	            while((r = in.read(b, 0, b.length)) != -1) {
	                bytes.write(b, 0, r);
	            }
	            in.close();
	            ret = bytes.toString(charSet);
			}
            if ("txt".equals(contype))
            	ret = Html.fromHtml(ret).toString();
            else if("html".equals(contype)) {
            	ret = Html.fromHtml(ret).toString();
            } else {
            	ret = null;
            }
		} else {
			Spanned spanned = Html.fromHtml(content.toString());
			ret = spanned.toString();
		}
		return ret;
	}
}
