/*
 * Immutable, serializable holder for one named set of audio compression parameters: ratio, attack,
 * decay, gain, threshold and three tilt values for bass, mid and treble. The values are fixed at
 * construction and are only read afterwards. Equality and hashing depend on the id alone.
 */
package galsavio.vallerel.Persistence;

import java.io.Serializable;

public class CompressionSettings
implements Serializable
{
	/**
	 * Defaults use id 0, and equals compares only id, so every default-constructed instance equals
	 * every other one.
	 */
	public CompressionSettings()
	{
		id = 0;
		name = "Default";
		ratio = 6.0;
		attack = 10.0;
		decay = 200.0;
		gain = 10.0;
		threshold = -30.0;
		bassTilt = 0.0;
		midTilt = -4.5;
		trebleTilt = -10.0;
	}

	public CompressionSettings(
		long id,
		String name,
		double ratio,
		double attack,
		double decay,
		double gain,
		double threshold,
		double bassTilt,
		double midTilt,
		double trebleTilt )
	{
		this.id = id;
		this.name = name;
		this.ratio = ratio;
		this.attack = attack;
		this.decay = decay;
		this.gain = gain;
		this.threshold = threshold;
		this.bassTilt = bassTilt;
		this.midTilt = midTilt;
		this.trebleTilt = trebleTilt;
	}

	@Override
	public boolean equals(Object object)
	{
		// TODO: Warning - this method won't work in the case the id fields are not set
		if( !(object instanceof CompressionSettings) )
		{
			return false;
		}
		CompressionSettings other = (CompressionSettings)object;
		if( this.id == other.id )
		{
			return true;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Folds the 64-bit id into 32 bits by XOR-ing its high half into its low half. For id
		// 0x1_00000002 the result is 1 ^ 2 = 3. This agrees with equals, since both read only id.
		return (int)(id ^ (id >> 32));
	}

	@Override
	public String toString()
	{
		return "galsavio.vallerel.Server.Entities.CompressionSettings[ id=" + id + " ]";
	}

	public String getName()
	{
		return name;
	}

	public double getRatio()
	{
		return ratio;
	}

	public double getAttack()
	{
		return attack;
	}

	public double getDecay()
	{
		return decay;
	}

	public double getGain()
	{
		return gain;
	}

	public long getId()
	{
		return id;
	}

	public double getThreshold()
	{
		return threshold;
	}

	public double getBassTilt()
	{
		return bassTilt;
	}

	public double getMidTilt()
	{
		return midTilt;
	}

	public double getTrebleTilt()
	{
		return trebleTilt;
	}

	// Fields
	private final long id;
	private final String name;
	private final double ratio;
	private final double attack;
	private final double decay;
	private final double gain;
	private final double threshold;
	private final double bassTilt;
	private final double midTilt;
	private final double trebleTilt;
}
