/*
 * Checks how FileUtility reads a file's trailer of five little-endian ints: a value, model, major,
 * minor and the bitwise complement of the first value. It also checks the flags it sets for
 * missing, too short and inconsistent files.
 */
package com.pelnevan.M6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class FileUtilityTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes eight zero bytes and then the ints in little-endian order, so the trailer ends the
	 * file after other content.
	 */
	FileUtility read(int... ints) throws Exception
	{
		ByteBuffer bytes = ByteBuffer.allocate(8 + 4 * ints.length).order(ByteOrder.LITTLE_ENDIAN).putLong(0);
		for (int i : ints)
		{
			bytes.putInt(i);
		}
		File file = folder.newFile();
		Files.write(file.toPath(), bytes.array());
		return new FileUtility(file.getPath());
	}

	@Test
	public void readsValidTrailer() throws Exception
	{
		FileUtility info = read(20, 6, 3, 7, ~20);
		assertTrue(info.is_valid && info.has_info);
		assertEquals(6, info.model);
		assertEquals(3, info.major);
		assertEquals(7, info.minor);
	}

	@Test
	public void rejectsMissingFileAndBadTrailers() throws Exception
	{
		// A missing file is expected to be neither valid nor to have info.
		FileUtility missing = new FileUtility(new File(folder.getRoot(), "none").getPath());
		assertFalse(missing.is_valid || missing.has_info);

		File tiny = folder.newFile();
		Files.write(tiny.toPath(), new byte[] {1, 2, 3});
		// Three bytes cannot hold a trailer, yet the file still counts as valid.
		FileUtility shortFile = new FileUtility(tiny.getPath());
		assertTrue(shortFile.is_valid);
		assertFalse(shortFile.has_info);

		// Each case breaks the pairing of first value and complement: ~0 and ~40 don't match 20,
		// and 21 doesn't match ~20. The version is expected to stay at -999999.
		FileUtility[] bad = {read(20, 6, 3, 7, ~0), read(20, 6, 3, 7, ~40), read(21, 6, 3, 7, ~20)};
		for (FileUtility info : bad)
		{
			assertTrue(info.is_valid);
			assertFalse(info.has_info);
			assertEquals(-999999, info.major);
		}
	}
}
