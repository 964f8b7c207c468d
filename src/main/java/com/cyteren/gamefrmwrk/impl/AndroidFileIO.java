/*
 * Opens asset streams, and reads or writes files under the app's private files folder. Relative
 * paths given to readFile and writeFile are resolved against the root path captured once in the
 * constructor.
 */
package com.cyteren.gamefrmwrk.impl;

import android.content.Context;
import android.content.res.AssetManager;

import com.cyteren.gamefrmwrk.FileIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Assets from the apk; files relative to the app's files folder, which is the files root.
 */
public class AndroidFileIO implements FileIO {
	Context context;
	AssetManager assets;
	String filesRootPath;

	public AndroidFileIO(Context context) {
		this.context = context;
		this.assets = context.getAssets();
		// Captured once; every later file path is resolved against this root.
		this.filesRootPath = context.getFilesDir().getAbsolutePath();
	}

	@Override
	public InputStream readAsset(String filepath) throws IOException {
		// The caller owns the returned stream and must close it.
		return assets.open(filepath);
	}

	@Override
	public InputStream readFile(String filepath) throws IOException {
		return new FileInputStream(new File(filesRootPath, filepath));
	}

	@Override
	public OutputStream writeFile(String filepath) throws IOException {
		File file = new File(filesRootPath, filepath);
		// Creates missing folders, so a nested path such as "saves/a.dat" can be written on first
		// use.
		file.getParentFile().mkdirs();
		// An existing file is truncated, not appended to.
		return new FileOutputStream(file);
	}

	@Override
	public String getFileSeparator() {
		return File.separator;
	}

	@Override
	public String getFilesRootPath() {
		return filesRootPath;
	}
}
