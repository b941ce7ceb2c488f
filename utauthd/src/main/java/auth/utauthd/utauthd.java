package auth.utauthd;

import auth.sdk.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

//	The utauthd program is designed to keep track of the relationship
//	between user session and authentication.

//	This is the primary Java file for the authentication daemon.
//	It initializes all options and creates the server socket to talk
//	to the Coronas.

class utauthd
{
	public static void main(String args[])
	{
					// parse options

		Configuration.options(args);

					//	Load required modules

		if(!AuthModule.loadAllModules(Configuration.modules))
		{
			Log.configError("Invalid configuration. Exiting");
			System.exit(1);
		}

		ServerSocket ss;
		Socket s;

		// The callback listener and worker pool start before the first client is accepted.
		CallBack.init(Configuration.cbport);
		Worker.init();
		Control.init();

		try
		{
			ss = new ServerSocket(Configuration.port);
		}
		catch(IOException e)
		{
			Log.unexpectedError("Cannot open socket: "+e);
			return;
		}

		for(;;)
		{
			try
			{
				s = ss.accept();
			}
			catch(IOException e)
			{
				Log.unexpectedError("Cannot accept on socket: "+e);
				// An accept failure ends the daemon's accept loop.
				return;
			}

			try
			{
				Worker.begin(s);
			}
			catch(Exception e)
			{
				Log.unexpectedError("utauthd: "+e);
				// A connection that Worker.begin rejects is closed, and accepting continues.
				try { s.close(); } catch(Exception e2) { Log.unexpectedError("utauthd: "+e2); }
			}
		}
	}
}
