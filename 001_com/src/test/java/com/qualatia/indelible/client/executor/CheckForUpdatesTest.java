package com.qualatia.indelible.client.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.CheckForUpdatesAction;
import com.qualatia.indelible.client.ExecutionAction;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.UpdateManager;
import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.executor.linux.LinuxExecutionEngine;
import com.qualatia.indelible.client.logging.IndelibleLoggerFactory;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.client.objectstorage.LocalObjectStorage;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.oid.IndelibleBackupClientOIDs;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.DeferredEventProcessor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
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
	private static volatile String served = "";
	private static final AtomicInteger requests = new AtomicInteger();

	@BeforeClass
	public static void initExecutor() throws Exception
	{
		System.setProperty("msgpack.dynamic-codegen.enabled", "false");
		IndelibleBackupClientOIDs.initMappings();
		IndelibleClientPreferences.initPreferences(new CheckCorrectDispatchThread()
		{
			public void fireEventsOnDispatchThread(DeferredEventProcessor processor)
			{
				throw new InternalError("Should not be called");
			}

			public boolean isEventDispatchThread()
			{
				return true;
			}
		});
		IndelibleClientPreferences.getProperties().setProperty(IndelibleClientPreferences.kLaunchGUIOnCompletion, "0");
		// The executor's log configuration (log4j.logger.com.qualatia.indelible, IndelibleLoggerFactory) makes this logger
		Logger.getLogger("com.qualatia.indelible", new IndelibleLoggerFactory());
		LocalObjectStorage.initStorage(IndelibleClientPreferences.getProperties());
		new ControlImplBase();
		new File(IndelibleClientPreferences.getProperties().getProperty(IndelibleClientPreferences.kLogFileDirectoryPropertyName)).mkdirs();
	}

	@Test
	public void newerVersionIsAnUpdate() throws Exception
	{
		HttpServer server;
		try
		{
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), VendorProperties.getUpdatePropertiesURL().getPort() < 0 ? 80 : VendorProperties.getUpdatePropertiesURL().getPort()), 0);
		}
		catch (BindException e)
		{
			Assume.assumeNoException("update URL's port is taken", e);
			return;
		}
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
			served = version(VendorProperties.getMajorVersion(), VendorProperties.getMinorVersion(), VendorProperties.getPointVersion(), VendorProperties.getBuildVersion());
			assertFalse("this version counted as an update", UpdateManager.isUpdateAvailable());
			served = version(VendorProperties.getMajorVersion(), Integer.toString(Integer.parseInt(VendorProperties.getMinorVersion()) + 1), "0", "0");
			assertTrue(UpdateManager.isUpdateAvailable());
			// A release the user chose to skip is no update, a later one is. (Served without a build
			// number: UpdateManager blanks our build to "" for a skipped release, and compare then
			// ranks any served build above it.)
			served = version(VendorProperties.getMajorVersion(), Integer.toString(Integer.parseInt(VendorProperties.getMinorVersion()) + 1), "0", null);
			String skipped = VendorProperties.getMajorVersion()+"."+(Integer.parseInt(VendorProperties.getMinorVersion()) + 1)+".0";
			IndelibleClientPreferences.getProperties().setProperty("com.qualatia.indelible.client.updateToSkip", skipped);
			assertFalse("skipped release counted as an update", UpdateManager.isUpdateAvailable());
			served = version(VendorProperties.getMajorVersion(), Integer.toString(Integer.parseInt(VendorProperties.getMinorVersion()) + 1), "1", "0");
			assertTrue(UpdateManager.isUpdateAvailable());
			IndelibleClientPreferences.getProperties().remove("com.qualatia.indelible.client.updateToSkip");

			// The scheduled check asks nothing when the preference turns it off
			IndelibleClientPreferences.getProperties().setProperty("com.qualatia.indelible.client.CheckForUpdatesAtLaunch", "N");
			int before = requests.get();
			runPlan(new CheckForUpdatesAction());
			assertEquals(before, requests.get());
		}
		finally
		{
			IndelibleClientPreferences.getProperties().remove("com.qualatia.indelible.client.updateToSkip");
			IndelibleClientPreferences.getProperties().remove("com.qualatia.indelible.client.CheckForUpdatesAtLaunch");
			server.stop(0);
		}
	}

	private static String version(String major, String minor, String point, String build)
	{
		return VendorProperties.kMajorPropertyName+"="+major+"\n"+VendorProperties.kMinorPropertyName+"="+minor+"\n"
			+VendorProperties.kPointPropertyName+"="+point+"\n"+(build == null ? "" : VendorProperties.kBuildPropertyName+"="+build+"\n");
	}

	private static void runPlan(ExecutionAction action) throws Exception
	{
		ExecutionPlanStorageIF eps = ObjectStorage.getExecutionPlanStorage();
		ImmediateExecutionPlan plan = eps.createImmediateExecutionPlan();
		plan.appendExecutionAction(action);
		plan.setReadyToExecute(true);
		ExecutionEngine engine = new LinuxExecutionEngine(eps, null);
		ExecutorStatus.getExecutorStatus().addExecutionEngine(engine);
		engine.start();
		engine.queuePlan(plan);
		long giveUp = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < giveUp && (engine.howBusy() > 0 || engine.getExecutingPlan() != null || planStored(eps, (ExecutionPlanID)plan.getOID())))
			Thread.sleep(200);
		engine.shutdown();
	}

	private static boolean planStored(ExecutionPlanStorageIF eps, ExecutionPlanID planID)
	{
		try
		{
			return eps.retrieveExecutionPlan(planID) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
