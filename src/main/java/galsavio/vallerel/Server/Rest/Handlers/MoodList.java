package galsavio.vallerel.Server.Rest.Handlers;

import galsavio.vallerel.Persistence.Mood;

import java.util.ArrayList;

/**
 * Sent and read as a JSON array.
 */
public final class MoodList extends ArrayList<Mood>
{
}
