/*
 * Loads execution plan statuses sorted newest first and writes the tree logs of the statuses the
 * caller picked into a zip archive, either on the caller's thread or on a new one. getStatuses
 * fetches the array and keeps it in a field. setSelectedStatuses stores indices into that kept
 * array, and exportStatuses reads both, so getStatuses must run first and the indices must match
 * the order it returned. addFileOrDirectory walks a log path recursively. Failures are logged, not
 * thrown, and an abort signalled through the pauser ends the export with the archive still closed.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class ExportSupportInfoModel extends IndelibleChangeModel
{
    /**
     * Array from the last getStatuses call; exportStatuses indexes into it, so it must have been
     * fetched before exporting.
     */
    private ExecutionPlanStatus []statuses;
    /**
     * Indices into statuses; empty by default, which makes an export produce an archive with no
     * entries.
     */
    private int [] selectedStatuses;
    
    public ExportSupportInfoModel()
    {
        selectedStatuses = new int[0];
    }
    
    public ExecutionPlanStatus[] getStatuses()
    {
        // Reset before fetching so that, if the fetch throws, callers get an empty array rather
        // than the previous list.
        statuses = new ExecutionPlanStatus[0];
        try
        {
            statuses = OperationSetManager.getOperationSetManager().getStatuses();
            Arrays.sort(statuses, new Comparator<ExecutionPlanStatus>()
                        {

                            // Orders newest first by finish time, using the start time for a plan
                            // that has no finish time. A finished plan ended at 10:00 sorts after
                            // an unfinished one started at 11:00. Each status needs at least one
                            // of the two dates.
                            public int compare(ExecutionPlanStatus o1,
                                               ExecutionPlanStatus o2)
                            {
                                Date o2PlanFinished = o2.getPlanFinished();
                                if (o2PlanFinished == null)
                                    o2PlanFinished = o2.getPlanStarted();
                                Date o1PlanFinished = o1.getPlanFinished();
                                if (o1PlanFinished == null)
                                    o1PlanFinished = o1.getPlanStarted();
                                
                                // Comparing o2 with o1 reverses the natural date order, which puts
                                // the latest date first.
                                return o2PlanFinished.compareTo(o1PlanFinished);
                            }
                        });
        } catch (IOException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
        }
        return statuses;
       
    }
    
    /**
     * Carries the export arguments to the background thread and calls exportStatuses there.
     */
    class ExportRunnable implements Runnable
    {
        ExportSupportInfoModel model;
        File exportFile;
        PauserControlleeIF pauser;
        
        
        public ExportRunnable(ExportSupportInfoModel model, File exportFile,
                PauserControlleeIF pauser)
        {
            super();
            this.model = model;
            this.exportFile = exportFile;
            this.pauser = pauser;
        }


        public void run()
        {
            model.exportStatuses(exportFile, pauser);
        }
        
    }
    
    /**
     * Returns at once; the caller gets no completion signal, and can stop the work only through
     * the pauser.
     */
    public void exportStatusesInBackground(File exportFile, PauserControlleeIF pauser)
    {
        Thread exportThread = new Thread(new ExportRunnable(this, exportFile, pauser), "Export support info");
        exportThread.start();
    }
    
    public void exportStatuses(File exportFile, PauserControlleeIF pauser)
    {
        ZipOutputStream outputZipStream = null;
        try
        {
            // If the file cannot be created, the FileNotFoundException is caught below;
            // outputZipStream is still null, so the finally block has nothing to close.
            FileOutputStream exportFileStream = new FileOutputStream(exportFile);
            outputZipStream = new ZipOutputStream(new BufferedOutputStream(exportFileStream));

            for (int curStatusIndex = 0; curStatusIndex < selectedStatuses.length; curStatusIndex++)
            {
                // Throws AbortedException between statuses, never in the middle of one; the
                // entries written so far stay in the archive when it is closed.
                pauser.checkAbort();
                ExecutionPlanStatus curExportStatus = statuses[selectedStatuses[curStatusIndex]];
                try
                {
                    FilePath exportTreeLogPath = curExportStatus.getTreeLogFilePath();
                    // The entry name is the log path relative to its own parent, so the archive
                    // starts at the log's own name: a log at /x/logs/run1 is stored as run1.
                    if (exportTreeLogPath != null)
                        addFileOrDirectory(outputZipStream, exportTreeLogPath, exportTreeLogPath.getPathRelativeTo(exportTreeLogPath.getParent()));
                } catch (IOException e)
                {
                    // A failing status is logged and skipped; the remaining selected statuses are
                    // still exported.
                    Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
                }
            }
        } catch (AbortedException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Support info export aborted"));
        } catch (FileNotFoundException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
        }
        finally
        {
            if (outputZipStream != null)
            {
                try
                {
                    // Closing finishes the last entry and writes the zip directory; without it the
                    // archive cannot be read.
                    outputZipStream.close();
                } catch (IOException e)
                {
                    Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
                }
            }
        }
    }
    
    /**
     * Adds a file, or a directory and everything below it, under zipPath. A path that does not
     * exist is skipped without an entry or an error.
     */
    public void addFileOrDirectory(ZipOutputStream outputZipStream, FilePath fileOrDirectoryPath, FilePath zipPath) throws IOException
    {
        File fileOrDirectory = new File(fileOrDirectoryPath.toString());
        if (fileOrDirectory.exists())
        {
            if (fileOrDirectory.isDirectory())
            {
                // The trailing slash marks the entry as a directory in the zip format, so empty
                // directories survive.
                ZipEntry dirEntry = new ZipEntry(zipPath.toString()+"/");
                outputZipStream.putNextEntry(dirEntry);
                String []children = fileOrDirectory.list();
                for (String curChild:children)
                {
                    // The disk path and the archive path grow in step, keeping the archive layout
                    // the same as the directory tree.
                    FilePath curChildPath = fileOrDirectoryPath.getChild(curChild);
                    FilePath curChildZipPath = zipPath.getChild(curChild);
                    addFileOrDirectory(outputZipStream, curChildPath, curChildZipPath);
                }
            }
            else
            {
                FileInputStream fileInputStream = new FileInputStream(fileOrDirectory);
                try
                {
                    // Copies in 1 MiB chunks, so a large log is never held in memory whole.
                    byte [] buffer = new byte[1048576];
                    int bytesRead = 0;
                    ZipEntry curStatusEntry = new ZipEntry(zipPath.toString());
                    outputZipStream.putNextEntry(curStatusEntry);
                    // read returns -1 only at end of file; the loop writes exactly bytesRead bytes
                    // each time. putNextEntry for the next file closes this entry.
                    while((bytesRead = fileInputStream.read(buffer)) > -1)
                    {
                        outputZipStream.write(buffer, 0, bytesRead);
                    }
                }
                finally
                {
                    // Closes the input even when writing to the archive fails.
                    fileInputStream.close();
                }
            }
        }
    }

    public int[] getSelectedStatuses()
    {
        return selectedStatuses;
    }

    /**
     * Keeps the caller's array as is; its values must be valid indices into the array from the
     * latest getStatuses call.
     */
    public void setSelectedStatuses(int[] selectedStatuses)
    {
        this.selectedStatuses = selectedStatuses;
    }
    
    

}
