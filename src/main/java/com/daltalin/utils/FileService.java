/*
 * Reads and writes whole files in the app's private storage by name through a held Context.
 * readDataFile returns the file as UTF-8 text, or an empty string when the file does not exist.
 * writeDataFile writes raw bytes with the given openFileOutput mode, where 0 replaces the file.
 */
package com.daltalin.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileService
{
	private Context context;

	public FileService(Context context)
	{
		this.context = context;
	}

	public String readDataFile(String fileName) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (FileInputStream in = context.openFileInput(fileName))
		{
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, n);
			}
		}
		catch (FileNotFoundException e)
		{
			return "";
		}
		return out.toString("UTF-8");
	}

	public void writeDataFile(String fileName, byte[] data, int mode) throws IOException
	{
		try (FileOutputStream out = context.openFileOutput(fileName, mode))
		{
			out.write(data);
		}
	}
}
