/*
 * Recreates a database file in icm/ under external storage: it deletes the old file, runs
 * stubs/poemtime.sql and then any given SQL changes, closes the database and sets the file's
 * length.
 */
package com.jaldatia.poemtime;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Builds a database from stubs/poemtime.sql, and the changes given, in the device's external
 * storage folder icm/, padded to the length that PoetsList accepts.
 */
class SampleDatabase {

	static final long COMPLETE_LENGTH = 96995328;
	static final long INCOMPLETE_LENGTH = 10665984;

	static File install(String fileName, long length, String... changes) throws IOException {
		File folder = new File(Environment.getExternalStorageDirectory(), "icm");
		folder.mkdirs();
		File file = new File(folder, fileName);
		file.delete();
		// Lines starting with -- are blanked first. Statements are then split only where a
		// semicolon ends a line, so a semicolon inside a line stays within its statement.
		String sql = new String(Files.readAllBytes(Paths.get("stubs/poemtime.sql")),
				StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String statement : sql.split(";\\s*\n")) {
			if (!statement.trim().isEmpty())
				db.execSQL(statement);
		}
		for (String change : changes)
			db.execSQL(change);
		db.close();
		try (RandomAccessFile padded = new RandomAccessFile(file, "rw")) {
			// The length is set after close, growing or cutting the file to exactly that many
			// bytes.
			padded.setLength(length);
		}
		return file;
	}
}
