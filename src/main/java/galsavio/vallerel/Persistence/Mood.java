package galsavio.vallerel.Persistence;

public class Mood
{
	public Mood( String name, long id )
	{
		this.name = name;
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public long getId()
	{
		return id;
	}

	// Fields
	private final String name;
	private final long id;
}
