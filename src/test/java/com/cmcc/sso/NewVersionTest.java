package com.cmcc.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.config.SsoConfig;
import com.cmcc.sso.files.SsoFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The daily new-version check and the download of a newer package. */
public class NewVersionTest extends SdkTest {
	private File downloads;

	@Before
	public void publishNewerPackage() throws Exception {
		File updates = Files.createTempDirectory("updates").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(updates, "cmcc-sso-2.8.4.2.zip")))) {
			zip.putNextEntry(new ZipEntry("cmcc-sso-2.8.4.2.jar"));
			zip.write("classes".getBytes());
			zip.putNextEntry(new ZipEntry("libcmcc-sso-2.8.4.2.so"));
			// The .so entry holds the bytes of the library under test, because loadKsLibrary is
			// later run on the unpacked file.
			zip.write(Files.readAllBytes(new File(System.getProperty("sso.library")).toPath()));
		}
		server.updates = updates;
		downloads = new File(SsoConfig.getDownloadDir(context.getFilesDir().getPath()));
	}

	@After
	public void withdrawPackage() {
		server.updates = null;
		// Both fields are reset so that the next test sees neither a published package nor damaged
		// downloads.
		server.damagedDownloads = false;
	}

	private boolean waitFor(File file) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about ten seconds, because the download finishes after
		// command 14 has already been answered.
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		return file.exists();
	}

	@Test
	public void aNewerPackageIsDownloadedUnpackedAndLoaded() throws Exception {
		run(command(14, "appid", APP));
		File library = new File(downloads, "libcmcc-sso-2.8.4.2.so");
		assertTrue(waitFor(library));
		assertTrue(new File(downloads, "cmcc-sso-2.8.4.2.jar").exists());
		assertEquals(library.getPath(), SsoFileUtils.getSoPath(context));
		KeyHandlerNative.loadKsLibrary(context);

		// A second command 14 straight after must not query again, so the request count is the
		// same before it and 500 ms after it.
		int checks = server.requests("/client/queryUpgrade");
		run(command(14, "appid", APP));
		Thread.sleep(500);
		assertEquals(checks, server.requests("/client/queryUpgrade"));
	}

	@Test
	public void aPackageWithTheWrongHashIsDropped() throws Exception {
		// damagedDownloads makes the server deliver a package whose hash does not match, and the
		// loop waits until the download request has arrived.
		server.damagedDownloads = true;
		int downloadsBefore = server.requests("/client/download");
		run(command(14, "appid", APP));
		for (int i = 0; i < 100 && server.requests("/client/download") == downloadsBefore; i++) {
			Thread.sleep(100);
		}
		assertTrue(server.requests("/client/download") > downloadsBefore);
		Thread.sleep(500);
		assertFalse(new File(downloads, "sso-downing.jar.tmp").exists());
		assertFalse(new File(downloads, "cmcc-sso-2.8.4.2.zip").exists());
		assertTrue(SsoFileUtils.getSoPath(context).endsWith("libcmcc-sso-2.8.4.1.so"));
	}
}
