package galsavio.vallerel.Server.Rest.Response;

import galsavio.vallerel.Persistence.UserInfo;

public class LoginInfo
{
	public final long id;
	public final String name;
	public final UserInfo.Role role;
	public final String token;

	public LoginInfo( long id, String name, UserInfo.Role role, String token )
	{
		this.id = id;
		this.name = name;
		this.role = role;
		this.token = token;
	}

	public LoginInfo( UserInfo userInfo, String token )
	{
		this( userInfo.getId(), userInfo.getName(), userInfo.getRole(), token );
	}
}
