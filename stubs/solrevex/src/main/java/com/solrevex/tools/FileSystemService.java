/*
 * Stand-in for SolreVex: the user folder, from the system property solrevex.user.folder, by default
 * .SolreVex in the user's home.
 */
package com.solrevex.tools;

import java.io.File;

public class FileSystemService {

	public static File getUserConfigFile(String name) {
		File folder = new File(System.getProperty("solrevex.user.folder",
				new File(System.getProperty("user.home"), ".SolreVex").getPath()));
		folder.mkdirs();
		return new File(folder, name);
	}
}
