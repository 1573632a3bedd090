/*
 * An unchecked exception that carries only a message, with no cause.
 */
package galsavio.vallerel.Engine;

public class BackendException
	extends RuntimeException
{
	public BackendException( String message )
	{
		super( message );
	}
}
