package galsavio.vallerel.Server.Rest.Handlers;

import galsavio.vallerel.Persistence.UserInfo;

import java.util.ArrayList;

/**
 * Sent and read as a JSON array.
 */
public final class UserList extends ArrayList<UserInfo>
{
}
