/*
 * Checks whether a newer release is published than the running one, or than a version the user
 * chose to skip. It downloads a properties file from the URL VendorProperties gives and compares
 * its major, minor, point and build fields. All state is static and shared by every instance:
 * initUpdateInfo picks the version to compare against, getUpdateProperties caches the downloaded
 * file, and the URL and HTML getters download it first while it is null. run does the check and
 * reports the result through the updateAvailable property change; skipThisUpdate and
 * clearSkipUpdate save a skip choice in the client preferences and re-run initUpdateInfo so the
 * next check uses it.
 */
package com.qualatia.indelible.client;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import com.qualatia.util.ChangeModel;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.SSLExcludeCipherConnectionHelper;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.WarnLogMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class UpdateManager extends ChangeModel implements Runnable
{
	/**
	 * Property fired by run: the old and new values are false and true when an update exists, and
	 * true and false otherwise.
	 */
	public final static String kUpdateAvailableProperty = "updateAvailable";
	
	/**
	 * Downloaded update descriptor. It is null until fetched or after a failed fetch, and
	 * isUpdateAvailable clears it to force a fresh download.
	 */
	private static Properties updateProperties;
	/**
	 * Version the update is compared with: the running build's own, or the stored skipped version
	 * when that is valid. In the skipped case ourBuildStr is null, so build numbers are not
	 * compared.
	 */
	private static String majorStr;
	private static String minorStr;
	private static String pointStr;
	private static String ourBuildStr;
	private static String updateToSkip;
	
	public UpdateManager(CheckCorrectDispatchThread checker)
	{
		super(checker);
		initUpdateInfo();
	}

	private static void initUpdateInfo()
	{
		// The preference holds "major.minor.point". For example "3.2.1" splits into three numeric
		// tokens that replace the comparison version, so only releases newer than 3.2.1 are
		// reported.
		updateToSkip = getProperties().getProperty("com.qualatia.indelible.client.updateToSkip");
		if (updateToSkip != null)
		{
			StringTokenizer updateToSkipTokenizer = new StringTokenizer(updateToSkip, ".");
			boolean updateToSkipOK = false;
			if (updateToSkipTokenizer.countTokens() == 3)
			{
				String utsMajorStr = updateToSkipTokenizer.nextToken();
				String utsMinorStr = updateToSkipTokenizer.nextToken();
				String utsPointStr = updateToSkipTokenizer.nextToken();
				try
				{
					Integer.parseInt(utsMajorStr);
					Integer.parseInt(utsMinorStr);
					Integer.parseInt(utsPointStr);
					updateToSkipOK = true;
					majorStr = utsMajorStr;
					minorStr = utsMinorStr;
					pointStr = utsPointStr;
					ourBuildStr = null;
				}
				catch (NumberFormatException e)
				{
				}
			}
			// Any value other than three integers, such as "3.2" or "3.x.1", is deleted from the
			// preferences and saved, so it is not parsed again on every check.
			if (!updateToSkipOK)
			{
				getProperties().remove("com.qualatia.indelible.client.updateToSkip");
				storeProperties();
				updateToSkip = null;
			}
		}
		else
		{
			majorStr = VendorProperties.getMajorVersion();
			minorStr = VendorProperties.getMinorVersion();
			pointStr = VendorProperties.getPointVersion();
			ourBuildStr = VendorProperties.getBuildVersion();
		}
	}

	public static boolean isUpdateAvailable()
	{
		// Re-reads the skip preference and drops the cached descriptor, so each call downloads
		// afresh and sees skip changes made since the last check.
		initUpdateInfo();
		updateProperties = null;
		if (getUpdateProperties() != null)
		{
			String updateMajorStr = updateProperties.getProperty(VendorProperties.kMajorPropertyName);
			String updateMinorStr = updateProperties.getProperty(VendorProperties.kMinorPropertyName);
			String updatePointStr = updateProperties.getProperty(VendorProperties.kPointPropertyName);
			String updateBuildStr = updateProperties.getProperty(VendorProperties.kBuildPropertyName);
			// Fields go from most to least significant: a lower major or minor means no update and
			// a higher one means an update. For example, update 3.0.0 against ours 2.9.9 returns
			// true at the major step.
			int compareMajor = compare(updateMajorStr, majorStr); 
			if ( compareMajor < 0)
					return false;
			if (compareMajor > 0)
				return true;
			int compareMinor = compare(updateMinorStr, minorStr);
			if ( compareMinor < 0)
					return false;
			if (compareMinor > 0)
				return true;
			int comparePoint = compare(updatePointStr, pointStr);
			if (comparePoint > 0)
				return true;
			// Builds count only when both are known. For example, 2.1.3 build 512 against ours
			// 2.1.3 build 500 returns true, but not while a skipped version is set.
			if (updateBuildStr != null && ourBuildStr != null)
			{
				int compareBuild = compare(updateBuildStr, ourBuildStr);
				if (compareBuild > 0)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Limit on followed redirects; after five 301 or 302 replies the loop ends with
	 * updateProperties still null.
	 */
	private static int kMaxRedirects = 5;
	public static Properties getUpdateProperties()
	{
		if (updateProperties == null)
		{
			try
			{
				URL updateURL = VendorProperties.getUpdatePropertiesURL();
				boolean done = false;
				int numRedirects = 0;
				SSLExcludeCipherConnectionHelper helper = new SSLExcludeCipherConnectionHelper();
				while (!done && numRedirects < kMaxRedirects)
				{
					HttpURLConnection urlConnection;
					// https URLs go through SSLExcludeCipherConnectionHelper; any other protocol
					// is cast to HttpURLConnection, so a non-HTTP URL ends in the catch below.
					if (updateURL.getProtocol().equals("https"))
						urlConnection = helper.createHTTPSConnection(updateURL);
					else
						urlConnection = (HttpURLConnection)updateURL.openConnection();

					urlConnection.connect();
					int responseCode = urlConnection.getResponseCode();
					// Only 301 and 302 are followed by hand, each to its Location header; any
					// other code goes to the read branch.
					if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
					{
						String movedLocation = urlConnection.getHeaderField("Location");
						updateURL = new URL(movedLocation);
						numRedirects++;
					}
					else
					{
						InputStream connectionStream = urlConnection.getInputStream();
						updateProperties = new Properties();
						updateProperties.load(connectionStream);
						connectionStream.close();
						done = true;
					}
				}
			} catch (Throwable t)
			{
				// Every failure, including a malformed URL, is logged as a warning, and the method
				// returns whatever updateProperties holds.
				Logger.getLogger(UpdateManager.class).warn(new WarnLogMessage("Not able to check for updates via Internet"), t);
			}
		}
		return updateProperties;
	}

	public static String getUpdateInfoHTML()
	{
		try
		{
			if (updateProperties == null)
				getUpdateProperties();
			if (updateProperties != null)
			{
				URL updateInfoURL = new URL(updateProperties.getProperty(VendorProperties.kUpdateInfoURLPropertyName));
				URLConnection urlConnection = updateInfoURL.openConnection();
				InputStream connectionStream = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connectionStream, "UTF-8"));
				String curLine;
				StringBuilder infoBuilder = new StringBuilder();
				// readLine drops line terminators, so the returned HTML is the page's lines joined
				// with no separator.
				while ((curLine = reader.readLine()) != null)
				{
					infoBuilder.append(curLine);
				}
				reader.close();
				return infoBuilder.toString();
			}
				
		} catch (Throwable t)
		{
			Logger.getLogger(UpdateManager.class).warn(new WarnLogMessage("Not able to check for updates via Internet"));
		}
		// Fallback for any failure, including no descriptor, so callers always get displayable
		// HTML.
		return Internationalization.__("<html><body><p>Couldn't retrieve update info</p></body></html>");
	}
	
	/**
	 * Returns null when the descriptor can't be loaded or its info URL is malformed; getUpdateURL
	 * does the same for the download link.
	 */
	public static URL getUpdateInfoURL()
	{
		if (updateProperties == null)
			getUpdateProperties();
		if (updateProperties != null)
		{
			try
			{
				return (new URL(updateProperties.getProperty(VendorProperties.kUpdateInfoURLPropertyName)));
			} catch (MalformedURLException e)
			{
				Logger.getLogger(UpdateManager.class).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
		return null;
	}
	
	public static URL getUpdateURL()
	{
		if (updateProperties == null)
			getUpdateProperties();
		if (updateProperties != null)
		{
			try
			{
				return (new URL(updateProperties.getProperty(VendorProperties.kUpdateDownloadURLPropertyName)));
			} catch (MalformedURLException e)
			{
				Logger.getLogger(UpdateManager.class).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
		return null;
	}
	
	/**
	 * Compares two version components numerically (a missing one counts as 0);
	 * falls back to a string comparison if either can't be parsed.
	 */
	private static int compare(String version1Str, String version2Str)
	{
		try
		{
			int version1 = 0;
			int version2 = 0;
			if (version1Str != null)
				version1 = Integer.parseInt(version1Str);
			if (version2Str != null)
				version2 = Integer.parseInt(version2Str);
			// Difference of the parsed values: compare("10", "9") gives 1, where a string
			// comparison would give a negative result.
			return version1 - version2;
		}
		catch (NumberFormatException e)
		{
			return version1Str.compareTo(version2Str);
			
		}
	}

	public void run()
	{
		try
		{
			// Waits one second before checking; an interrupt only cuts the wait short.
			Thread.sleep(1000);
		} catch (InterruptedException e)
		{
		}
		if (isUpdateAvailable())
			firePropertyChange(kUpdateAvailableProperty, false, true);
		else
			firePropertyChange(kUpdateAvailableProperty, true, false);
	}	
	
	/**
	 * Kicks off a thread that will check for an update
	 */
	
	public void checkForUpdateInBackground()
	{
		// Each call starts a new thread, so two calls run overlapping checks on the same static
		// state.
		Thread checkThread = new Thread(this, "Update Check");
		checkThread.start();
	}
	
	/**
	 * Does nothing until a descriptor is loaded. Otherwise it saves the update's
	 * "major.minor.point" and reloads the comparison version, so that release and older stop being
	 * reported.
	 */
	public static void skipThisUpdate()
	{
		if (updateProperties != null)
		{
			String updateMajorStr = updateProperties.getProperty(VendorProperties.kMajorPropertyName);
			String updateMinorStr = updateProperties.getProperty(VendorProperties.kMinorPropertyName);
			String updatePointStr = updateProperties.getProperty(VendorProperties.kPointPropertyName);
			String skipUpdateStr = updateMajorStr+"."+updateMinorStr+"."+updatePointStr;
			getProperties().setProperty("com.qualatia.indelible.client.updateToSkip", skipUpdateStr);
			storeProperties();
			initUpdateInfo();
		}
	}

	/**
	 * An IOException is logged rather than passed on, so a failed save leaves the change in memory
	 * only.
	 */
	private static void storeProperties()
	{
		try
		{
			IndelibleClientPreferences.storeProperties();
		} catch (IOException e)
		{
			Logger.getLogger(UpdateManager.class).error(new ErrorLogMessage("Caught exception"), e);
		}
	}

	private static MonitoredProperties getProperties()
	{
		return IndelibleClientPreferences.getProperties();
	}

	/**
	 * Also acts only when a descriptor is loaded; once the key is removed, initUpdateInfo compares
	 * against the running version again.
	 */
	public static void clearSkipUpdate()
	{
		if (updateProperties != null)
		{
			getProperties().remove("com.qualatia.indelible.client.updateToSkip");
			storeProperties();
			initUpdateInfo();
		}		
	}

	public static String getUpdateToSkip()
	{
		return updateToSkip;
	}
}
