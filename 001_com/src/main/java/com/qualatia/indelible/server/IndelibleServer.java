package com.qualatia.indelible.server;

import com.qualatia.indelible.indeliblefs.IndelibleEntity;
import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationClient;
import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationServerCore;
import com.qualatia.indelible.oid.EntityID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.util.ClientFile;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.WarnLogMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * Base of the long-running server processes (the executor): log4j set-up from the server's
 * properties with a daily rolling log file, the RMI registry, and the local entity authentication
 * (security) server and this process's identity with it.
 */
public abstract class IndelibleServer
{
	/**
	 * Announces the server on the local network; set by servers that advertise themselves.
	 */
	public interface ServiceAdvertiser
	{
		public void setServerProperties(Properties serverProperties);
	}

	protected ServiceAdvertiser bonjour;
	protected Logger logger = Logger.getLogger(getClass());
	protected DailyRollingFileAppender rollingLog;
	protected EntityAuthenticationServerCore entityAuthenticationServer;

	protected IndelibleServer()
	{
	}

	/**
	 * Configures log4j from serverProperties, overridden by the keys of the additional logging
	 * config file, and sends the log to getServerLogFileName() in getLogFileDir(), rolled daily.
	 */
	protected void configureLogging(MonitoredProperties serverProperties)
	{
		Properties loggingProperties = new Properties();
		for (String curKey:serverProperties.stringPropertyNames())
			loggingProperties.setProperty(curKey, serverProperties.getProperty(curKey));
		Exception savedException = null;
		File additionalLoggingConfigFile = getAdditionalLoggingConfigFile(serverProperties);
		if (additionalLoggingConfigFile != null && additionalLoggingConfigFile.exists())
		{
			try (InputStream additionalLoggingInStream = new FileInputStream(additionalLoggingConfigFile))
			{
				loggingProperties.load(additionalLoggingInStream);
			}
			catch (IOException e)
			{
				savedException = e;	// Logged once logging is configured
			}
		}
		PropertyConfigurator.configure(loggingProperties);
		logger = Logger.getLogger(getClass());

		File logDir = new File(getLogFileDir());
		logDir.mkdirs();
		rollingLog = new DailyRollingFileAppender();
		rollingLog.setName("serverLog");
		rollingLog.setEncoding("UTF-8");
		rollingLog.setFile(new File(logDir, getServerLogFileName()).getAbsolutePath());
		rollingLog.setDatePattern("'.'yyyy-MM-dd");
		rollingLog.setLayout(new PatternLayout("%d %-5p [%t] %c: %m%n"));
		rollingLog.activateOptions();
		Logger.getRootLogger().addAppender(rollingLog);
		setLogFileLevelFromPrefs();
		setupPropertiesListener();
		if (savedException != null)
			logger.error(new ErrorLogMessage("Caught exception reading {0}", additionalLoggingConfigFile), savedException);
	}

	/**
	 * Creates the security server's identity in securityRootDir, if the server is set to do so
	 * itself, and records that it was configured.
	 */
	protected void initializeSecurityServerInfo(File securityRootDir, ObjectIDFactory oidFactory) throws IOException, GeneralSecurityException
	{
		if (!shouldAutoInitEntityAuthenticationServer())
		{
			logger.error(new ErrorLogMessage("Security server in {0} is not set up and automatic set-up is off", securityRootDir));
			return;
		}
		if (entityAuthenticationServerWasConfigured())
			logger.warn(new WarnLogMessage("Security server information in {0} is missing, creating a new one", securityRootDir));
		EntityAuthenticationServerCore.initRootSecurity(securityRootDir, (EntityID)oidFactory.getNewOID(IndelibleEntity.class));
		setEntityAuthenticationServerConfiguredProperty();
		storeProperties();
	}

	/**
	 * Sets up this process's entity authentication client from keyStoreFile, creating the keystore
	 * with identity entityID, trusting the local security server, when it does not exist.
	 */
	protected void configureEntityAuthenticationClient(ClientFile keyStoreFile, EntityID entityID, ObjectIDFactory oidFactory,
			MonitoredProperties serverProperties) throws IOException, GeneralSecurityException
	{
		if (!keyStoreFile.exists())
			EntityAuthenticationClient.initIdentity(keyStoreFile, entityID, getLocalSecurityServer().getServerCertificate());
		EntityAuthenticationClient.initializeEntityAuthenticationClient(keyStoreFile, oidFactory, serverProperties);
	}

	public EntityAuthenticationServerCore getLocalSecurityServer()
	{
		return entityAuthenticationServer;
	}

	/**
	 * The RMI registry on port of this machine: created here if the server keeps its own, else the
	 * one already running.
	 */
	protected Registry getRegistry(int port) throws RemoteException
	{
		if (shouldCreateRegistry())
			return LocateRegistry.createRegistry(port);
		return LocateRegistry.getRegistry("127.0.0.1", port);
	}

	public abstract String getLogFileDir();
	public abstract String getServerLogFileName();
	public abstract File getAdditionalLoggingConfigFile(MonitoredProperties serverProperties);
	public abstract void setLogFileLevelFromPrefs();
	public abstract void setupPropertiesListener();
	protected abstract void storeProperties() throws IOException;
	protected abstract boolean shouldCreateRegistry();
	public abstract boolean shouldAutoInitEntityAuthenticationServer();
	public abstract boolean entityAuthenticationServerWasConfigured();
	public abstract void setEntityAuthenticationServerConfiguredProperty();
}
