package galsavio.vallerel.Server.Rest.Handlers;

import galsavio.vallerel.Persistence.CompressionSettings;

import java.util.ArrayList;

/**
 * Sent and read as a JSON array.
 */
public final class CompressionSettingsList extends ArrayList<CompressionSettings>
{
}
