// Stand-in for the Google Direction Library (com.akexorcist.googledirection.model): a length in
// metres or a time in seconds, given as the text of a whole number.
package com.akexorcist.googledirection.model;

public class Measure {
	private final String m_value;

	public Measure(long value) {
		m_value = String.valueOf(value);
	}

	public String getValue() {
		return m_value;
	}
}
