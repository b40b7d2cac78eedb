/*
 * Gives the client read-only access to vendor settings held in two resource bundles, loaded once
 * when the class initializes: names, version numbers, URLs, feature flags and the list of
 * registration-code classes. Nearly every getter goes through getString, which tries the main
 * bundle, then the localizable one, and marks a missing key instead of failing. The URL getters
 * turn those strings into URLs and throw MalformedURLException on bad values. The
 * registration-code methods load the listed classes by reflection and build an instance of each
 * from a code string.
 */
package com.qualatia.indelible.client;

import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.activation.RegistrationCode;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class VendorProperties
{
	private static final String kBundleName = "com.qualatia.indelible.client.vendor.vendor";
	private static final String kLocalizableBundleName = "com.qualatia.indelible.client.vendor.vendor-localizable";
	/**
	 * ResourceBundle.getBundle throws MissingResourceException when a bundle is absent, which
	 * aborts class initialization, so both bundles must be on the classpath.
	 */
	private static final ResourceBundle kResourceBundle = ResourceBundle.getBundle(kBundleName);
	private static final ResourceBundle kLocalizableResourceBundle = ResourceBundle.getBundle(kLocalizableBundleName);
	
	/**
	 * Keys looked up in the bundles; UpdateManager also uses the version and URL keys to read the
	 * downloaded update descriptor.
	 */
	public static final String kPropertyDirName = "com.qualatia.indelible.propertyDirName";
	public static final String kLogDirName = "com.qualatia.indelible.logDirName";
	public static final String kMajorPropertyName = "com.qualatia.indelible.major";
	public static final String kMinorPropertyName = "com.qualatia.indelible.minor";
	public static final String kPointPropertyName = "com.qualatia.indelible.point";
	public static final String kBuildPropertyName = "com.qualatia.indelible.buildNum";
	public static final String kUpdateInfoURLPropertyName = "com.qualatia.indelible.updateInfoURL";
	public static final String kUpdateDownloadURLPropertyName = "com.qualatia.indelible.updateDownloadURL";
	public static final String kAppNamePropertyName = "com.qualatia.indelible.name";
	public static final String kVendorNamePropertyName = "com.qualatia.indelible.vendorName";
	public static final String kUpdateURLPropertyName = "com.qualatia.indelible.updateURL";
	public static final String kPurchaseURLPropertyNameMac = "com.qualatia.indelible.purchaseURLMac";
	public static final String kPurchaseURLPropertyName = "com.qualatia.indelible.purchaseURL";
	public static final String kUILogFileNamePropertyName = "com.qualatia.indelible.uiLogFileName";
	public static final String kLogFileEncodingPropertyName = "com.qualatia.indelible.logFileEncoding";
	public static final String kUpdatePropertiesURLName = "com.qualatia.indelible.updatePropertiesURL";
	public static final String kUpdatePropertiesURLNameWindows = "com.qualatia.indelible.updatePropertiesURLWindows";
	public static final String kTrialExpiredTextName = "com.qualatia.indelible.trialExpiredText";
	public static final String kValidRegCodeClasses = "com.qualatia.indelible.validRegCodeClasses";
	public static final String kUpgradeableRegCodeClasses = "com.qualatia.indelible.upgradeableRegCodeClasses";
	public static final String kAppDirNamePropertyName = "com.qualatia.indelible.appDirName";
	public static final String kGUIAppNamePropertyName = "com.qualatia.indelible.guiAppName";
	public static final String kSplashScreenResourceNamePropertyName = "com.qualatia.indelible.splashScreenResourceName";
	public static final String kAboutBoxResourceNamePropertyName = "com.qualatia.indelible.aboutBoxResourceName";
	public static final String kSupportedDestinationTypesPropertyName = "com.qualatia.indelible.vendorDestTypes";
	public static final String kEMailNotificationsSupportedPropertyName = "com.qualatia.indelible.eMailNotificationsSupported";
	public static final String kSendEmailNotificationsViaHTTPPropertyName = "com.qualatia.indelible.sendEmailNotificationsViaHTTP";
	public static final String kHTTPEmailURLPropertyName = "com.qualatia.indelible.httpEmailURL";
	public static final String kIndelibleBackupServiceHostPropertyName = 
		"com.qualatia.indelible.service.host";

	/**
	 * Private, so the class is used only through its static members.
	 */
	private VendorProperties()
	{
		// This class shouldn't be instantiated
		super();
	}
	
	/**
	 * Looks in the main bundle first, then in the localizable one. A missing key comes back
	 * wrapped in '!' (for example "!com.qualatia.indelible.name!"), so the result is never null
	 * and the gap is visible in any string built from it.
	 */
	public static String getString(String key)
	{
		try
		{
			return kResourceBundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			try
			{
				return kLocalizableResourceBundle.getString(key);
			}
			catch (MissingResourceException e1)
			{

			}
		}
		return '!'+key+'!';
	}
	
	/**
	 * True when the value starts with "y" in any case, such as "Yes", or equals "true" after
	 * lowercasing and trimming. A missing key yields "!key!", which gives false.
	 */
	public static boolean getBoolean(String key)
	{
		String strValue = getString(key);
		if (strValue != null)
		{
			if (strValue.toLowerCase().startsWith("y"))
				return true;
			if (strValue.toLowerCase().trim().equals("true"))
				return true;
		}
		return false;
	}
	
	/**
	 * A missing version key comes back as "!key!" text, which UpdateManager.compare can't parse
	 * and so compares as strings.
	 */
	public static String getMajorVersion()
	{
		return getString(kMajorPropertyName);
	}
	
	public static String getMinorVersion()
	{
		return getString(kMinorPropertyName);
	}
	
	public static String getPointVersion()
	{
		return getString(kPointPropertyName);
	}
	
	/**
	 * For example, major 2, minor 1, point 3 and build 512 give "2.1.3 (512)".
	 */
	public static String getVersionString()
	{
		return getString(kMajorPropertyName)+"."+getString(kMinorPropertyName)+"."+getString(kPointPropertyName)
		+" ("+getString(kBuildPropertyName)+")";
	}

	public static String getBuildVersion()
	{
		return getString(kBuildPropertyName);
	}
	
	/**
	 * The app name, a space and the full version string; getAppTitle returns the name alone.
	 */
	public static String getAppNameString()
	{
		return getString(kAppNamePropertyName)+" "+getVersionString();
	}
	
	public static String getAppTitle()
	{
		return getString(kAppNamePropertyName);
	}
	
	/**
	 * Reads a comma-separated list of class names, so "a.B, c.D" gives two trimmed names loaded in
	 * order. A missing key becomes the single name "!key!", whose load fails and is logged,
	 * leaving an empty array.
	 */
	public static Class<? extends RegistrationCode>[] getRegistrationCodeClasses()
	{
		String validRegCodeClassesStr = getString(kValidRegCodeClasses);
		StringTokenizer classTokenizer = new StringTokenizer(validRegCodeClassesStr, ",");
		ArrayList<Class<? extends RegistrationCode>> returnCodeClassesList = new ArrayList<Class<? extends RegistrationCode>>();
		while (classTokenizer.hasMoreTokens())
		{
			String curRegCodeClassName = classTokenizer.nextToken().trim();
			try
			{
				// This cast is unchecked: a loaded class that is not a RegistrationCode subclass
				// is still added here, and only fails when getCheckRegCodes casts its instance.
				@SuppressWarnings("unchecked")
				Class<? extends RegistrationCode> curRegCodeClass = (Class<? extends RegistrationCode>) Class.forName(curRegCodeClassName);
				returnCodeClassesList.add(curRegCodeClass);
			}
			catch (IllegalArgumentException e)
			{

			}
			catch (Exception e)
			{
				Logger.getLogger(VendorProperties.class).error(new ErrorLogMessage("Not supposed to get here - Got exception getting constructor for registration code class {0}", new Serializable[]{curRegCodeClassName}), e);
			}
		}
		// The array is built as a raw Class array, because Java can't create arrays of a
		// parameterized type.
		Class<? extends RegistrationCode>[] returnCodeClasses = returnCodeClassesList.toArray(new Class[returnCodeClassesList.size()]);
		return returnCodeClasses;
	}
			
	/**
	 * Builds an instance of each configured class through its public String constructor, passing
	 * the code to check. The result keeps the configured order and leaves out each class that
	 * failed.
	 */
	public static RegistrationCode[] getCheckRegCodes(String regCodeToCheck)
	{
		Class<? extends RegistrationCode>[] regCodeClasses = getRegistrationCodeClasses();
		ArrayList<RegistrationCode> returnCodesList = new ArrayList<RegistrationCode>();
		
		for (Class<? extends RegistrationCode>curRegCodeClass:regCodeClasses)
		{
			try
			{
				Constructor<? extends RegistrationCode> curRegCodeConstructor = curRegCodeClass.getConstructor(String.class);
				RegistrationCode curCheckCode = (RegistrationCode) curRegCodeConstructor.newInstance(regCodeToCheck);
				returnCodesList.add(curCheckCode);
			}
			catch (InvocationTargetException e)
			{

			}
			catch (IllegalArgumentException e)
			{

			}
			catch (Exception e)
			{
				Logger.getLogger(VendorProperties.class).error(new ErrorLogMessage("Not supposed to get here - Got exception getting constructor for registration code class {0}", new Serializable[]{curRegCodeClass.getName()}), e);
			}
		}
		RegistrationCode[] returnCodes = returnCodesList.toArray(new RegistrationCode[returnCodesList.size()]);
		return returnCodes;
	}
	
	/**
	 * Same construction as getCheckRegCodes, but from the upgradeable list, using raw types and
	 * doing load, lookup and construction in one step.
	 */
	public static RegistrationCode[] getCheckUpgradeableRegCodes(String regCodeToCheck)
	{
		String validRegCodeClassesStr = getString(kUpgradeableRegCodeClasses);
		// Only an empty value returns an empty array early. A missing key gives "!key!", which is
		// tokenized, fails to load and is logged.
		if (validRegCodeClassesStr != null && validRegCodeClassesStr.length() != 0)
		{
			StringTokenizer classTokenizer = new StringTokenizer(validRegCodeClassesStr, ",");
			Vector returnCodesVec = new Vector();
			while (classTokenizer.hasMoreTokens())
			{
				String curRegCodeClassName = classTokenizer.nextToken().trim();
				try
				{
					Class curRegCodeClass = Class.forName(curRegCodeClassName);
					Constructor curRegCodeConstructor = curRegCodeClass.getConstructor(String.class);
					RegistrationCode curCheckCode = (RegistrationCode) curRegCodeConstructor.newInstance(regCodeToCheck);
					returnCodesVec.add(curCheckCode);
				}
				catch (InvocationTargetException e)
				{

				}
				catch (IllegalArgumentException e)
				{

				}
				catch (Exception e)
				{
					Logger.getLogger(VendorProperties.class).error(new ErrorLogMessage("Got exception getting constructor for registration code class {0}", new Serializable[]{curRegCodeClassName}), e);
				}
			}
			RegistrationCode[] returnCodes = new RegistrationCode[returnCodesVec.size()];
			returnCodes = (RegistrationCode[]) returnCodesVec.toArray(returnCodes);
			
			return returnCodes;
		}
		else
			return new RegistrationCode[0];
	}

	public static String getVendorName()
	{
		return getString(kVendorNamePropertyName);
	}

	public static String getSplashScreenResourceName()
	{
		return getString(kSplashScreenResourceNamePropertyName);
	}
	
	public static String getAboutBoxResourceName()
	{
		return getString(kAboutBoxResourceNamePropertyName);
	}
	
	public static URL getUpdateURL() throws MalformedURLException
	{
		return new URL(getString(kUpdateURLPropertyName));
	}

	/**
	 * Windows uses the plain purchase key; every other OS, named in a case or reaching the
	 * default, uses the Mac key.
	 */
	public static URL getPurchaseURL() throws MalformedURLException
	{
		switch(SystemInfo.getSystemInfo().getOSType())
		{
		case kAIX:
			return new URL(getString(kPurchaseURLPropertyNameMac));
		case kBSD:
			return new URL(getString(kPurchaseURLPropertyNameMac));
		case kLinux:
			return new URL(getString(kPurchaseURLPropertyNameMac));
		case kMacOSX:
			return new URL(getString(kPurchaseURLPropertyNameMac));
		case kSolaris:
			return new URL(getString(kPurchaseURLPropertyNameMac));
		case kWindows:
			return new URL(getString(kPurchaseURLPropertyName));
		default:
			break;
		}
		return new URL(getString(kPurchaseURLPropertyNameMac));
	}

	public static String getPropertyDirName()
	{
		return getString(kPropertyDirName);
	}

	public static String getUILogFileName()
	{
		return getString(kUILogFileNamePropertyName);
	}

	/**
	 * Reads only the main bundle, and falls back to "utf-8" rather than the "!key!" marker when
	 * the key is absent.
	 */
	public static String getLogFileEncoding()
	{
		try
		{
			return kResourceBundle.getString(kLogFileEncodingPropertyName);
		} catch (MissingResourceException e)
		{
		}
		return "utf-8";
	}

	/**
	 * Windows reads its own key, so it can fetch a different update descriptor than other systems;
	 * UpdateManager downloads from this URL.
	 */
	public static URL getUpdatePropertiesURL() throws MalformedURLException
	{
		if(SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
			return new URL(getString(kUpdatePropertiesURLNameWindows));
		return new URL(getString(kUpdatePropertiesURLName));
	}

	public static String getTrialExpiredText()
	{
		return getString(kTrialExpiredTextName);
	}

	public static String getGUIAppName()
	{
		return getString(kGUIAppNamePropertyName);
	}
	public static String getSupportedDestinationTypesProperty()
	{
		return getString(kSupportedDestinationTypesPropertyName);

	}

	public static String getIndelibleBackupServiceHostProperty()
	{
		return getString(kIndelibleBackupServiceHostPropertyName);
	}

	/**
	 * Classpath directory of the package the two bundles are loaded from.
	 */
	public static String getResourcePrefix()
	{
		return "/com/qualatia/indelible/client/vendor/";
	}

	/**
	 * These flags go through getBoolean, so only values starting with "y" or equal to "true" turn
	 * them on.
	 */
	public static boolean eMailNotificationsSupported()
	{
		return getBoolean(kEMailNotificationsSupportedPropertyName);
	}
	
	public static boolean sendEmailNotificationsViaHTTP()
	{
		return getBoolean(kSendEmailNotificationsViaHTTPPropertyName);
	}
	
	public static String getHTTPEmailURL()
	{
		return getString(kHTTPEmailURLPropertyName);
	}
	
	
}
