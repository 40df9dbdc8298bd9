/*
 * Checks the app's message log, msg.txt in the files directory. An uncaught exception and
 * Utils.writeMsg both append to this file, and AccountFunc.uploadErrLog sends it to the local
 * StandInServer and deletes it once the upload succeeds. Each test gets a fresh server in setUp,
 * and tearDown stops it.
 */
package com.lannelio.wwm5.account;

import static com.lannelio.wwm5.AppHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.common.utils.Utils;
import com.lannelio.wwm5.NotificationApplication;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ErrorLogTest {
	private StandInServer mServer;
	private NotificationApplication mApp;
	private File mLog;

	@Before
	public void setUp() throws Exception {
		mServer = new StandInServer().useAsProxy();
		mApp = app();
		mLog = new File(mApp.getFilesDir(), "msg.txt");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void crashesAndErrorsAreLoggedThenUploadedAndDeleted() throws Exception {
		mApp.getAccountConf().setUserInfo("crash@example.com", "x", 7);
		// Calling the default handler directly writes the crash report while the test thread keeps
		// running.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("boom"));
		Utils.writeMsg(mApp, "a note\n");
		String log = new String(Files.readAllBytes(mLog.toPath()), "UTF-8");
		assertTrue(log, log.contains("null, -1") && log.contains("IllegalStateException: boom"));
		// The note was written after the crash, so it has to be the file's tail.
		assertTrue(log.endsWith("a note\n"));
		// The bytes are captured before uploading, because a successful upload deletes the file.
		byte[] sent = Files.readAllBytes(mLog.toPath());

		assertTrue(AccountFunc.uploadErrLog(mApp));
		assertArrayEquals(sent, mServer.accounts().upload("msg_"));
		assertFalse(mLog.exists());
		// With no file left, uploadErrLog still reports success.
		assertTrue("nothing to upload", AccountFunc.uploadErrLog(mApp));
	}

	@Test
	public void aFailedUploadKeepsTheLogAndAnOversizedOneIsDropped() throws Exception {
		Utils.writeMsg(mApp, "kept\n");
		mServer.setDown("server-a.example", true);
		assertFalse(AccountFunc.uploadErrLog(mApp));
		assertTrue(mLog.exists());

		mServer.setDown("server-a.example", false);
		RandomAccessFile big = new RandomAccessFile(mLog, "rw");
		// The log is now 100001 bytes long. uploadErrLog refuses it and deletes it, and nothing
		// under "msg_" reaches the server.
		big.setLength(100001);
		big.close();
		assertFalse(AccountFunc.uploadErrLog(mApp));
		assertFalse(mLog.exists());
		assertNull(mServer.accounts().upload("msg_"));
	}
}
