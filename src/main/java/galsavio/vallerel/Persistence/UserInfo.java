package galsavio.vallerel.Persistence;

public class UserInfo
{
	public enum Role
	{
		UNKNOWN,
		// The admins.
		CAT,
		USER
	}

	// Who a request without a login token acts as.
	public static final UserInfo Guest = new UserInfo( "guest", 0, Role.UNKNOWN, "" );

	public UserInfo(
		String name,
		long id,
		Role role,
		String password )
	{
		this.name = name;
		this.id = id;
		this.role = role;
		this.password = password;
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public Role getRole()
	{
		return role;
	}

	public String getPassword()
	{
		return password;
	}

	public boolean isACat()
	{
		return role == Role.CAT;
	}

	// Fields
	private final String name;
	private final long id;
	private final Role role;
	private final String password;
}
