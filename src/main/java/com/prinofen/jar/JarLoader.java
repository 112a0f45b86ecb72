/*
 * Shows a localized, animated progress message and a GIF while an AppletManager is built,
 * initialized and started on a background thread, then shows the manager in their place. init sets
 * the language and places the label. start loads the image, starts the Loader thread and starts
 * the LivingText animation thread. Loader moves the text through the loading, initializing and
 * connecting messages, then calls cleanJarLoader to end the animation and remove the label. Once
 * am exists, start, stop and destroy are forwarded to it.
 */
package com.prinofen.jar;

import com.prinofen.misc.GlobalConfig;
import com.prinofen.sysdiag.pbf.AppletManager;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;

/**
* Sysdiag applet to launch jars which are needed by applet
*/
public class JarLoader extends Applet {
	/**
	 * Each language id selects a row of jarBundle, so these values must follow the row order: en,
	 * fr, de, es, it, zh.
	 */
	static final int EN_ID = 0;
	static final int FR_ID = 1;
	static final int DE_ID = 2;
	static final int ES_ID = 3;
	static final int IT_ID = 4;
	static final int ZH_ID = 5;
	
	static final int DEFAULT_ID = EN_ID;	
	
	/**
	 * Each message id selects a column within a jarBundle row; every row holds four entries, so
	 * valid ids are 0 to 3.
	 */
	static final int JAR_LOADING = 0;
	static final int JAR_INITIALIZING = 1;
	static final int JAR_CONNECTING = 2;
	static final int JAR_DECONNECTING = 3;
	String[][] jarBundle = {
	  // english
	  {
	    "Sysdiag applet is loading, please wait", 
	    "Sysdiag applet is initializing, please wait", 
	    "Trying to connect to coupler, please wait",
	    "Disconnected from the module"
	  },
	  // french
	  {
	    "Applet Sysdiag en cours de chargement, veuillez patienter", 
	    "Applet Sysdiag en cours d'initialisation, veuillez patienter", 
	    "Connexion avec le coupleur en cours, veuillez patienter",
	    "Déconnexion du module"
	  },
	  // allemand
	  {
	    "Sysdiag-Applet wird geladen, bitte warten", 
	    "Sysdiag-Applet wird initialisiert, bitte warten", 
	    "Versuche, Verbindung mit Koppler herzustellen, bitte warten",
	    "Disconnected from the module"
	  },
	  // espagnole
	  {
	    "Se está cargando el applet Sysdiag, espere unos minutos", 
	    "Se está inicializando el applet Sysdiag, espere unos minutos", 
	    "Intentando instalar el acoplador, espere unos minutos",
	    "Disconnected from the module"
	  },
	  // italien
	  {
	    "Applet Sysdiag in caricamento, si prega di attendere", 
	    "Applet Sysdiag in inizializzazione, si prega di attendere", 
	    "Collegamento con il modulo, si prega di attendere",
	    "Disconnected from the module"
	  },

	  // chinese
	  {
	    "Sysdiag applet is loading, please wait", 
	    "Sysdiag applet is initializing, please wait", 
	    "Trying to connect to coupler, please wait",
	    "Disconnected from the module"
	  }

	};

	/**
	 * Stays null until Loader creates the manager; start, stop and destroy test it to decide
	 * whether to forward the call.
	 */
	Applet am = null;
	Label message;
	Image[] image;
	Image current;
	MediaTracker tracker;
	LivingText writter;
	boolean jarCleaned;
  /**
   * Set by stop so that paint blanks the image area instead of copying the offscreen buffer.
   */
  private boolean erase=false;
	int language;
  Image offscreen;

	public void init() {
	  GlobalConfig.setLanguage(getParameter("Language"));
		setLocale(GlobalConfig.getLocale());
		// Must run after setLocale, because getLanguage reads the applet's locale.
		language = getLanguage();
		tracker = new MediaTracker(this);
		image = new Image[1];
		// A null layout lets the label be placed by absolute size and location; Loader switches to
		// BorderLayout when it adds the manager.
		setLayout(null);
		setBackground(Color.white);
		message = new Label();
		message.setForeground(Color.gray);
		message.setAlignment(Label.LEFT);

		message.setFont(new Font("Arial Unicode MS",Font.PLAIN,20));
	 	message.setSize(580, 30);
	 	message.setLocation(300,200); 
		add(message);
		
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    Graphics g = getGraphics();
    paint(g);
    g.dispose();
	}

	public void start() {
		if (am == null) {
			// waitForID blocks until the GIF finishes or fails; on an exception current stays null
			// and paint skips drawing it.
			image[0] = getImage(getCodeBase(), "../images/anim1.gif");
			tracker.addImage(image[0], 0);

      try
      {
        tracker.waitForID(0); 
        current = image[0];
      }
      catch (Exception ex) { 
        System.out.println(" Could not load ressources : "+ex); 
      }
      Graphics g = getGraphics();
      paint(g);
      g.dispose();
      
      // writter is assigned before loader.start, so Loader never sees it null; the animation
      // thread blocks in waitActive until active is called.
      Loader loader = new Loader();
      writter = new LivingText();
      writter.setText(JAR_LOADING);
      loader.start(); 
      Thread t = new Thread(writter);
      t.start();
      writter.active();
		}
		else {
			am.start();
		}
	}

	public void stop() {
    // erase is set before painting so this paint clears the 100x100 area at (200,180).
    erase=true;
		writter.stop(JAR_DECONNECTING);
    Graphics g = getGraphics();
    paint(g);
    g.dispose();
		if (am != null) {
			am.stop();
		}
	}

	public void destroy() {
	  cleanJarLoader();
		if (am != null) {
			am.destroy();
		}
	}




	/**
	 * Called by Loader after am.start and again by destroy; end makes waitActive return false, so
	 * the animation thread's loop exits.
	 */
	protected void cleanJarLoader() {
	  if (writter != null) {
	    writter.inactive();
	    writter.end();
	  }

    if (image != null) {
      for (int i=0; i<image.length; i++) {
        if (image[i] != null) {
          tracker.removeImage(image[i],i);
          image[i].flush();
          image[i] = null;
        }
      }
    }
    tracker = null;
		remove(message);
    jarCleaned = true;
	}

	class LivingText implements Runnable {
		String text;
		private boolean _isActive = false;
		private boolean _isEnded = false;
		private Object _lock = new Object();
		public void setText(int id) {
			text = jarBundle[language][id];
		}
		public void active() {
			synchronized (_lock) {
				_isActive = true;
				_lock.notifyAll();
			}
		}
		public void inactive() {
			synchronized (_lock) {
				_isActive = false;
			}
		}
		/** Ends the animation thread once the progress screen is gone. */
		public void end() {
			synchronized (_lock) {
				_isEnded = true;
				_lock.notifyAll();
			}
		}
		/**
		 * Returns true once active and false once ended; ended wins even while active. Interrupts
		 * are swallowed and the condition is checked again.
		 */
		public boolean waitActive() {
			synchronized (_lock) {
				while (!_isActive && !_isEnded) {
				  try { _lock.wait(); }
				  catch (InterruptedException ex) { }
				}
				return !_isEnded;
			}
		}

		/**
		 * Flushes the images, deactivates the animation so run blocks at its next check, then
		 * writes the final message straight to the label.
		 */
		public void stop(int id) {
	    if (image != null) {
	      for (int i=0; i<image.length; i++) {
	        if (image[i] != null) {
	          tracker.removeImage(image[i]);
	          image[i].flush();
	          image[i] = null;
	        }
	      }
	    }
			inactive();
			message.setText(jarBundle[language][id]);
		}

		public void run() {
			// The dots grow by one every 750 ms from one to ten, then reset: after "..........",
			// the next frame shows ".".
			String endMessage=".";
			// waitActive blocks while the text is inactive and returns false once it is ended, which
			// ends this loop.
			while (waitActive()) {
				message.setText(text+endMessage);
				try { Thread.sleep(750); } 
				catch(Exception e){};

				if (endMessage.length()==10) {
					endMessage=".";
			  } 
				else  {
					endMessage = endMessage + ".";
				}
			}
		}
	}
	class Loader extends Thread {
		public void run()
		{
			// Each stage changes text, which run picks up on its next tick.
			am = new AppletManager(JarLoader.this);
			writter.inactive();
			writter.setText(JAR_INITIALIZING);
			writter.active();

			// The manager is added hidden and shown only after cleanJarLoader has removed the
			// label.
			am.setVisible(false);
			am.setLocale(getLocale());
			setLayout(new BorderLayout());
			add(am, BorderLayout.CENTER);
			am.init();

			writter.inactive();
			writter.setText(JAR_CONNECTING);
			writter.active();
			am.setBackground(Color.white);
			am.start();

			cleanJarLoader();
			am.setVisible(true);

      validate();
			repaint();
		}
	}
	
	/**
	 * Maps the locale's language code to a jarBundle row; any other code falls back to the English
	 * row.
	 */
	int getLanguage()
	{
		String locale = getLocale().getLanguage();
		if(locale == null)	return DEFAULT_ID;
		if(locale.equals("en")) return EN_ID;
		if(locale.equals("fr")) return FR_ID;
		if(locale.equals("de")) return DE_ID;
		if(locale.equals("it")) return IT_ID;
		if(locale.equals("es")) return ES_ID;
		if(locale.equals("zh")) return ZH_ID;
		return DEFAULT_ID;
	}

  public void invalidate() {
    super.invalidate();
    // Dropping the buffer makes paint recreate it at the new size.
    offscreen = null;
  }
  
  public void update(Graphics g) {
    // Skips the default background clear and repaints the whole buffer, avoiding flicker.
    paint(g);
  }

  /**
   * Draws the children and the GIF into the offscreen buffer, then copies it to the screen; when
   * erase is set, it only fills the white rectangle and does not copy the buffer.
   */
  public void paint(Graphics g) {    
    if (offscreen == null)
      offscreen = createImage(getSize().width, getSize().height);
    
    Graphics og = offscreen.getGraphics();
    og.setClip(0,0, getSize().width, getSize().height);
    
    super.paint(og);
    
    if (current != null) {
      og.drawImage(current, 200, 180, this);
    }
    if (erase) {
           g.setColor(Color.white);
      g.fillRect(200, 180, 100, 100);
    }
    else {
      g.drawImage(offscreen, 0, 0, null);
    }
    og.dispose();
  }
}
