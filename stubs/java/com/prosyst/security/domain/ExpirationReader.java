package com.prosyst.security.domain;

import java.io.File;

/**
 * Stand-in for the runtime vendor's licence key reader. It accepts no key: every key reads as
 * expired, whatever the file holds.
 */
public class ExpirationReader {

	public ExpirationReader(File keyFile) {
	}

	/**
	 * @return the days left on the key; always negative (expired) here.
	 */
	public int checkDate(boolean verbose) {
		return -1;
	}
}
