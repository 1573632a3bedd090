package galsavio.vallerel.Persistence;

/**
 * Per-band power levels of a track, in dB; 0 is unity.
 */
public class AudioPowerLevels
{
	public AudioPowerLevels()
	{
		this( 0.0, 0.0, 0.0 );
	}

	public AudioPowerLevels( double bass, double mid, double treble )
	{
		this.bass = bass;
		this.mid = mid;
		this.treble = treble;
	}

	public double getBass()
	{
		return bass;
	}

	public double getMid()
	{
		return mid;
	}

	public double getTreble()
	{
		return treble;
	}

	// Fields
	private final double bass;
	private final double mid;
	private final double treble;
}
