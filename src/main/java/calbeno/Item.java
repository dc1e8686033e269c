/*
 * Holds one photo's file, capture date and model, and derives its target name from them; no is a
 * collision counter that main increments, so every name method reflects its current value.
 */
package calbeno;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class Item
{
	// -------------------------------------------------------------------------
	// public properties
	// -------------------------------------------------------------------------

	public File file;

	public Date date;

	public String model;

	public int no = 0;

	// -------------------------------------------------------------------------
	// contructor
	// -------------------------------------------------------------------------

	public Item(File file, Date date, String model)
	{
		this.file = file;
		this.date = date;
		this.model = model;
	}

	// -------------------------------------------------------------------------
	// public methods
	// -------------------------------------------------------------------------

	public String getNewName()
	{
		// Builds "yyyyMMdd+HHmmss model", adds "-noN" when no is above zero, then the original
		// extension; for x.jpg with model M and no 2 this gives "stamp M-no2.jpg".
		String fn = toString(this.date) + " " + this.model;
		if (no > 0)
			fn += "-no" + no;
		return fn + "." + getExtension(this.file.getName());
	}

	private String getExtension(String fileName)
	{
		// A name without a dot gets an empty extension, so the new name ends in a bare dot.
		int lastDot = fileName.lastIndexOf(".");
		if (lastDot > -1)
			return fileName.substring(lastDot + 1);
		else
			return "";
	}

	private String toString(Date date)
	{
		if (date == null) return "no date";
		DateFormat formatter = new SimpleDateFormat("yyyyMMdd+HHmmss");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter.format(date);
	}

	public boolean alreadyRenamed()
	{
		return this.file.getName().equals(getNewName());
	}

	public String getRename()
	{
		return this.file.getName() + " -> " + getNewName();
	}
}
