package com.solrelio.srmanager.grammar;

/**
 * How a group's items combine: all in sequence, or one of them.
 */
public enum ESGGroupType {
	GT_List, GT_OneOf
}
