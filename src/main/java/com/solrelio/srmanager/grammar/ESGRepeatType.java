/*
 * How often a grammar item repeats; RT_One is the only value.
 */
package com.solrelio.srmanager.grammar;

public enum ESGRepeatType {
	RT_One
}
