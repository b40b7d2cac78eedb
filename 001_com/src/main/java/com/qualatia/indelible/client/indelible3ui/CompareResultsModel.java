/*
 * Presents the remote tree of a running compare to the UI by path. Each item's "comparisonResult"
 * property is turned into a CompareState and a localized label. setCompareInfo must be called
 * first: it sets the root, fires the opening isComparing and numRootItems events, and starts a
 * thread running pollLoop. pollLoop re-reads the root's attached-child count each second while the
 * executor's current plan is this compare's plan, then fires one last count and isComparing false.
 * updateFromMessage separately takes CompareProgress log messages and keeps the scanned and
 * differing counters.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.executor.CompareResult;
import com.qualatia.indelible.client.logging.CompareProgress;
import com.qualatia.indelible.client.logging.LogMessageTarget;
import com.qualatia.indelible.client.operationqueue.RemoteBackupItem;
import com.qualatia.indelible.client.operationqueue.RemoteBackupItemDirectory;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogMessage;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class CompareResultsModel extends IndelibleChangeModel implements LogMessageTarget
{
    /**
     * Property names fired through firePropertyChange, for listeners to register against.
     */
    public static final String kIsComparingPropertyName = "isComparing";
    public static final String kNumRootItemsPropertyName = "numRootItems";
    public static final String kNumItemsScannedPropertyName = "numItemsScanned";
    
    /*
     * The state of a node in the compare tree
     */
    public enum CompareState {
        kIdentical,
        kNotPresentInSource,
        kNotPresentInBackup,
        kDataDiffer, 
        kSourceMoreRecent, 
        kBackupMoreRecent,
        kTypeChanged;
        
    }
    
    /**
     * Set by setCompareInfo; isComparing checks its plan and the path lookups use its root, so
     * they rely on setCompareInfo having run.
     */
    private CompareInfo compareInfo;
    private RemoteBackupItemDirectory root;
    /**
     * The count last sent as a new value, reused as the old value of the next numRootItems event.
     */
    private int lastNumRootItems = 0;
    /**
     * Both are written only by updateFromMessage from CompareProgress messages.
     */
    private long numItemsScanned, numItemsDifferent;
    
    public CompareResultsModel(CheckCorrectDispatchThread ccdt)
    {
        super(ccdt);
    }

    public void setCompareInfo(CompareInfo compareInfo)
    {
        this.compareInfo = compareInfo;
        root = compareInfo.getRoot();
        firePropertyChange(kIsComparingPropertyName, false, true);
        // Announces a count of 0 before the remote count is read, so listeners see the tree reset
        // even if the remote call below fails.
        firePropertyChange(kNumRootItemsPropertyName, -1, 0);
        try
        {
            lastNumRootItems = root.getNumAttachedChildren();
            firePropertyChange(kNumRootItemsPropertyName, 0, lastNumRootItems);
        } catch (RemoteException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
        }
        // The polling runs on its own thread because each pass sleeps a second and makes remote
        // calls.
        Thread pollThread = new Thread(new Runnable(){

            @Override
            public void run()
            {
                pollLoop();
            }
            
        }, "CompareResultsModel pollLoop");
        pollThread.start();
    }
    
    public boolean isDirectory(FilePath filePath) throws IOException
    {
        // Absolute paths carry a leading component that the root does not hold as a child, so it
        // is stripped before lookup.
        if (filePath.isAbsolute())
            filePath = filePath.removeLeadingComponent();
        return root.getChild(filePath).isDirectory();
    }
    
    public String [] list(FilePath filePath) throws IOException
    {
        // A path that is its own parent is the root; it is listed straight from root without
        // stripping anything.
        if (filePath.getParent().equals(filePath))	// The root dir
            return root.list();
        if (filePath.isAbsolute())
            filePath = filePath.removeLeadingComponent();
        RemoteBackupItem checkItem = root.getChild(filePath);
        if (checkItem.isDirectory())
        {
            return ((RemoteBackupItemDirectory)checkItem).list();
        }
        // Non-directory items list as empty rather than null.
        return new String[0];
    }
    
    /**
     * Primary is the source side and secondary the backup side, so kPrimaryOnly maps to not
     * present in backup. An item with no comparisonResult yet counts as identical.
     */
    public CompareState getCompareState(FilePath filePath) throws IOException
    {
        if (filePath.isAbsolute())
            filePath = filePath.removeLeadingComponent();
        RemoteBackupItem checkItem = root.getChild(filePath);
        CompareResult compareResult = (CompareResult) checkItem.getProperty("comparisonResult");
        if (compareResult != null)
        {
            switch(compareResult.getChangeStatus())
            {
            case kNoChange:
                return CompareState.kIdentical;
            case kPrimaryOnly:
                return CompareState.kNotPresentInBackup;
            case kSecondaryOnly:
                return CompareState.kNotPresentInSource;
            case kDataChange:
                return CompareState.kDataDiffer;
            case kMetaDataChange:
                ClientFileMetaData primaryMD = compareResult.getPrimaryMetaData();
                ClientFileMetaData secondaryMD = compareResult.getSecondaryMetaData();
                // Only a strictly later source modify time gives kSourceMoreRecent; equal times
                // fall through to kBackupMoreRecent.
                if (primaryMD.getModifyTime().after(secondaryMD.getModifyTime()))
                    return CompareState.kSourceMoreRecent;
                else
                    return CompareState.kBackupMoreRecent;
            case kTypeChange:
                return CompareState.kTypeChanged;
            default:
                throw new InternalError(Internationalization.__("Got unexpected changeStatus"));
            }
        }
        return CompareState.kIdentical;
    }

    /**
     * Returns null when the item is missing or has no comparisonResult yet; getSecondaryMetaData
     * below works the same way for the backup side.
     */
    public ClientFileMetaData getPrimaryMetaData(FilePath filePath) throws IOException
    {
        if (filePath.isAbsolute())
            filePath = filePath.removeLeadingComponent();
        RemoteBackupItem checkItem = root.getChild(filePath);
        if (checkItem != null)
        {
            CompareResult compareResult = (CompareResult) checkItem.getProperty("comparisonResult");
            if (compareResult != null)
                return compareResult.getPrimaryMetaData();
        }
        return null;
    }
    
    public ClientFileMetaData getSecondaryMetaData(FilePath filePath) throws IOException
    {
        if (filePath.isAbsolute())
            filePath = filePath.removeLeadingComponent();
        RemoteBackupItem checkItem = root.getChild(filePath);
        if (checkItem != null)
        {
            CompareResult compareResult = (CompareResult) checkItem.getProperty("comparisonResult");
            if (compareResult != null)
                return compareResult.getSecondaryMetaData();
        }
        return null;
    }

    /**
     * True only when the executor's currently executing plan has the same ID as this compare's
     * plan; false before setCompareInfo, when nothing is executing, or when the remote call fails.
     */
    public boolean isComparing()
    {
        if (compareInfo != null)
        {
            try
            {
                ExecutionPlanStatus curStatus = MVCFactory.getMVCFactory().getExecutorControl().getExecutingPlanStatus();
                if (curStatus != null && curStatus.getPlanID().equals(compareInfo.getExecutionPlan().getOID()))
                    return true;
            } catch (RemoteException e)
            {
                Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
            }
        }
        return false;
    }

    public void pollLoop()
    {
        System.out.println("Starting poll loop");
        // Each pass fires the change from the previous count; for example 3 items then 7 gives an
        // event from 3 to 7, and 7 becomes the old value of the next event.
        while (isComparing())
        {
            try
            {
                int curNumRootItems = root.getNumAttachedChildren();
                System.out.println("lastNumRootItems = "+lastNumRootItems+" curNumRootItems = "+curNumRootItems);
                firePropertyChange(kNumRootItemsPropertyName, lastNumRootItems, curNumRootItems);
                lastNumRootItems = curNumRootItems;
                Thread.sleep(1000);
            } catch (RemoteException e)
            {
                Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
                // A remote failure ends polling, but the closing events below are still fired.
                break;
            } catch (InterruptedException e)
            {
                Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
            }
        }
        System.out.println("Finished comparing");
        try
        {
            int curNumRootItems = root.getNumAttachedChildren();
            firePropertyChange(kNumRootItemsPropertyName, lastNumRootItems, curNumRootItems);     // Final update with the last item count
        } catch (RemoteException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
        }
        firePropertyChange(kIsComparingPropertyName, true, false);
    }

    /**
     * Messages other than CompareProgress are ignored.
     */
    @Override
    public void updateFromMessage(LogMessage message)
    {
        if (message instanceof CompareProgress)
        {
            CompareProgress compareMessage = (CompareProgress)message;
            long oldNumItemsScanned = numItemsScanned;
            numItemsScanned = compareMessage.getFilesScanned();
            // The differing count gets no event of its own; listeners can read it when the
            // scanned-count event arrives.
            numItemsDifferent = compareMessage.getFilesDifferent();
            firePropertyChange(kNumItemsScannedPropertyName, Long.valueOf(oldNumItemsScanned), Long.valueOf(numItemsScanned));
        }
    }

    public long getNumItemsScanned()
    {
        return numItemsScanned;
    }

    public long getNumItemsDifferent()
    {
        return numItemsDifferent;
    }

	/**
	 * Maps each CompareState to its localized label; the default branch returns an empty string.
	 */
	public String getTextForCompareState(CompareState compareState) {
		String statusText = "";
    	switch(compareState)
    	{
    	case kBackupMoreRecent:
    		statusText = Internationalization.__("Backup is more recent");
    		break;
    	case kDataDiffer:
    		statusText = Internationalization.__("Data is different");
    		break;
    	case kIdentical:
    		statusText = Internationalization.__("No differences");
    		break;
    	case kNotPresentInBackup:
    		statusText = Internationalization.__("Not present in backup");
    		break;
    	case kNotPresentInSource:
    		statusText = Internationalization.__("Not present in source");
    		break;
    	case kSourceMoreRecent:
    		statusText = Internationalization.__("Source is more recent");
    		break;
    	case kTypeChanged:
    		statusText = Internationalization.__("Type changed");
    		break;
    	default:
    		statusText = "";
    		break;
    	}
		return statusText;
	}

}
