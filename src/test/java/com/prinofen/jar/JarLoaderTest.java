/*
 * Tests JarLoader by hosting it the way an applet host would. show builds proxy AppletContext and
 * AppletStub objects, puts the loader in a visible frame and calls init; load then calls start and
 * waits for the loading thread, so the assertions see the state after the handover to an
 * AppletManager. The tests check the manager's label, the chosen language id and text, and what
 * stop, restart and destroy leave behind. Frames are collected so that each one is disposed after
 * its test.
 */
package com.prinofen.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.prinofen.sysdiag.pbf.AppletManager;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/**
* Plays the applet host: a shown frame, the Language parameter and the codebase target/
*/
public class JarLoaderTest {
	/**
	 * Every frame that show opens is added here, so closeFrames disposes it even when a test fails
	 * midway.
	 */
	List<Frame> frames = new ArrayList<>();

	@After
	public void closeFrames() {
		for (Frame frame : frames) {
			frame.dispose();
		}
	}

	/** Shows a loader in a frame and runs its init, as the host does. */
	JarLoader show(String language) throws Exception {
		URL codeBase = new File("target/").toURI().toURL();
		// The context answers only getImage, loading the image through the default toolkit; every
		// other call returns null.
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { AppletContext.class },
			(proxy, method, args) -> method.getName().equals("getImage") ? Toolkit.getDefaultToolkit().getImage((URL) args[0]) : null);
		AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { AppletStub.class }, (proxy, method, args) -> {
				switch (method.getName()) {
					// Only "Language" has a value, and that value may itself be null; the null
					// case in picksTheTextOfItsLanguage relies on this.
					case "getParameter": return "Language".equals(args[0]) ? language : null;
					case "getCodeBase": return codeBase;
					case "getAppletContext": return context;
					default: return null;
				}
			});
		JarLoader loader = new JarLoader();
		loader.setStub(stub);
		Frame frame = new Frame();
		frames.add(frame);
		// The loader is added to a frame and the frame is made visible before init runs, so init
		// finds a displayed parent.
		frame.add(loader);
		frame.setSize(900, 500);
		frame.setVisible(true);
		loader.init();
		return loader;
	}

	/** Starts the loader and waits for its loading thread to hand over to the manager. */
	JarLoader load(String language) throws Exception {
		JarLoader loader = show(language);
		loader.start();
		// Checks every live thread, and join waits at most 10000 ms for each Loader; if no Loader
		// thread exists, the loop does nothing and the jarCleaned check decides.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof JarLoader.Loader) {
				thread.join(10000);
			}
		}
		assertTrue(loader.jarCleaned);
		return loader;
	}

	String shown(JarLoader loader) {
		// The manager's first child is the single Label that AppletManager adds in its init.
		return ((Label) loader.am.getComponent(0)).getText();
	}

	@Test
	public void loadsTheManagerAndHandsOver() throws Exception {
		JarLoader loader = load("fr");
		assertTrue(loader.am instanceof AppletManager);
		assertSame(loader, loader.am.getParent());
		assertTrue(loader.am.isVisible());
		assertEquals(new Locale("fr"), loader.am.getLocale());
		assertEquals("Sysdiag fr, started 1", shown(loader));
		assertNull(loader.message.getParent());
	}

	@Test
	public void picksTheTextOfItsLanguage() throws Exception {
		String english = "Trying to connect to coupler, please wait";
		// Each row holds the Language parameter, the expected id and the expected text. "zh" keeps
		// its own id but gets the English text, while "xx", "" and null fall back to EN_ID.
		Object[][] cases = {
			{ "de", JarLoader.DE_ID, "Versuche, Verbindung mit Koppler herzustellen, bitte warten" },
			{ "zh", JarLoader.ZH_ID, english },
			{ "xx", JarLoader.EN_ID, english },
			{ "", JarLoader.EN_ID, english },
			{ null, JarLoader.EN_ID, english },
		};
		for (Object[] c : cases) {
			JarLoader loader = load((String) c[0]);
			assertEquals(c[1], loader.language);
			assertEquals(c[2], loader.writter.text);
		}
	}

	@Test
	public void stopShowsTheDisconnectedTextAndStopsTheManager() throws Exception {
		JarLoader loader = load("fr");
		loader.stop();
		assertEquals("Déconnexion du module", loader.message.getText());
		assertEquals("Sysdiag fr, stopped", shown(loader));
		// erase is private, so it is read through reflection.
		Field erase = JarLoader.class.getDeclaredField("erase");
		erase.setAccessible(true);
		assertTrue(erase.getBoolean(loader));
	}

	@Test
	public void restartGoesToTheSameManager() throws Exception {
		JarLoader loader = load("en");
		AppletManager manager = (AppletManager) loader.am;
		loader.stop();
		loader.start();
		// stop then start reuses the same manager, so its start count reaches 2.
		assertSame(manager, loader.am);
		assertEquals("Sysdiag en, started 2", shown(loader));
	}

	@Test
	public void destroyCleansUpAndDestroysTheManager() throws Exception {
		JarLoader loader = load("en");
		loader.destroy();
		assertEquals(0, loader.am.getComponentCount());

		// Destroyed before it was started, the loader still drops its tracker and label.
		loader = show("en");
		loader.destroy();
		assertNull(loader.tracker);
		assertNull(loader.message.getParent());
	}
}
