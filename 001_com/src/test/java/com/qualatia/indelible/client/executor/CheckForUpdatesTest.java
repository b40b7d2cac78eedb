/*
 * Stands up a local HTTP server on the loopback address, at the port and path of the vendor's
 * update URL, and serves whatever properties text the test sets. It checks UpdateManager's
 * decisions against this program's own version numbers and counts requests to see when
 * CheckForUpdatesAction contacts the server. Served text and the request counter are shared
 * between the test thread and the server's handler thread. Preferences changed here are removed in
 * a finally block, so later tests see their usual values.
 */
package com.qualatia.indelible.client.executor;

import static com.qualatia.indelible.client.executor.ExecutorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.CheckForUpdatesAction;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.UpdateManager;
import com.qualatia.indelible.client.VendorProperties;

import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Check for updates: UpdateManager reads the update properties at the vendor's update-properties
 * URL (http://127.0.0.1/indelible/update.properties) and compares them with this version; the
 * CheckForUpdatesAction asks only when the preference allows it.
 */
public class CheckForUpdatesTest
{
	/**
	 * Volatile because the test thread writes it while the server's handler thread reads it.
	 */
	private static volatile String served = "";
	/**
	 * Lets the test tell whether a scheduled check reached the server at all.
	 */
	private static final AtomicInteger requests = new AtomicInteger();

	@BeforeClass
	public static void initExecutor() throws Exception
	{
		ExecutorTestSupport.initExecutor();
	}

	@Test
	public void newerVersionIsAnUpdate() throws Exception
	{
		HttpServer server;
		try
		{
			// getPort returns -1 when the URL has no explicit port, so 80 is used then. A backlog
			// of 0 leaves the queue length to the system.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), VendorProperties.getUpdatePropertiesURL().getPort() < 0 ? 80 : VendorProperties.getUpdatePropertiesURL().getPort()), 0);
		}
		catch (BindException e)
		{
			// A port that cannot be bound skips the test instead of failing it. The return is
			// never reached, but the compiler needs it for server to be definitely assigned below.
			Assume.assumeNoException("update URL's port is taken", e);
			return;
		}
		// Each request is counted, then answered with the current text in ISO-8859-1, the encoding
		// Properties uses when loading from a stream, and with its exact length.
		server.createContext(VendorProperties.getUpdatePropertiesURL().getPath(), exchange -> {
			requests.incrementAndGet();
			byte [] body = served.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			// An identical version must not count as an update.
			served = version(VendorProperties.getMajorVersion(), VendorProperties.getMinorVersion(), VendorProperties.getPointVersion(), VendorProperties.getBuildVersion());
			assertFalse("this version counted as an update", UpdateManager.isUpdateAvailable());
			// One minor release higher, with point and build 0: if this version is 3.2.x, the
			// server offers 3.3.0.0.
			served = version(VendorProperties.getMajorVersion(), Integer.toString(Integer.parseInt(VendorProperties.getMinorVersion()) + 1), "0", "0");
			assertTrue(UpdateManager.isUpdateAvailable());
			// A release the user chose to skip is no update, whatever its build; a later one is
			served = version(VendorProperties.getMajorVersion(), Integer.toString(Integer.parseInt(VendorProperties.getMinorVersion()) + 1), "0", "7");
			// The skip preference holds only major.minor.point, so any build of that release is
			// skipped.
			String skipped = VendorProperties.getMajorVersion()+"."+(Integer.parseInt(VendorProperties.getMinorVersion()) + 1)+".0";
			IndelibleClientPreferences.getProperties().setProperty("com.qualatia.indelible.client.updateToSkip", skipped);
			assertFalse("skipped release counted as an update", UpdateManager.isUpdateAvailable());
			// Point 1 is a later release than the skipped one, so it counts again.
			served = version(VendorProperties.getMajorVersion(), Integer.toString(Integer.parseInt(VendorProperties.getMinorVersion()) + 1), "1", "0");
			assertTrue(UpdateManager.isUpdateAvailable());
			IndelibleClientPreferences.getProperties().remove("com.qualatia.indelible.client.updateToSkip");

			// The scheduled check asks when the preference allows it, and nothing when it turns it off
			served = version(VendorProperties.getMajorVersion(), VendorProperties.getMinorVersion(), VendorProperties.getPointVersion(), VendorProperties.getBuildVersion());
			// With the preference on, one plan run makes exactly one request; with it off, the
			// count stays unchanged.
			IndelibleClientPreferences.getProperties().setProperty("com.qualatia.indelible.client.CheckForUpdatesAtLaunch", "Y");
			int before = requests.get();
			runPlan(new CheckForUpdatesAction());
			assertEquals(before + 1, requests.get());
			IndelibleClientPreferences.getProperties().setProperty("com.qualatia.indelible.client.CheckForUpdatesAtLaunch", "N");
			runPlan(new CheckForUpdatesAction());
			assertEquals(before + 1, requests.get());
		}
		finally
		{
			// Repeated here so a failed assertion cannot leave these preferences set for later
			// tests.
			IndelibleClientPreferences.getProperties().remove("com.qualatia.indelible.client.updateToSkip");
			IndelibleClientPreferences.getProperties().remove("com.qualatia.indelible.client.CheckForUpdatesAtLaunch");
			server.stop(0);
		}
	}

	/**
	 * Builds the properties text the server returns; a null build leaves out the build line.
	 */
	private static String version(String major, String minor, String point, String build)
	{
		return VendorProperties.kMajorPropertyName+"="+major+"\n"+VendorProperties.kMinorPropertyName+"="+minor+"\n"
			+VendorProperties.kPointPropertyName+"="+point+"\n"+(build == null ? "" : VendorProperties.kBuildPropertyName+"="+build+"\n");
	}
}
