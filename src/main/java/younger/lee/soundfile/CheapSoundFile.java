/*
 * Returns a new two-entry array, mp3 and wav, on every call.
 */
package younger.lee.soundfile;

/**
 * The sound file types that the app lists and plays.
 */
public class CheapSoundFile {
	public static String[] getSupportedExtensions() {
		return new String[] { "mp3", "wav" };
	}
}
