package galsavio.vallerel.Interfaces;

/**
 * A track's state in the library.
 */
public enum TrackStatus
{
	OK
}
