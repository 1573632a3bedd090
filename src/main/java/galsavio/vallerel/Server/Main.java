package galsavio.vallerel.Server;

import galsavio.vallerel.Engine.Backend;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.vallerel.rest.RequestDispatcher;

/**
 * Runs the server from a properties file (connectionString, webRoot, listenPort): the REST API
 * under /func/ and the web root over HTTP, the library scan and the m3u writer.
 */
public final class Main
{
	private static final Logger LOG = LoggerFactory.getLogger( Main.class.getName() );

	// Time between two passes of the library scan.
	private static final long SCAN_INTERVAL_MS = 60 * 1000;

	private static Connection connection = null;
	private static final List<Thread> threads = new ArrayList<>();
	private static int listenPort = 0;

	public static void main( String[] args )
	{
		if( args.length != 1 )
		{
			System.err.println( "usage: Main PROPERTIES_FILE" );
			System.exit( 1 );
		}
		start( args[0] );
		if( getListenPort() == 0 )
		{
			System.exit( 1 );
		}
	}

	public static synchronized void start( String propertiesPath )
	{
		if( listenPort != 0 )
		{
			return;
		}
		try
		{
			final Properties props = new Properties();
			try( InputStream input = new FileInputStream( propertiesPath ) )
			{
				props.load( input );
			}
			final String connStr = props.getProperty( "connectionString" );
			Backend.createDatabase( connStr );
			final Backend backend = new Backend( connStr );
			final int port = Integer.parseInt( props.getProperty( "listenPort" ) );
			connection = new SocketConnection( new ContainerServer( new RequestHandler(
				new StaticFileHandler( props.getProperty( "webRoot" ) ),
				new RequestDispatcher( backend ) ) ) );
			connection.connect( new InetSocketAddress( port ) );
			listenPort = port;
			threads.add( new Thread( () -> scan( backend ), "FileScanner" ) );
			threads.add( new Thread( new M3uWriter( backend ), "M3uWriter" ) );
			threads.forEach( Thread::start );
			LOG.info( "Listening on port {}", port );
		}
		catch( IOException | ClassNotFoundException | SQLException | RuntimeException e )
		{
			LOG.error( "Could not start the server", e );
			stop();
		}
	}

	public static synchronized void stop()
	{
		threads.forEach( Thread::interrupt );
		threads.clear();
		if( connection != null )
		{
			try
			{
				connection.close();
			}
			catch( IOException e )
			{
				LOG.error( "Could not close the server", e );
			}
			connection = null;
		}
		listenPort = 0;
	}

	/**
	 * @return the port the server listens on, 0 while it is not running
	 */
	public static synchronized int getListenPort()
	{
		return listenPort;
	}

	/**
	 * Indexes the files under the settings' mp3Root, again after each interval.
	 */
	private static void scan( Backend backend )
	{
		while( true )
		{
			try
			{
				final String mp3Root = backend.getSystemSettings().mp3Root;
				final Path root = Paths.get( mp3Root );
				if( mp3Root.isEmpty() || !Files.isDirectory( root ) )
				{
					LOG.warn( "mp3Root is not a folder, nothing to scan: '{}'", mp3Root );
				}
				else
				{
					Files.walkFileTree( root, new FileScanner( backend, root ) );
				}
			}
			catch( IOException | RuntimeException e )
			{
				LOG.error( "Library scan failed", e );
			}

			try
			{
				Thread.sleep( SCAN_INTERVAL_MS );
			}
			catch( InterruptedException e )
			{
				return;
			}
		}
	}
}
