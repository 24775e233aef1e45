/*
 * Boots a MIDlet under the MultiME host. The constructor records the instance, loads settings and
 * stored values, then steps through startup stages while posting status text and a rising progress
 * figure to the loading screen. Values read from KeyState go into static fields of other classes,
 * so those classes rely on this constructor having run. startApp shows the main menu the first
 * time and, on later calls, picks a screen by lock and session state.
 */
package agent;

import java.util.Timer;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import lib.store.KeyState;
import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class JAgent extends FakeMIDlet 
implements PlayerListener 
{
	static {
		MultiME.classLoaded("agent.JAgent");
	}

	static JAgent instance = null;
	
	static FakeDisplay display;
	static boolean mediaIdle = true;
	static Settings settings = null;
	static boolean isEricsson = false;
	static boolean firstStart = true;
	static String appTitle;
	static BitmapFont fontSet = null;
	
	public JAgent()
	{
		// Assigned first because Settings.load receives it and exit works through it.
		instance = this;	
		
		display = FakeDisplay.getDisplay(this);

		settings = Settings.load( instance );
//#ifndef TEXT_ONLY		
		appTitle = "jMailAgent "+this.getAppProperty("MIDlet-Version");
	
//#endif
		MultiME.out.println("LightControl: "+settings.getName());
		
		display.setCurrent( Display.getScreen() );

		Display.setStatus( "Конфигурация" );
		KeyState.setActive( false );
		// Any failure while reading or parsing the stored config is swallowed, so startup
		// continues regardless.
		try
		{
			//load config
			byte[] data = Encoder.decode(KeyState.getData( 10, null ));
			ByteUtil.parse( new String( data ) );
		} catch (Exception err) {
		}
		Display.showDate = KeyState.getBoolean( AgentScreens.KEY_SHOW_DATE, false );
		// Kept in seconds with a default of 5 and turned into milliseconds, so 5 gives 5000.
		Settings.lightTimeout = KeyState.getInt( AgentScreens.KEY_LIGHT_TIME, 5 )*1000;
		ItemListCanvas.fixedItemHeight = KeyState.getBoolean( AgentScreens.KEY_ICON_HEIGHT, true );

		Display.setProgress( 10 );
		Display.setStatus( "Трафик" );
		Traffic.init();

		Display.setProgress( 20 );
		Display.setStatus( "Графика" );
		ItemListCanvas.loadImages();

		Display.setProgress( 40 );
		ItemListCanvas.setSmileysEnabled( KeyState.getBoolean( AgentScreens.KEY_SMILEYS, false ) );
		Display.setStatus( "Шрифты" );
		loadFont();
		Display.setProgress( 60 );
		Display.setStatus( "История" );
		AgentScreens.chatScreen = new ItemListCanvas( null, KeyState.getBoolean( AgentScreens.KEY_FULLSCREEN, false ) );
		AgentScreens.chatScreen.currentImage = ItemListCanvas.smileysImage;
		ContactManager.restoreData();
		
		Display.setProgress( 70 );		
		Display.setStatus( "Клавиши" );
//#ifndef TEXT_ONLY
		ItemListCanvas.loadKeys();
//#endif	
		Display.setProgress( 80 );
		String platform = System.getProperty( "microedition.platform" );
		// The property may be absent. The match ignores case, so any platform string containing
		// the word sets the flag.
		if( platform != null )
			isEricsson = platform.toLowerCase().indexOf( "ericsson" ) != -1;
	}
	
	public void startApp() {
		// Later calls only restore a screen. Autoconnect is tried on the first start alone.
		if (!firstStart) {
			showScreen(false);
			firstStart = false;
		} else {
			firstStart = false;
			AgentScreens.showMainMenu();
			if (KeyState.getBoolean(AgentScreens.KEY_AUTOCONNECT, false))
				Session.connect();
		}
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

	/**
	 * Disconnects and saves contacts before notifying destruction. instance is null afterwards, so
	 * exit must not run twice.
	 */
	public static void exit() {
		Session.disconnect();
		ContactManager.saveData();

		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	private static Timer timer;
	
	/**
	 * Made lazily and shared. After cancelTimer the next call builds a fresh Timer, since a
	 * cancelled Timer accepts no new tasks.
	 */
	public static Timer getTimer() {
		if (timer == null) timer = new Timer();
		return timer;
	}

	public static void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public static void loadFont() {
		try
		{
			fontSet = new BitmapFont( "/res/font.prs" );
			fontSet.loadImage( "/res/font.png" );
		} catch( Exception err ) {
			err.printStackTrace();
			// On any failure the small-font key is stored as false.
			KeyState.setBoolean( AgentScreens.KEY_SMALL_FONT, false );
		}
	}

	public void playerUpdate(Player player, String event, Object eventData) 
	{
		// Only end-of-media closes the player and marks playback idle. Other events are ignored.
		if ( event == PlayerListener.END_OF_MEDIA )
		{
			player.close();
			mediaIdle = true;
		}
	}

	public static void showScreen( boolean clear ) {
		if( clear )
			display.setCurrent( null );
		else {
			Displayable current = display.getCurrent();
			// A screen is chosen only when nothing is shown: the lock screen if locked, the
			// contact list for a nonzero session status, else the main menu.
			if( current == null || !current.isShown() ) {
				if( Display.isLocked() )
					display.setCurrent( Display.getScreen() );
				else {
					if( Session.status != 0 )
						AgentScreens.showContactList( false );
					else
						AgentScreens.showMainMenu();
				}
			}
		}
	}

	// Re-runs the static initialization for MultiME
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.JAgent");
		instance = null;
		mediaIdle = true;
		settings = null;
		isEricsson = false;
		firstStart = true;
		fontSet = null;
	}

	// Clears all static state for MultiME
	public static void staticSuperCleaningRoutine() {
		instance = null;
		display = null;
		mediaIdle = false;
		settings = null;
		isEricsson = false;
		firstStart = false;
		appTitle = null;
		fontSet = null;
		timer = null;
	}
}
