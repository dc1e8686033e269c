/*
 * Renames the photos in one folder after the capture time and camera model in their EXIF data.
 * main checks the arguments, sorts the folder's entries, and reads each file's metadata into an
 * Item. It then either prints the planned renames or, when the second argument is "apply",
 * performs them. Item builds each target name, and main raises the Item's collision counter until
 * it finds a free name.
 */
package calbeno;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class CalbeNo
{

	// -------------------------------------------------------------------------
	// main
	// -------------------------------------------------------------------------

	public static void main(String[] args) throws ImageProcessingException, IOException
	{
		Log("CalbeNo v0.2");

		if (args.length == 0)
		{
			Log("Missing arguments : folder-path [apply]");
			return;
		}
		// Any second argument other than exactly "apply" keeps the run a preview.
		boolean run = args.length > 1 && "apply".equals(args[1]);
		File folder = new File(args[0]);
		if (folder.isDirectory() == false || folder.exists() == false)
		{
			Log(args[0] + " is not a directory");
			return;
		}

		File[] listOfFiles = folder.listFiles();

		// sort files by name
		Arrays.sort(listOfFiles, new Comparator<File>()
		{
			public int compare(File o1, File o2)
			{
				String s1 = stripExtension(o1.getName());
				String s2 = stripExtension(o2.getName());

				return s1.compareTo(s2);
			}
		});

		ArrayList<Item> items = new ArrayList<Item>();

		for (File file : listOfFiles)
		{
			if (file.isDirectory() == false)
			{
				try
				{
					Metadata metadata = ImageMetadataReader.readMetadata(file);
					ExifSubIFDDirectory directory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
					ExifIFD0Directory ifd0Directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
					// A file needs both EXIF directories; otherwise it lands in the catch below,
					// like any unreadable or non-image file, and is logged and skipped.
					if (directory != null && ifd0Directory != null)
					{
						Date date = null;
						String model = null;

						if (directory != null)
						{
							// Reading the date in GMT here and formatting it in GMT in Item keeps
							// the recorded clock digits unchanged, whatever the machine's time
							// zone.
							date = directory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL, TimeZone.getTimeZone("GMT"));
							model = directory.getString(ExifSubIFDDirectory.TAG_MODEL);
						}

						if (ifd0Directory != null)
						{
							if (date == null) date = ifd0Directory.getDate(ExifIFD0Directory.TAG_DATETIME_ORIGINAL, TimeZone.getTimeZone("GMT"));
							if (model == null) model = ifd0Directory.getString(ExifIFD0Directory.TAG_MODEL);
						}

						if (model == null) model = "no model";

						if (date != null)
						{
							Item item = new Item(file, date, model);
							items.add(item);
						}
						else
						{
							throw new Exception("No date in file");
						}
					}
					else
					{
						throw new RuntimeException("No EXIF SubIF or IFD0 found");
					}
				}
				catch (Exception ex)
				{
					Log("Cannot process " + file.getName() + " : " + ex.getMessage());
				}
			}
		}

		if (run == false)
		{
			int willBeRenamed = 0;
			for (Item item : items)
			{
				// Counts items whose current name differs from the unsuffixed target; collisions
				// are only resolved in apply mode.
				if (item.alreadyRenamed() == false) willBeRenamed++;
				Log(item.getRename());
			}
			Log("This was a preview. Add arg 'apply' to rename files");
			Log(willBeRenamed + " files will be renamed");
		}
		else
		{
			int totalFiles = 0;
			int renamedFiles = 0;
			for (Item item : items)
			{
				totalFiles++;
				Log(item.getRename());
				if (item.alreadyRenamed()) continue;

				File newFile = new File(item.file.getParentFile(), item.getNewName());
				// Raises no until the target name is free, or stops when the suffixed name equals
				// the file's current name, which the check before renameTo then treats as nothing
				// to do.
				while (newFile.exists())
				{
					item.no++;
					if (item.alreadyRenamed())
						break;
					newFile = new File(item.file.getParentFile(), item.getNewName());
				}

				// The model text comes from the file and could contain path separators, so the
				// target must resolve to the same folder as the source.
				if (item.file.getParentFile().getCanonicalFile().equals(newFile.getCanonicalFile().getParentFile()) == false)
				{
					Log("Cannot rename " + item.file.getName() + " : new name is not in the same folder");
					continue;
				}

				if (item.alreadyRenamed() == false && item.file.renameTo(newFile))
					{ renamedFiles++; }
			}
			Log("renamed/total : " + renamedFiles + "/" + totalFiles);
		}

		Log("done");
	}

	// --------------------------------------------------------------------------------------------
	// Debug/log
	// --------------------------------------------------------------------------------------------

	public static void Log(String message)
	{
		System.out.println(message);
	}

	static String stripExtension(String name)
	{
		if (name == null) return null;
		int pos = name.lastIndexOf(".");
		if (pos == -1) return name;
		return name.substring(0, pos);
	}
}
