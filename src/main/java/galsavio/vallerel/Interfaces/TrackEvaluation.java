package galsavio.vallerel.Interfaces;

/**
 * What one user thinks of a track.
 */
public enum TrackEvaluation
{
	ALL_GOOD,
	SUCKS,
	MEGA_SUCKS
}
