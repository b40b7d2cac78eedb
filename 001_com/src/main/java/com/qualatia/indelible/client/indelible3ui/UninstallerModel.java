/*
 * Tracks uninstall progress as a number and a text, and reports each change as a property change
 * event through the ChangeModel base so a view can follow it. runUninstallInBackground starts a
 * new thread that runs the subclass's uninstall, so any progress updates made during uninstall are
 * fired from that thread. shutdownExecutor sets progress to 0, shows a localized stopping message,
 * shuts down the executor if one was supplied, and then sets progress to 14. Subclasses supply
 * uninstall and deleteTree.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.util.ChangeModel;
import com.qualatia.util.CheckCorrectDispatchThread;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

public abstract class UninstallerModel extends ChangeModel
{
    public static final String      kProgressNumberPropertyName = "progressNumber";
    public static final String      kProgressTextPropertyName = "progressText";
    private int progressNumber;
    private String progressText;
    /**
     * May be null, in which case shutdownExecutor skips the shutdown call but still updates
     * progress.
     */
    private ExecutorControl executorControl;
    
    public UninstallerModel(ExecutorControl executorControl, CheckCorrectDispatchThread checker)
    {
        super(checker);
        this.executorControl = executorControl;
    }
    
    public int getProgressNumber()
    {
        return progressNumber;
    }

    public String getProgressText()
    {
        return progressText;
    }

    public void runUninstallInBackground()
    {
        // Each call starts a new thread, and the call returns without waiting for uninstall to
        // end.
        Thread uninstallThread = new Thread (new Runnable()
        {

            @Override
            public void run() 
            {
                uninstall();
            }

        });
        uninstallThread.start();
    }
    
    public abstract void uninstall();

    protected void shutdownExecutor() throws RemoteException
    {
        setProgressNumber(0);
        setProgressText(Internationalization.__("Stopping Executor"));
        if (executorControl != null)
            executorControl.shutdown();
        setProgressNumber(14);
    }
    
    protected abstract void deleteTree(File toDelete) throws IOException;

    protected void setProgressNumber(int newProgressNumber) 
    {
        // The old value is saved before the field is overwritten so that listeners receive both
        // the old and the new value.
        int oldProgressNumber = progressNumber;
    	progressNumber = newProgressNumber;
        firePropertyChange(this, kProgressNumberPropertyName, oldProgressNumber, newProgressNumber);
    }

    protected void setProgressText(String newProgressText) 
    {
        // Uses the same old-then-new order as setProgressNumber.
        String oldProgressText = progressText;
    	progressText = newProgressText;
        firePropertyChange(this, kProgressTextPropertyName, oldProgressText, newProgressText);
    }

}
