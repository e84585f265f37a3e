/*
 * Drives both Cordova plugins end to end under Robolectric: a local HttpServer supplies the
 * downloads, Page sends each call through the bridge and polls for its reply, and assertions check
 * the files written, the wake lock, the dialogs and the progress scripts pushed to the page. start
 * runs before every test, so each gets a fresh server, page and latch. stop opens the latch so a
 * /slow handler still waiting can finish, then stops the server at once.
 */
package com.bookbeo.starbusmetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.renvovia.plugins.scheduleSynchronize.ScheduleSynchronize;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/* One test a job of shared/JOBS.md, each through MainActivity and Cordova's bridge, as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Seeded with 7 so every run serves the same 3000 bytes; the progress assertions expect 3000
	 * and 6000 derived from this length.
	 */
	private static final byte[] DATA = new byte[3000];
	static {
		new Random(7).nextBytes(DATA);
	}
	private final Page page = new Page();
	/**
	 * One-shot gate: a /slow handler blocks on it after the first half, and the second half is
	 * sent only once it opens.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private File db;

	/* Serves DATA at /data, DATA then (once released) DATA again at /slow, and 404 elsewhere. */
	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the bound port after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each exchange its own thread, so a /slow handler blocked on the
		// latch does not stall later requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if(!path.equals("/data") && !path.equals("/slow")) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// /slow announces 6000 bytes but sends 3000 first, so a reader sees 3000 of 6000
				// and then blocks for the rest.
				exchange.sendResponseHeaders(200, path.equals("/slow") ? 2 * DATA.length : DATA.length);
				OutputStream body = exchange.getResponseBody();
				body.write(DATA);
				body.flush();
				try {
					// If the latch is not opened within 10 seconds, the second half is never
					// written and the exchange closes short of its declared length.
					if(path.equals("/slow") && slowRelease.await(10, TimeUnit.SECONDS)) {
						body.write(DATA);
					}
				} catch(InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Path the GTFS download is expected to write, under external storage.
		db = new File(Environment.getExternalStorageDirectory(), "starbusmetro/server_sbm_gtfs.db");
		page.open();
	}

	@After
	public void stop() {
		slowRelease.countDown();
		server.stop(0);
	}

	/**
	 * The URL goes into the JSON array unescaped, so it must hold no quote or backslash.
	 */
	private String download(String url) throws Exception {
		return page.call("GtfsSynchronize", "downloadDatabase", "[\"" + url + "\"]");
	}

	private String schedule(String action, String arg) throws Exception {
		return page.call("ScheduleSynchronize", action, "[\"" + arg + "\"]");
	}

	private void grantStorage() {
		shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/* A zip whose one entry is stored with its size, or an empty zip when entry is null. */
	private static File zip(File file, String entry, byte[] data) throws Exception {
		// A STORED entry must have its size and CRC set before putNextEntry, or ZipOutputStream
		// rejects it. With a null entry, only the empty archive is written.
		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			if(entry != null) {
				ZipEntry zipEntry = new ZipEntry(entry);
				CRC32 crc = new CRC32();
				crc.update(data);
				zipEntry.setMethod(ZipEntry.STORED);
				zipEntry.setSize(data.length);
				zipEntry.setCrc(crc.getValue());
				out.putNextEntry(zipEntry);
				out.write(data);
			}
		}
		return file;
	}

	@Test
	public void job0StartRegistersBothServicesWhichRefuseJob9UnknownActions() throws Exception {
		assertEquals("https://localhost/index.html", shadowOf(page.webView).getLastLoadedUrl());
		for(String service : new String[] { "GtfsSynchronize", "ScheduleSynchronize" }) {
			// Replies read as status, callback id, then the payload; the s marks a string payload.
			String id = page.call(service, "unknownAction", "[]");
			assertEquals("F09 " + id + " sInvalid Action", page.reply(id, 1000));
		}
	}

	@Test
	public void job1DownloadReplacesOlderFileAndHoldsWakeLock() throws Exception {
		grantStorage();
		db.getParentFile().mkdirs();
		// Old content placed first, so the byte comparison below proves the download overwrites
		// the file.
		Files.write(db.toPath(), "older".getBytes());
		String id = download(base + "/data");
		assertEquals("S01 " + id + " s" + db.getPath(), page.reply(id, 10000));
		assertArrayEquals(DATA, Files.readAllBytes(db.toPath()));
		// The lock stays held after a successful download; only releaseLock or close end it, as
		// the later tests check.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void job2AllowDownloadsAndAnswersTheWaitingCall() throws Exception {
		String id = download(base + "/data");
		// No permission was granted, so the download must have asked for it, and the 300 ms null
		// shows the call waits for the answer.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(page.reply(id, 300));
		page.answerPermission(true);
		assertEquals("S01 " + id + " s" + db.getPath(), page.reply(id, 10000));
		assertArrayEquals(DATA, Files.readAllBytes(db.toPath()));
	}

	@Test
	public void job2DenyShowsDialogWhoseOkFinishes() throws Exception {
		download(base + "/data");
		page.answerPermission(false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Vous devez accepter les permissions"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted, so the finish it triggers has taken effect.
		ShadowLooper.idleMainLooper();
		assertTrue(page.activity.isFinishing());
		assertFalse(db.exists());
	}

	@Test
	public void job3FailedDownloadAnswersStackTrace() throws Exception {
		grantStorage();
		int refusedPort;
		// Binding port 0 and closing at once yields a port nothing listens on, so connecting to it
		// is refused.
		try(ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			refusedPort = socket.getLocalPort();
		}
		// Each case pairs a URL with the exception class the reply must start with; the 404 from
		// /missing surfaces as FileNotFoundException when the connection's input stream is read.
		String[][] cases = { { base + "/missing", "java.io.FileNotFoundException" },
				{ "http://127.0.0.1:" + refusedPort + "/", "java.net.ConnectException" },
				{ "not a url", "java.net.MalformedURLException" } };
		for(String[] failing : cases) {
			String id = download(failing[0]);
			String reply = page.reply(id, 10000);
			// The tab-at check proves the payload holds stack frames and not just the exception
			// name.
			assertTrue(reply, reply.startsWith("F09 " + id + " s" + failing[1]) && reply.contains("\tat "));
		}
	}

	@Test
	public void job4ReleaseLockDeletesDownloadAndReleasesLock() throws Exception {
		grantStorage();
		String id = download(base + "/data");
		page.reply(id, 10000);
		// Two rounds show releaseLock can repeat: the second still answers OK once the folder is
		// gone and the lock is free.
		for(int i = 0; i < 2; i++) {
			id = page.call("GtfsSynchronize", "releaseLock", "[]");
			assertEquals("S01 " + id + " sOK", page.reply(id, 1000));
			assertFalse(db.getParentFile().exists());
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		}
	}

	@Test
	public void job5CloseReleasesLockFinishesAndExitsWithZero() throws Exception {
		grantStorage();
		String id = download(base + "/data");
		page.reply(id, 10000);
		// An array so the anonymous security manager can record the status.
		int[] exitStatus = { -1 };
		// checkExit records the status and throws, so System.exit leaves the test JVM running; the
		// empty checkPermission allows everything else.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			page.call("GtfsSynchronize", "close", "[]");
		} finally {
			// Removed in finally because the exit call surfaces as the thrown SecurityException.
			System.setSecurityManager(null);
		}
		assertEquals(0, exitStatus[0]);
		assertTrue(page.activity.isFinishing());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void job6DownloadScheduleDatabaseSendsProgress() throws Exception {
		String id = schedule("downloadScheduleDatabase", base + "/data");
		File zip = new File(page.activity.getFilesDir(), "sbm_schedule.zip");
		assertEquals("S01 " + id + " s" + zip.getPath(), page.reply(id, 10000));
		assertArrayEquals(DATA, Files.readAllBytes(zip.toPath()));
		// Progress carries bytes read and total length: 3000 of 3000 for the fully served DATA.
		assertTrue(page.received.contains("JAPP.currentView.setScheduleDownloadProgressValue(3000,3000);"));

		id = schedule("downloadScheduleDatabase", base + "/missing");
		// This plugin answers a fixed message, not a stack trace.
		assertEquals("F09 " + id + " sImpossible de télécharger le fichier de données.", page.reply(id, 10000));
	}

	@Test
	public void job7ExtractWritesFirstEntryToDatabaseAndDeletesZip() throws Exception {
		File zip = zip(new File(page.activity.getFilesDir(), "sbm_schedule.zip"), "schedules.db", DATA);
		String id = schedule("extractScheduleDatabase", zip.getPath());
		assertEquals("S01 " + id + " sschedules.db", page.reply(id, 10000));
		// The entry name comes back in the reply, while the bytes land in the database named
		// schedules.
		assertArrayEquals(DATA, Files.readAllBytes(page.activity.getDatabasePath("schedules").toPath()));
		assertTrue(page.received.contains("JAPP.currentView.setScheduleUnzipProgressValue(3000,3000);"));
		assertFalse(zip.exists());
	}

	@Test
	public void job7EmptyZipOrNoZipIsRefused() throws Exception {
		File noZip = new File(page.activity.getFilesDir(), "no.zip");
		Files.write(noZip.toPath(), "no zip".getBytes());
		// An archive with no entries and a plain text file must both be refused with the same
		// message.
		for(File bad : new File[] { zip(new File(page.activity.getFilesDir(), "empty.zip"), null, null), noZip }) {
			String id = schedule("extractScheduleDatabase", bad.getPath());
			assertEquals("F09 " + id + " sImpossible de décompresser les données.", page.reply(id, 10000));
		}
	}

	@Test
	public void job8CancelDuringSlowDownloadSucceedsAndDownloadNeverDoes() throws Exception {
		String id = schedule("downloadScheduleDatabase", base + "/slow");
		// The download is stuck after the first half, so no reply arrives within a second.
		assertNull(page.reply(id, 1000));
		// Only the first half has been read: 3000 of the 6000 the server announced.
		assertTrue(page.received.contains("JAPP.currentView.setScheduleDownloadProgressValue(3000,6000);"));
		String cancel = page.call("ScheduleSynchronize", "cancelScheduleSynchronization", "[]");
		assertEquals("S01 " + cancel + " sOK", page.reply(cancel, 1000));
		// Opening the gate after cancelling lets the stream complete, yet the call must not then
		// succeed: either no reply or a failure.
		slowRelease.countDown();
		String reply = page.reply(id, 2000);
		assertTrue(reply, reply == null || reply.startsWith("F"));
	}

	@Test
	public void job10UnzipWritesFirstEntryUnderFolderAndRefusesEscapes() throws Exception {
		File dir = page.activity.getCacheDir();
		File folder = new File(dir, "out/inner");
		assertEquals("data.bin", ScheduleSynchronize.unzip(zip(new File(dir, "a.zip"), "data.bin", DATA).getPath(), folder.getPath()));
		assertArrayEquals(DATA, Files.readAllBytes(new File(folder, "data.bin").toPath()));
		// The entry resolves to out/escaped.bin outside the folder, so unzip returns an empty name
		// and the next line checks nothing was written there.
		assertEquals("", ScheduleSynchronize.unzip(zip(new File(dir, "b.zip"), "../escaped.bin", DATA).getPath(), folder.getPath()));
		assertFalse(new File(dir, "out/escaped.bin").exists());
	}
}
