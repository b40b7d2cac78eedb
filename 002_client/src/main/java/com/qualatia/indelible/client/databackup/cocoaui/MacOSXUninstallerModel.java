/*
 * Uninstalls on Mac OS X as a fixed sequence of steps run by uninstall. It stops the executor,
 * then deletes the executor's startup items, launchd plist and support directory, the preferences
 * directory, the user's preferences, the log directory, the package receipts and finally the
 * application directory. Each step posts a localized progress text, catches its own IOException or
 * InterruptedException, pauses 250 ms and reports a rising percentage (28, 42, 56, 60, 74, 88,
 * then 100). Because of this, one failed deletion does not stop the later ones. Directory removal
 * goes through the recursive deleteTree.
 */
package com.qualatia.indelible.client.databackup.cocoaui;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.indelible3ui.MVCFactory;
import com.qualatia.indelible.client.indelible3ui.UISecurityManager;
import com.qualatia.indelible.client.indelible3ui.UninstallerModel;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.SystemInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.text.MessageFormat;

public class MacOSXUninstallerModel extends UninstallerModel
{

    public MacOSXUninstallerModel(ExecutorControl executorControl, CheckCorrectDispatchThread checker)
    {
        super(executorControl, checker);
    }

    public void uninstall()
    {
        MVCFactory.getMVCFactory().getSecurityManager().runPerPreferences(true);
        try
        {
        	// A RemoteException while shutting the executor down is only printed, so the file
        	// removals still run.
        	shutdownExecutor();
        } catch (RemoteException e)
        {
        	e.printStackTrace();
        }
        removeExecutor();
        removePreferences();
        removeUserPreferences();
        removeLogFiles();
        removeReceipt();
        
    	//delete app
    	removeApp();

        setProgressText(Messages.getString("MacOSXUninstallerModel.0")); //$NON-NLS-1$
        // 100 is set only here, after the last step has reported 88.
        setProgressNumber(100);
    }

    protected void removeApp() 
    {
    	setProgressText(MessageFormat.format(Messages.getString("MacOSXUninstallerModel.1"), new Object[] {VendorProperties.getAppTitle()})); //$NON-NLS-1$
    	try
    	{
    		// The application directory is whatever path the factory reports; deleteTree removes
    		// everything below it before the directory itself.
    		File directoryToDelete = new File(MVCFactory.getMVCFactory().getApplicationPath().toString());
    		deleteTree(directoryToDelete);
    		Thread.sleep(250);
    	} catch (IOException e)
    	{
    		e.printStackTrace();
    	} catch (InterruptedException e)
    	{
    		e.printStackTrace();
    	}    	    	
    	setProgressNumber(88);
	}

	protected void removeReceipt()	
	{
	    setProgressText(Messages.getString("MacOSXUninstallerModel.2")); //$NON-NLS-1$
	    try
        {
	        // The branch depends on the reported OS version. Major 10 with minor 5 or lower
	        // deletes a whole receipt bundle under /Library/Receipts, while any other version
	        // deletes individual files in /var/db/receipts.
	        if (SystemInfo.getSystemInfo().getOsMajorVersion() == 10 &&
	        		SystemInfo.getSystemInfo().getOsMinorVersion() <= 5)
	        {
	        	File directoryToDelete = new File("/Library/Receipts/"+VendorProperties.getGUIAppName()+".pkg"); //$NON-NLS-1$ //$NON-NLS-2$
	        	deleteTree(directoryToDelete);
	        }
	        else
	        {
	        	File receiptsDir = new File("/var/db/receipts/"); //$NON-NLS-1$
	        	String [] receiptFiles = receiptsDir.list(new FilenameFilter(){

					public boolean accept(File dir, String name)
					{
						// Keeps only names that start with the vendor property directory name and
						// end in .bom or .plist, so other packages' receipts in the same directory
						// are left alone.
						if (name.startsWith(VendorProperties.getPropertyDirName()) && 
								(name.endsWith(".bom") || name.endsWith(".plist"))) //$NON-NLS-1$ //$NON-NLS-2$
							return true;
						return false;
					}});
	        	// File.list returns null when the directory is missing or unreadable; in that case
	        	// nothing is deleted.
	        	if (receiptFiles != null)
	        	{
	        		for (int curReceiptFileNum = 0; curReceiptFileNum < receiptFiles.length; curReceiptFileNum++)
	        		{
	        			File removeFile = new File(receiptsDir, receiptFiles[curReceiptFileNum]);
	        			// The boolean result of delete is not checked, so a receipt that cannot be
	        			// removed raises no IOException here.
	        			removeFile.delete();
	        		}
	        	}
	        }
            Thread.sleep(250);
        } catch (IOException e) 
        {
            e.printStackTrace();
        } catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        setProgressNumber(74);
	}

    protected void removeLogFiles()
    {
        setProgressText(Messages.getString("MacOSXUninstallerModel.5")); //$NON-NLS-1$
        try
        {
            // The log directory is read from the client properties when this step runs, so that
            // property must be set: new File with a null path throws NullPointerException, which
            // these catch blocks do not handle.
            File directoryToDelete = new File(IndelibleClientPreferences.getProperties().getProperty( 
                    "com.qualatia.indelible.client.LogFileDirectory")); //$NON-NLS-1$
            deleteTree(directoryToDelete);
            Thread.sleep(250);
        } catch (IOException e) 
        {
            e.printStackTrace();
        } catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        setProgressNumber(60);
    }
    
    protected void removeUserPreferences()
    {
        setProgressText(Messages.getString("MacOSXUninstallerModel.6")); //$NON-NLS-1$
        try
        {
            // Targets the folder named by kPreferencesDirName inside the user's preferences
            // directory.
            File directoryToDelete = new File(SystemInfo.getSystemInfo().getUserPreferencesDirectory(), 
                    IndelibleClientPreferences.kPreferencesDirName);
            deleteTree(directoryToDelete);
            new File(SystemInfo.getSystemInfo().getUserPreferencesDirectory(),VendorProperties.getGUIAppName()+".plist");	//$NON-NLS-1$
            Thread.sleep(250);
        } catch (IOException e) 
        {
            e.printStackTrace();
        } catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        setProgressNumber(56);		

    }
    

    protected void removePreferences()
    {
        setProgressText(Messages.getString("MacOSXUninstallerModel.8")); //$NON-NLS-1$
        try
        {
            File directoryToDelete = new File(IndelibleClientPreferences.getProperties().getProperty( 
                    "com.qualatia.indelible.preferencesDir")); //$NON-NLS-1$
            deleteTree(directoryToDelete);
            Thread.sleep(250);
        } catch (IOException e) 
        {
            e.printStackTrace();
        } catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        setProgressNumber(42);
    }

    protected void removeExecutor()
    {
        setProgressText(Messages.getString("MacOSXUninstallerModel.9")); //$NON-NLS-1$
        try
        {
            File directoryToDelete = new File("/Library/StartupItems/Executor"); //$NON-NLS-1$
            deleteTree(directoryToDelete);
            Thread.sleep(250);
        } catch (IOException e) 
        {
            e.printStackTrace();
        } catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        try
        {
            File directoryToDelete = new File("/Library/StartupItems/Executor"); //$NON-NLS-1$
            deleteTree(directoryToDelete);
            Thread.sleep(250);
        } catch (IOException e) 
        {
            e.printStackTrace();
        } catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
            
        // Now remove the launchd plist file and the executor support directory
        try
        {
            // The launchd plist is removed with File.delete, whose failure is silent. The support
            // directory goes through deleteTree, which throws if anything in it remains.
            File launchDaemonFile = new File("/Library/LaunchDaemons/" + VendorProperties.getPropertyDirName() + ".executor.plist"); //$NON-NLS-1$ //$NON-NLS-2$
            launchDaemonFile.delete();
            File executorAppDir = new File("/Library/Application Support/"+VendorProperties.getGUIAppName()); //$NON-NLS-1$
            deleteTree(executorAppDir);
            Thread.sleep(250);
        } catch (IOException e) 
        {
            e.printStackTrace();
        } catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        setProgressNumber(28);
    }



    /**
     * Deletes depth first, so each directory is empty before its own delete. A symbolic link is
     * removed as a link without its target being visited, and a path that does not exist is
     * skipped without error. Any entry that still cannot be deleted raises an IOException naming
     * it, which ends the walk at that point.
     */
    protected void deleteTree(File toDelete) throws IOException
    {
        File[] children = toDelete.listFiles();
        if (children != null && !Files.isSymbolicLink(toDelete.toPath()))
        {
            for (File child : children)
                deleteTree(child);
        }
        if (toDelete.exists() && !toDelete.delete())
            throw new IOException("Could not delete " + toDelete);
    }
}
