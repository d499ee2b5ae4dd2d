package ibase.test;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * An in-process Jetty with Jersey's servlet serving the given resource classes on a free port of
 * 127.0.0.1. Users add jetty-servlet, jersey-container-servlet and jersey-hk2 test-scoped.
 */
public class RestServer implements AutoCloseable
{
	private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
	public final String url;

	public RestServer(Class<?>... resources) throws Exception
	{
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(resources))), "/*");
		server.setHandler(context);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** Sends method path (body null: none) with the TOKEN_ID header when token is not null. */
	public HttpResponse<String> send(String method, String path, String token, String contentType, byte[] body) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
		if (token != null)
		{
			request.header("TOKEN_ID", token);
		}
		if (contentType != null)
		{
			request.header("Content-Type", contentType);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Override
	public void close() throws Exception
	{
		server.stop();
	}
}
