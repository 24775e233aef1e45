package agent;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import multime.MultiME;

/**
 * Plays a sound file from the resources, folder res/ (where the settings' file names are looked up)
 */
public class MediaPlayer
{
	static
	{
		MultiME.classLoaded("agent.MediaPlayer");
	}

	public static void play(String file) throws Exception
	{
		Player player = Manager.createPlayer(MultiME.getResourceAsStream(MediaPlayer.class, "/res/" + file, "agent.MediaPlayer"), SoundPlayer.mimeType);
		player.addPlayerListener(JAgent.instance);
		JAgent.mediaIdle = false;
		player.start();
	}

	public static void staticSuperCleaningRoutine() {}
	public static void staticClinitSuperClone() {MultiME.classLoaded("agent.MediaPlayer");}
}
