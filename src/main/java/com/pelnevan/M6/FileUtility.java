/*
 * Reads a version trailer from the end of a file, and copies files byte for byte. The constructor
 * stores the path and runs readInfo at once. That fills is_valid, has_info and the model, major
 * and minor fields, which print then logs.
 */
package com.pelnevan.M6;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtility
{
	FileUtility(String filename)
	{
		fileName = filename;
		readInfo();
	}
	
	// variable 
	public String fileName;
	public boolean is_valid = false;
	public boolean has_info = false;
	/**
	 * The value -999999 marks a value not read from the trailer.
	 */
	public int model = -999999;
	public int major = -999999;
	public int minor = -999999;

	public void readInfo()
	{
		is_valid = false;
		has_info = false;
		model = -999999;
		major = -999999;
		minor = -999999;

		File fp = new File(fileName);
		if(fp.exists() == true)
		{
			is_valid = true;
			has_info = true;

			int len = (int)fp.length();

			DataInputStream fin;
			try
			{
				fin = new DataInputStream(new FileInputStream(fp));
				fin.skipBytes(len - 4);
				// DataInputStream reads big-endian, so reverseBytes decodes little-endian ints;
				// the last int is stored bitwise-inverted. Example: for length 100, a decoded
				// offset of 20 passes the range check, so the int at byte 80 must equal 20, and
				// model, major and minor follow at 84, 88 and 92.
				int offset = ~Integer.reverseBytes(fin.readInt());       
				fin.close();
				if(offset <= 0 || len <= offset + 4)
				{
					has_info = false;
				}

				if( has_info == true)
				{
					fin = new DataInputStream(new FileInputStream(fp));
					fin.skipBytes(len - offset);
					int check = Integer.reverseBytes(fin.readInt());

					if(check != offset)
					{
						has_info = false;
					}

					if(has_info == true)
					{
						model = Integer.reverseBytes(fin.readInt());
						major = Integer.reverseBytes(fin.readInt());
						minor = Integer.reverseBytes(fin.readInt());
					}

					fin.close();
				}
			}
			catch (Exception e)
			{
				// An I/O error keeps is_valid true, since the file exists, but clears has_info.
				has_info = false;
			}
		}
	}

	public void print()
	{
		if(is_valid == false)
		{
			Log.d("FileUtility" , fileName + " not valid ");
			return;
		}
		
		if(has_info == false)
		{
			Log.d("FileUtility" , fileName + " do not have info ");
			return;
		}

		Log.d("FileUtility" , fileName + " model =  " + model);
		Log.d("FileUtility" , fileName + " major =  " + major);
		Log.d("FileUtility" , fileName + " minor =  " + minor);
		
	}
	
	/**
	 * Note the argument roles: bytes are read from src_filename and written to dest_filename,
	 * overwriting it.
	 */
	static public void copy(String dest_filename, String src_filename)
	{
		File f_src  = new File(src_filename);
		File f_dest = new File(dest_filename);

		try
		{
			FileInputStream fin = new FileInputStream(f_src);
			FileOutputStream fout = new FileOutputStream(f_dest);
			
			byte[] buffer = new byte[1024];
			int c = fin.read(buffer);
			
			// read returns -1 at end of file. Only c bytes are written because the last chunk may
			// fill the 1024-byte buffer only partly.
			while(c != -1)
			{
				fout.write(buffer, 0, c);
				c = fin.read(buffer);
			}

			fout.close();
			fin.close();
		}
		catch (Exception e)
		{

		}
	}	
}
