package galsavio.vallerel.Persistence;

/**
 * The settings row, with the defaults of a new database.
 */
public class SystemSettings
{
	public String mp3Root = "";
	public double albumSegmentWeight = 0.0;
	public int albumSegmentMaxlen = 0;
	public String metadataFileName = "";
	public int desiredQueueSize = 10;
	public long compression = 0;
	public double attenuationThreshold = 0.0;
	public double attenuationMultiplier = 0.0;
	public int contributorTimeout = 0;
	public int maxFinishedPlaying = 50;
	public String streamingServerUrl = "";
	public int neverPlayThreshold = 0;
	public int alwaysPlayThreshold = 0;
}
