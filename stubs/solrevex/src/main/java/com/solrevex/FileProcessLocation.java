/* Stand-in for SolreVex: a process stored in a file. */
package com.solrevex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileProcessLocation extends ProcessLocation {

	private final File file;

	public FileProcessLocation(File file) {
		this.file = file;
	}

	@Override
	public String getRawXML() throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Override
	void store(String xml) throws IOException {
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof FileProcessLocation && ((FileProcessLocation) other).file.equals(file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	@Override
	public String toString() {
		return file.getPath();
	}
}
