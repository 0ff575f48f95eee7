package com.solrelio.weblink.sdk.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.sdk.WLPresentation;

/**
 * Shows dialogs where the head unit sees them: on the virtual display in ui mode 2, over the
 * presentation when one is given.
 */
public class WLDialog
{
	/**
	 * The context to build a dialog with: in ui mode 2 one bound to the head unit's display, so
	 * the dialog opens there; otherwise context itself. forDialog asks for a context that can host
	 * a window of its own.
	 */
	public static Context initDialogContext(Context context, boolean forDialog)
	{
		Display display = WEBLINK.getInstance().getPresentationDisplay();
		if (forDialog && display != null && WEBLINK.getInstance().getUiMode() == 2)
		{
			return context.createDisplayContext(display);
		}
		return context;
	}

	public static void showDialog(Dialog dialog)
	{
		showDialog(null, dialog);
	}

	/**
	 * A dialog shown over presentation shares its window token, so it stacks on that display;
	 * without one, in ui mode 2, it becomes a window of the private virtual display itself.
	 */
	public static void showDialog(WLPresentation presentation, Dialog dialog)
	{
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		if (presentation != null && presentation.getWindow() != null)
		{
			params.token = presentation.getWindow().getAttributes().token;
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
		}
		else if (WEBLINK.getInstance().getUiMode() == 2 && WEBLINK.getInstance().getPresentationDisplay() != null)
		{
			params.type = WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION;
		}
		dialog.getWindow().setAttributes(params);
		dialog.show();
	}
}
