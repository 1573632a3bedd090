/*
 * Subclass of AuthRequiredException, so a handler catching that also catches this.
 */
package galsavio.vallerel.Engine;

public class AuthenticationException
	extends AuthRequiredException
{
	public AuthenticationException( String message )
	{
		super( message );
	}
}
