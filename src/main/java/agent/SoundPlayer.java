package agent;

import javax.microedition.media.Manager;

import lib.store.KeyState;
import multime.MultiME;

/**
 * Interfaces with the J2ME sound API to produce a sound.
 */
public class SoundPlayer {

	private static final int TYPE_TONE = 0;
	private static final int TYPE_MMF = 0x01;
	private static final int TYPE_MP3 = 0x02;
	private static final int TYPE_MIDI = 0x03;

	/**
	 * Sound mode.
	 */
	public static int soundMode = 0;

	/**
	 * MIME type of a user defined sound file. Set by
	 * <code>setMimeTypeFromFile</code>, <code>null</code> until then.
	 */
	public static String mimeType = null;
	/**
	 * Set by setMimeTypeFromFile. An "amr" file leaves it unchanged from the previous call.
	 */
	public static int playerType = TYPE_TONE;

	static {
		MultiME.classLoaded("agent.u");
	}

	/**
	 * Sets mime type based on a file extension
	 */
	public static void setMimeTypeFromFile(String file) {
		int i = file.lastIndexOf('.');
		String s;

		if (i != -1) {
			// Uses the text after the last dot, lowercased. No dot is treated as mp3. Unrecognised
			// extensions become audio/x-wav with playerType 5.
			s = file.substring(i + 1, file.length()).toLowerCase();
		} else {
			s = "mp3";
		}

		if (s.equals("mp3")) {
			mimeType = "audio/mpeg";
			playerType = TYPE_MP3;
		} else {
			if (s.equals("mid") || s.equals("midi")) {
				mimeType = "audio/midi";
				playerType = TYPE_MIDI;
			} else {
				if (s.equals("amr")) {
					mimeType = "audio/amr";
				} else {
					if (s.equals("mmf")) {
						mimeType = "audio/mmf";
						playerType = TYPE_MMF;
					} else {
						mimeType = "audio/x-wav";
						playerType = 5;
					}
				}
			}
		}
	}

	private static void playTone(boolean incoming) {
		int pitch;

		switch (soundMode) {
		default:
			pitch = 60;
			// Note 60 for messages and 67 (60 + 7) for online events, each played for 500 ms. The
			// volume setting is multiplied by 10, so the default 5 gives 50. Errors are ignored.
			if (incoming) pitch += 7;
		}

		try {
			Manager.playTone(pitch, 500, KeyState.getInt(AgentScreens.KEY_MESSAGE_VOLUME, 5) * 10);
		} catch (Exception e) {
		}
	}

	/**
	 * Plays the requested type of sound. If
	 * <code>AgentScreens.silentMode</code> is set, only vibrates.
	 * To play the message sound, call <code>playSound(0)</code>.
	 * To play the online sound, call <code>playSound(1)</code>.
	 * @param snd <code>0</code> to play message sound,
	 * <code>1</code> to play online sound
	 */
	public synchronized static void playSound(int snd) {

        if (AgentScreens.silentMode) {
            // silent mode always overrides other vibration settings
            VibrateHelper.vibrate();
            return;
        }

		// check vibrate on message setting
        int usevibrate = KeyState.getInt(AgentScreens.KEY_VIBRATION, 0);
        // Setting 2 vibrates only while the display is locked.
        if (usevibrate == 2) {
            usevibrate = Display.isLocked() ? 1 : 0;
        }
        // Only message events vibrate, and the sound below still plays.
        if (usevibrate > 0 && snd == 0) {
            // vibrate on message only
            VibrateHelper.vibrate();
        }

		int soundType = 0;

		switch (snd) {
		case 0:
			soundType = KeyState.getInt(AgentScreens.KEY_MESSAGE_SOUND, 0);
			break;
		case 1:
			soundType = KeyState.getInt(AgentScreens.KEY_ONLINE_SOUND, 0);
			break;
		}

		// 0 is silent, 1 a tone, 2 a file. Other values do nothing.
		switch (soundType) {
		case 0:
			break;
		case 1:
			try {
				switch (snd) {
				case 0:
					playTone(false);
					break;
				case 1:
					playTone(true);
					break;
				}
			}
			catch (Exception e) {
				MultiME.out.println("playSound(tone): " + e.toString());
			}
			break;
		case 2:
			try {
				String s = null;

				if (snd == 0) {
					s = KeyState.getString(AgentScreens.KEY_MESSAGE_FILE, "message.wav");
				} else if (snd == 1) {
					s = KeyState.getString(AgentScreens.KEY_ONLINE_FILE, "online.wav");
				}

				// The MIME and player type are set from the file name before MediaPlayer.play
				// runs.
				setMimeTypeFromFile(s);
				MediaPlayer.play(s);
			}
			catch (Exception e) {
				// File errors raise an alert, while tone errors are only logged.
				AgentScreens.showAlert("playSound(file)", e.toString());
			}
			break;
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.u");
		soundMode = 0;
		mimeType = null;
		playerType = 0;
	}

	public static void staticSuperCleaningRoutine() {
		soundMode = 0;
		mimeType = null;
		playerType = 0;
	}
}
