/*
 * Serves files from a fixed web root. The request path is resolved under that root, and the file's
 * bytes are written with a content type chosen from its extension.
 */
package galsavio.vallerel.Server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.simpleframework.http.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.vallerel.rest.NotFoundException;

class StaticFileHandler {
	private static final Logger LOG = LoggerFactory.getLogger( StaticFileHandler.class.getName() );

    StaticFileHandler( String webRoot )
    {
        this.root = new File( webRoot );
    }

    final void serveFile(
        String path,
		Response response )
		throws IOException, NotFoundException
    {
        File f = new File( this.root, path );
		final Path base = this.root.toPath().toAbsolutePath().normalize();
		final Path target = f.toPath().toAbsolutePath().normalize();
		// Both paths are made absolute and normalized first, so a request such as '/../etc/x' that
		// climbs out of the root fails the prefix test and ends as a 404.
		if( !target.startsWith( base ) )
		{
			throw new NotFoundException( "Invalid file: " + path );
		}
		f = target.toFile();
		// A directory request such as '/' is served as that directory's index.html.
		if( f.isDirectory() )
		{
			f = new File( f, "index.html" );
		}

        if( !f.isFile() )
        {
            throw new NotFoundException( "Invalid file: " + f.getPath() );
        }

		final String fname = f.getName();
		final int dotPos = fname.lastIndexOf('.');
		// With no dot, lastIndexOf gives -1 and substring(0) takes the whole name, so 'README'
		// becomes 'readme' and is rejected by the default case.
		final String ext = fname.substring( ( dotPos + 1 ) ).toLowerCase();
		final String contentType;
		switch( ext )
		{
			case "html":
			{
				contentType = "text/html";
				break;
			}
			case "css":
			{
				contentType = "text/css";
				break;
			}
			case "js":
			{
				contentType = "application/x-javascript";
				break;
			}
			case "png":
			{
				contentType = "image/png";
				break;
			}
			default:
			{
				throw new NotFoundException( "Unknown file extension: " + ext );
			}
		}

		response.setContentType( contentType );

		// The response only takes an int length.
		response.setContentLength( (int)f.length() );

		// Closing the stream once the copy ends finishes the response body.
		try( OutputStream responseOutput = response.getOutputStream()) {
			Files.copy(f.toPath(), responseOutput);
		}
    }

    private final File root;
}
