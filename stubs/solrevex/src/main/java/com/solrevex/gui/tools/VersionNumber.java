/* Stand-in for SolreVex: a version major.minor.patch. */
package com.solrevex.gui.tools;

public class VersionNumber implements Comparable<VersionNumber> {

	private final int major;
	private final int minor;
	private final int patch;

	public VersionNumber(int major, int minor) {
		this(major, minor, 0);
	}

	public VersionNumber(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	@Override
	public int compareTo(VersionNumber other) {
		if (major != other.major) {
			return Integer.compare(major, other.major);
		}
		return minor != other.minor ? Integer.compare(minor, other.minor) : Integer.compare(patch, other.patch);
	}

	public boolean isAtLeast(VersionNumber other) {
		return compareTo(other) >= 0;
	}
}
