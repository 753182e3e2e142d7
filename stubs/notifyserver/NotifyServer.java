// Stand-in for the game's notify server: answers every GET with the one line that it is given and prints each query.
// Run: java stubs/notifyserver/NotifyServer.java 37810 'ticket|title|msg'
package notifyserver;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.Consumer;

public class NotifyServer
{
	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]), args[1], System.out::println);
	}

	public static HttpServer start(int port, String line, Consumer<String> queries) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange ->
		{
			queries.accept(exchange.getRequestURI().getQuery());
			byte[] body = line.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
