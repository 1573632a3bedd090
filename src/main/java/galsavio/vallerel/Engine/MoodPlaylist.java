package galsavio.vallerel.Engine;

import java.util.List;

/**
 * The tracks one user said fit one mood.
 */
public class MoodPlaylist
{
	public final String moodName;
	public final List<String> files;

	public MoodPlaylist( String moodName, List<String> files )
	{
		this.moodName = moodName;
		this.files = files;
	}
}
