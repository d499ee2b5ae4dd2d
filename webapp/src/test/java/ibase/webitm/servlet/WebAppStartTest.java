/*
 * Starts Jetty on the real webapp directory, so the routing in web.xml is used, and sends GETs for
 * one seeded asset. A valid TOKEN_ID must bring the asset's description back with HTTP 200. No
 * token, or one signed with another key, must give 500, because the filter then sets no USER_INFO.
 */
package ibase.webitm.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.test.TestDB;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

/** The webapp's web.xml in Jetty: the TOKEN_ID user reaches AssetDataServlet through the filter. */
class WebAppStartTest
{
	@Test
	void tokenUserReachesAssetDataServlet() throws Exception
	{
		TestDB.exec("DELETE FROM asset_register WHERE ASSET_CODE = 'W05A1'",
				"INSERT INTO asset_register (ASSET_CODE, DESCR, ASSET_TYPE, ITEM_CODE) VALUES ('W05A1', 'Start laptop', 'IT', 'W05I1')");
		// The fixed port 19600 must match the URL that get builds, and it must be free when the
		// test runs.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 19600));
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading makes the webapp use the classes on the test classpath.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		try
		{
			HttpResponse<String> response = get(TestDB.token("W05U1", "W05E1", 60));
			assertEquals(200, response.statusCode());
			assertTrue(response.body().contains("Start laptop"), response.body());

			// no USER_INFO in the session: the servlet's own error answer
			assertEquals(500, get(null).statusCode());
			// The subject is valid, but the signing key differs, so verification fails and the
			// filter only logs it.
			assertEquals(500, get(JWT.create().withSubject("W05U1").sign(Algorithm.HMAC256("forged"))).statusCode());
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}

	private static HttpResponse<String> get(String token) throws Exception
	{
		// A new client per call sends no cookies, so each request starts a fresh session and no
		// earlier USER_INFO carries over.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:19600/AssetDataServlet?assetCode=W05A1"));
		if (token != null)
		{
			request.header("TOKEN_ID", token);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
