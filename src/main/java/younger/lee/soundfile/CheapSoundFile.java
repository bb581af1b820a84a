package younger.lee.soundfile;

/**
 * The sound file types that the app lists and plays.
 */
public class CheapSoundFile {
	private static final String[]	SUPPORTED_EXTENSIONS	= new String[] { "mp3", "wav" };

	public static String[] getSupportedExtensions() {
		return SUPPORTED_EXTENSIONS.clone();
	}
}
