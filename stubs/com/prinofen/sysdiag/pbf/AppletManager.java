/*
* Stand-in for the Sysdiag applet manager, the diagnostic applet that talks to the coupler and
* is no part of this project. It only shows the handover from the loader: one label with its
* locale's language and how many times it was started, or that it is stopped.
*/
package com.prinofen.sysdiag.pbf;

import java.applet.Applet;
import java.awt.Label;

public class AppletManager extends Applet {
	Label label;
	int starts;

	/** The real manager works through the loader applet; the stand-in needs nothing of it. */
	public AppletManager(Applet loader) {
	}

	public void init() {
		label = new Label();
		add(label);
	}

	public void start() {
		starts++;
		label.setText("Sysdiag " + getLocale().getLanguage() + ", started " + starts);
	}

	public void stop() {
		label.setText("Sysdiag " + getLocale().getLanguage() + ", stopped");
	}

	public void destroy() {
		remove(label);
	}
}
