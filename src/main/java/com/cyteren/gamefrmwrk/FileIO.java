package com.cyteren.gamefrmwrk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens streams for bundled assets and for files that can be read or written.
 */
public interface FileIO {

	InputStream readAsset(String filepath) throws IOException;

	InputStream readFile(String filepath) throws IOException;

	OutputStream writeFile(String filepath) throws IOException;

	String getFileSeparator();

    String getFilesRootPath();
}
