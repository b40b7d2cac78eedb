/*
 * Builds arrays of LogFileInfo records for log files found in two directories read from the client
 * preferences. Each record carries a display name and a start/end time window. Each getter lists a
 * directory through a filter object, derives a date from each file name, and silently skips names
 * that do not parse. Executor and user-interface logs take the date from the text after the last
 * dot and cover that whole day, while their "current" log covers local midnight today up to the
 * call. Verbose, summary and tree logs share getLogsForFilter, which parses the whole file name
 * and ends the window at the file's last-modified time.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.util.SystemInfo;

import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

public class LogFileManager
{
    SystemInfo systemInfo;
    Properties executorProperties;
    File        logDirectory, userLogDirectory;
    
    public LogFileManager()
    {
        systemInfo = SystemInfo.getSystemInfo();
        executorProperties = IndelibleClientPreferences.getProperties();
        // Both directory properties must be set: a missing one makes getProperty return null, and
        // new File(null) throws NullPointerException, so construction fails.
        logDirectory = new File(executorProperties.getProperty("com.qualatia.indelible.client.LogFileDirectory"));
        userLogDirectory = new File(executorProperties.getProperty("com.qualatia.indelible.client.UserLogFileDirectory"));
    }
    
    public LogFileInfo [] getExecutorLogs()
    {
        ArrayList<LogFileInfo>returnVec = new ArrayList<LogFileInfo>();
        // One calendar is reused for every file; setTime replaces its whole value, so nothing
        // carries over from one file to the next.
        GregorianCalendar workCalendar = new GregorianCalendar();
        // listFiles returns null when the directory is missing or unreadable; swapping in an empty
        // array makes the method return an empty result instead of failing.
        File [] files = logDirectory.listFiles(new ExecutorLogFilter());
        if (files == null)
            files = new File[0];
        SimpleDateFormat executorFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // The time pattern shows only weekday, month, day and year, so two logs from the same day
        // get identical names.
        MessageFormat presentationFormatter = new MessageFormat(Internationalization.__("Executor log for {0, time,EEE, MMM d, yyyy}"));
        
        for (int curLogFileNum = 0; curLogFileNum < files.length; curLogFileNum++)
        {
            File curLogFile = files[curLogFileNum];
            String name;
            Date endDate, startDate;
            // The live log has no date in its name, so its window runs from local midnight today
            // up to now.
            if (curLogFile.getName().equals("executor.log"))
            {
                name = Internationalization.__("Current executor log");
                Date logDate = new Date();
                endDate = logDate;
                workCalendar.setTime(logDate);
                workCalendar.set(Calendar.HOUR_OF_DAY, 0);
                workCalendar.set(Calendar.MINUTE, 0);
                workCalendar.set(Calendar.SECOND, 0);
                workCalendar.set(Calendar.MILLISECOND, 0);
                startDate = workCalendar.getTime();
            }
            else
            {
                String logDateString = curLogFile.getName();
                // Only the text after the last dot is parsed, so a trailing date such as
                // "2010-03-15" is picked up; a name with no dot gives index -1 + 1 = 0, and the
                // whole name is parsed.
                logDateString = logDateString.substring(logDateString.lastIndexOf('.') + 1);
                Date logDate;
                try
                {
                    logDate = executorFormatter.parse(logDateString);
                } catch (ParseException e)
                {
                    // No reason to throw this, we'll just skip this guy
                    continue;
                }
                name = presentationFormatter.format(new Object [] {logDate});
                workCalendar.setTime(logDate);
                workCalendar.set(Calendar.HOUR_OF_DAY, 0);
                workCalendar.set(Calendar.MINUTE, 0);
                workCalendar.set(Calendar.SECOND, 0);
                workCalendar.set(Calendar.MILLISECOND, 0);
                startDate = workCalendar.getTime();

                // The same calendar, still on the parsed day, is moved to the last millisecond, so
                // a log dated 2010-03-15 spans 00:00:00.000 to 23:59:59.999 of that day in the
                // default time zone.
                workCalendar.set(Calendar.HOUR_OF_DAY, 23);
                workCalendar.set(Calendar.MINUTE, 59);
                workCalendar.set(Calendar.SECOND, 59);
                workCalendar.set(Calendar.MILLISECOND, 999);
                endDate = workCalendar.getTime();
            }


            
            LogFileInfo curInfo = new LogFileInfo(curLogFile, name, startDate, endDate);
            returnVec.add(curInfo);
        }
        // The array is sized to the kept entries, so skipped files leave no null slots.
        LogFileInfo [] returnVals = new LogFileInfo[returnVec.size()];
        returnVec.toArray(returnVals);
        return returnVals;
    }

    /**
     * Gets logs for the specified filter, parses the date from the file name with dateFormatter, and builds the
     * log name with presentationFormatter.  The start date is the date from the file name and the end date is
     * the file's last modification time.
     * @param filter
     * @param presentationFormatter
     * @param dateFormatter
     * @return
     */
    private LogFileInfo[] getLogsForFilter(FileFilter filter,
			MessageFormat presentationFormatter,
			SimpleDateFormat dateFormatter)
	{
		File [] files = logDirectory.listFiles(filter);
		if (files == null)
			files = new File[0];

        ArrayList<LogFileInfo>returnVec = new ArrayList<LogFileInfo>();

        for (int curLogFileNum = 0; curLogFileNum < files.length; curLogFileNum++)
        {
            File curLogFile = files[curLogFileNum];
            Date logDate;
            try
            {
                // The pattern includes the literal extension, so a name like
                // "2010-03-15-14-30-00.execlog" parses to 14:30:00 on that day and becomes the
                // start time.
                logDate = dateFormatter.parse(curLogFile.getName());
            } catch (ParseException e)
            {
                // No reason to throw this, we'll just skip this guy
                continue;
            }
            String name = presentationFormatter.format(new Object [] {logDate});
            Date startDate = logDate;
            // File.lastModified returns 0 for a file that has vanished since listing, which would
            // give an end time at the epoch.
            Date endDate = new Date(curLogFile.lastModified());
            
            
            LogFileInfo curInfo = new LogFileInfo(curLogFile, name, startDate, endDate);
            returnVec.add(curInfo);
        }
        LogFileInfo [] returnVals = new LogFileInfo[returnVec.size()];
        returnVec.toArray(returnVals);
        return returnVals;
	}
	
	public LogFileInfo [] getVerboseBackupLogs()
	{
		VerboseBackupLogFilter filter = new VerboseBackupLogFilter();
        // The quoted 'execlog' must match literally; names with another extension fail to parse
        // and are skipped.
        SimpleDateFormat verboseLogFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss.'execlog'");
        MessageFormat presentationFormatter = new MessageFormat(Internationalization.__("Verbose backup log for {0, time,EEE, MMM d, yyyy}"));
        return getLogsForFilter(filter, presentationFormatter, verboseLogFormatter);
	}     
    
    public LogFileInfo [] getSummaryBackupLogs()
    {
    	SummaryBackupLogFilter filter = new SummaryBackupLogFilter();
    	SimpleDateFormat summaryFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss.'summarylog'");
    	MessageFormat presentationFormatter = new MessageFormat(Internationalization.__("Summary backup log for {0, time,EEE, MMM d, yyyy}"));
    	return getLogsForFilter(filter, presentationFormatter, summaryFormatter);
    }
    
    public LogFileInfo [] getTreeLogs()
    {
    	TreeLogFilter filter = new TreeLogFilter();
    	SimpleDateFormat treeLogFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss.'indlog'");
    	MessageFormat presentationFormatter = new MessageFormat(Internationalization.__("Log for {0, time,EEE, MMM d, yyyy}"));
    	return getLogsForFilter(filter, presentationFormatter, treeLogFormatter);
    }

    public LogFileInfo [] getUserInterfaceLogs()
    {
    	ArrayList<LogFileInfo>returnVec = new ArrayList<LogFileInfo>();
    	GregorianCalendar workCalendar = new GregorianCalendar();
    	// Unlike getExecutorLogs, a null listing skips the whole block, and the result is the same
    	// empty array.
    	File [] files = userLogDirectory.listFiles(new UserInterfaceLogFilter());
		
    	if (files != null)
    	{
    		SimpleDateFormat executorFormatter = new SimpleDateFormat("yyyy-MM-dd");
    		// {0} receives the application title and {1} the parsed date, in that order, at the
    		// format call below.
    		MessageFormat presentationFormatter = new MessageFormat(Internationalization.__("{0} log for {1, time,EEE, MMM d, yyyy}"));

    		for (int curLogFileNum = 0; curLogFileNum < files.length; curLogFileNum++)
    		{
    			File curLogFile = files[curLogFileNum];
    			String name;
    			Date endDate, startDate;
    			// The name of the live UI log comes from the vendor properties, not a fixed
    			// string.
    			if (curLogFile.getName().equals(VendorProperties.getUILogFileName()))
    			{
    				name = MessageFormat.format(Internationalization.__("Current {0} log"), VendorProperties.getAppTitle()); 
    				Date logDate = new Date();
    				endDate = logDate;
    				workCalendar.setTime(logDate);
    				workCalendar.set(Calendar.HOUR_OF_DAY, 0);
    				workCalendar.set(Calendar.MINUTE, 0);
    				workCalendar.set(Calendar.SECOND, 0);
    				workCalendar.set(Calendar.MILLISECOND, 0);
    				startDate = workCalendar.getTime();
    			}
    			else
    			{
    				String logDateString = curLogFile.getName();
    				logDateString = logDateString.substring(logDateString.lastIndexOf('.') + 1);
    				Date logDate;
    				try
    				{
    					logDate = executorFormatter.parse(logDateString);
    				} catch (ParseException e)
    				{
    					// No reason to throw this, we'll just skip this guy
    					continue;
    				}
    				name = presentationFormatter.format(new Object [] {VendorProperties.getAppTitle(),logDate});
    				workCalendar.setTime(logDate);
    				workCalendar.set(Calendar.HOUR_OF_DAY, 0);
    				workCalendar.set(Calendar.MINUTE, 0);
    				workCalendar.set(Calendar.SECOND, 0);
    				workCalendar.set(Calendar.MILLISECOND, 0);
    				startDate = workCalendar.getTime();

    				workCalendar.set(Calendar.HOUR_OF_DAY, 23);
    				workCalendar.set(Calendar.MINUTE, 59);
    				workCalendar.set(Calendar.SECOND, 59);
    				workCalendar.set(Calendar.MILLISECOND, 999);
    				endDate = workCalendar.getTime();
    			}



    			LogFileInfo curInfo = new LogFileInfo(curLogFile, name, startDate, endDate);
    			returnVec.add(curInfo);
    		}
    	}
    	LogFileInfo [] returnVals = new LogFileInfo[returnVec.size()];
    	returnVec.toArray(returnVals);
    	return returnVals;
    }
}
