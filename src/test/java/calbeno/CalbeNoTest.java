/*
 * Tests the CalbeNo command-line renamer from the outside. Each test builds small JPEGs in a fresh
 * temporary folder with chosen EXIF date and model tags, or none. It then runs CalbeNo.main with
 * standard output captured and compares the printed lines and the sorted folder listing with the
 * expected ones. The tests cover a preview run, an applied run with name collisions, and bad
 * arguments.
 */
package calbeno;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalbeNoTest
{
	/**
	 * JUnit creates this folder before each test and removes it afterwards, so every test starts
	 * from an empty directory.
	 */
	@TempDir
	File dir;

	// -------------------------------------------------------------------------
	// helpers
	// -------------------------------------------------------------------------

	/** Writes a tiny JPEG, with DateTimeOriginal and Model when they are given. */
	private void photo(String name, String date, String model) throws Exception
	{
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		try (FileOutputStream out = new FileOutputStream(new File(dir, name)))
		{
			// With neither tag, the plain ImageIO bytes are written, so the file has no EXIF
			// segment at all; the preview test expects this to produce "No EXIF SubIF or IFD0
			// found".
			if (date == null && model == null)
			{
				jpeg.writeTo(out);
				return;
			}
			TiffOutputSet exif = new TiffOutputSet();
			// The EXIF sub-directory is created even when only a model is given, so a model-only
			// file has EXIF data but no date, giving "No date in file".
			exif.getOrCreateExifDirectory();
			if (date != null) exif.getExifDirectory().add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, date);
			// Model goes into the root IFD0, while DateTimeOriginal goes into the EXIF sub-IFD.
			if (model != null) exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_MODEL, model);
			new ExifRewriter().updateExifMetadataLossless(jpeg.toByteArray(), out, exif);
		}
	}

	/** Runs the tool as a user does and returns the lines it prints. */
	private String[] run(String... args) throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			CalbeNo.main(args);
		}
		finally
		{
			// Restored in finally so that a failing run does not leave System.out redirected for
			// later tests.
			System.setOut(stdout);
		}
		// \R splits on any line break, so the result does not depend on the platform separator;
		// element 0 is the version banner.
		return printed.toString().split("\\R");
	}

	private String[] files()
	{
		String[] names = dir.list();
		// File.list gives no fixed order, so sorting lets listings be compared as arrays.
		Arrays.sort(names);
		return names;
	}

	// -------------------------------------------------------------------------
	// tests
	// -------------------------------------------------------------------------

	@Test
	void previewListsNewNamesInAnyTimeZoneAndChangesNothing() throws Exception
	{
		photo("b.jpg", "2019:03:05 14:07:09", "Cam 1");
		photo("c.jpg", "2020:12:31 23:59:58", null);
		photo("a.jpg", null, null);
		photo("a-1.jpg", null, "Cam 1");
		photo("20190305+140709 Cam 1.jpg", "2019:03:05 14:07:09", "Cam 1");
		Files.writeString(new File(dir, "d.jpg").toPath(), "no image");
		new File(dir, "sub").mkdir();
		String[] before = files();

		TimeZone zone = TimeZone.getDefault();
		// The expected names still read 14:07:09 under this zone, which shows that the EXIF local
		// time is used without conversion.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		String[] lines;
		try
		{
			lines = run(dir.getPath());
		}
		finally
		{
			TimeZone.setDefault(zone);
		}

		assertArrayEquals(new String[] {
			"CalbeNo v0.2",
			"Cannot process a.jpg : No EXIF SubIF or IFD0 found",
			"Cannot process a-1.jpg : No date in file",
			"Cannot process d.jpg : File format could not be determined",
			"20190305+140709 Cam 1.jpg -> 20190305+140709 Cam 1.jpg",
			"b.jpg -> 20190305+140709 Cam 1.jpg",
			"c.jpg -> 20201231+235958 no model.jpg",
			"This was a preview. Add arg 'apply' to rename files",
			"2 files will be renamed",
			"done" }, lines);
		assertArrayEquals(before, files());
	}

	@Test
	void applyRenamesWithCollisionSuffixesAndKeepsNamesOutsideTheFolder() throws Exception
	{
		photo("20190305+140709 Cam 1.jpg", "2019:03:05 14:07:09", "Cam 1");
		photo("a.jpg", "2019:03:05 14:07:09", "Cam 1");
		photo("a-1.jpg", "2019:03:05 14:07:09", "Cam 1");
		// A model holding a slash would put the new name in a subfolder, so this file is refused
		// and keeps its name.
		photo("s.jpg", "2019:03:05 14:07:09", "x/y");

		String[] lines = run(dir.getPath(), "apply");

		assertEquals("Cannot rename s.jpg : new name is not in the same folder", lines[lines.length - 3]);
		assertEquals("renamed/total : 2/4", lines[lines.length - 2]);
		// Three files map to the same name: the one already named keeps it, and the other two get
		// -no1 and -no2.
		String[] renamed = { "20190305+140709 Cam 1-no1.jpg", "20190305+140709 Cam 1-no2.jpg", "20190305+140709 Cam 1.jpg", "s.jpg" };
		assertArrayEquals(renamed, files());

		// A second run finds every suffixed name already taken by the file itself.
		lines = run(dir.getPath(), "apply");
		assertEquals("renamed/total : 0/4", lines[lines.length - 2]);
		assertArrayEquals(renamed, files());
	}

	@Test
	void wrongArgumentsAreReported() throws Exception
	{
		assertEquals("Missing arguments : folder-path [apply]", run()[1]);
		File file = new File(dir, "f.txt");
		file.createNewFile();
		assertEquals(file.getPath() + " is not a directory", run(file.getPath())[1]);
	}
}
