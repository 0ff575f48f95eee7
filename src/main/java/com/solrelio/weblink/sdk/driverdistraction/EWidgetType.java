package com.solrelio.weblink.sdk.driverdistraction;

/**
 * Kinds of widget a restriction rule can name. The ordinal travels to the service: WT_ANY (0)
 * matches every type, and the service's keyboard asks for WT_EDIT as 3.
 */
public enum EWidgetType
{
	WT_ANY,
	WT_BUTTON,
	WT_LIST,
	WT_EDIT,
	WT_VIDEO
}
