/*
 * Extends IllegalArgumentException, so handlers catching that also catch this.
 */
package galsavio.vallerel.Engine;

public class BadRequestException
	extends IllegalArgumentException
{
	public BadRequestException( String message )
	{
		super( message );
	}
}
