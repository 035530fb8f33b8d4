/*
 * Tests Decompress.unzip on zip archives built in memory. The files go into a private folder while
 * a horizontal ProgressDialog counts the bytes. unzip returns the path of the last file it writes.
 * It returns an empty string when nothing is written, when the archive is broken, or when the
 * dialog was dismissed first. Entries whose names lead out of the folder are left out.
 */
package su.cysatia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecompressTest {
	private File dir;
	private ProgressDialog pd;

	@Before
	public void dialog() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		dir = a.getDir("out", Activity.MODE_PRIVATE);
		pd = new ProgressDialog(a);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The maximum is above 60000, the largest byte total written here.
		pd.setMax(100000);
		pd.show();
	}

	/** A zip whose entries are named names, entry i holding i + 1 times 10000 bytes of 'a' + i. */
	private static ByteArrayInputStream zip(String... names) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(out);
		for (int i = 0; i < names.length; i++) {
			z.putNextEntry(new ZipEntry(names[i]));
			z.write(bytes(i));
		}
		z.close();
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static byte[] bytes(int i) {
		byte[] b = new byte[(i + 1) * 10000];
		java.util.Arrays.fill(b, (byte) ('a' + i));
		return b;
	}

	/** Each entry is written into the folder; progress counts all bytes. */
	@Test
	public void unzipWritesEachEntryWithProgress() throws Exception {
		String last = new Decompress(zip("a.txt", "b.txt", "c.txt"), dir.getPath(), pd).unzip();
		assertEquals(dir.getPath() + "/c.txt", last);
		assertArrayEquals(bytes(0), Files.readAllBytes(new File(dir, "a.txt").toPath()));
		assertArrayEquals(bytes(2), Files.readAllBytes(new File(dir, "c.txt").toPath()));
		// The progress counts the bytes of all entries: 10000 + 20000 + 30000 = 60000.
		assertEquals(60000, pd.getProgress());
	}

	@Test
	public void entriesOutsideTheFolderAreLeftOut() throws Exception {
		// Both names climb out with "..", so neither is written and the result is empty.
		String last = new Decompress(zip("../out2/x.txt", "../y.txt"), dir.getPath(), pd).unzip();
		assertEquals("", last);
		assertFalse(new File(dir.getParentFile(), "y.txt").exists());
	}

	@Test
	public void foldersAreMadeAndABrokenArchiveGivesNoPath() throws Exception {
		String last = new Decompress(zip("sub/", "sub/a.txt"), dir.getPath(), pd).unzip();
		assertEquals(dir.getPath() + "/sub/a.txt", last);
		assertArrayEquals(bytes(1), Files.readAllBytes(new File(dir, "sub/a.txt").toPath()));
		// Keeping only the first 40 bytes breaks the archive, and unzip returns an empty string.
		byte[] cut = java.util.Arrays.copyOf(zip("b.txt").readAllBytes(), 40);
		assertEquals("", new Decompress(new ByteArrayInputStream(cut), dir.getPath(), pd).unzip());
	}

	@Test
	public void aDismissedDialogStopsUnpacking() throws Exception {
		// The dialog is dismissed before unzip is called, so nothing is written.
		pd.dismiss();
		assertEquals("", new Decompress(zip("a.txt"), dir.getPath(), pd).unzip());
		assertFalse(new File(dir, "a.txt").exists());
	}
}
