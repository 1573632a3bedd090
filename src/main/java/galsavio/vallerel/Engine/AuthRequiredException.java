/*
 * An unchecked exception whose message is the only state it carries.
 */
package galsavio.vallerel.Engine;

public class AuthRequiredException
	extends RuntimeException
{
	public AuthRequiredException( String message )
	{
		super( message );
	}
}
