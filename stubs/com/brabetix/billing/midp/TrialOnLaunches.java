package com.brabetix.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing SDK's launch check and the store's licence server behind
 * MasUrl.MAS_PERMITRUN_URL, which can't be had here. Like any licence server stand-in it always
 * refuses: every launch is expired and shows MasUrl.DISPLAY_MESSAGE.
 */
public final class TrialOnLaunches {
	private static boolean checkedExpiration;

	private TrialOnLaunches() {
	}

	public static boolean expirationOnLaunches(final MIDlet midlet) {
		final Form form = new Form("");
		form.append(MasUrl.DISPLAY_MESSAGE);
		Display.getDisplay(midlet).setCurrent(form);
		return true;
	}

	public static void setIsCheckedExpiration() {
		checkedExpiration = true;
	}
}
