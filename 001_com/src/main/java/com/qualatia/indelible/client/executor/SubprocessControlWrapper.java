/*
 * Adapts a remote SubprocessControl to the PauseAbortIF interface by keeping a local PauseAbort
 * alongside it. Pause, resume and abort change the local state first and then forward the same
 * request over RMI. If the remote call fails, the RemoteException is only logged, so the local
 * state still reflects the request. The check and query methods consult only the local pauser and
 * never contact the remote side.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.logging.exceptionmsgs.RemoteLogMessage;
import com.qualatia.util.pauseabort.AbortReason;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;
import com.qualatia.util.pauseabort.PauseAbortIF;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class SubprocessControlWrapper implements PauseAbortIF
{
    private PauseAbort localPauser;
    private SubprocessControl control;
    
    public SubprocessControlWrapper(SubprocessControl inControl, Logger logger)
    {
        // The local pauser logs through the caller's logger, and the remote control is kept as
        // given.
        localPauser = new PauseAbort(logger);
        this.control = inControl;
    }
    
    @Override
    public void pause()
    {
        // Local state changes before the remote call, so local checks see the pause even when the
        // subprocess cannot be reached.
        localPauser.pause();
        try
        {
            control.pauseExecutor();
        } catch (RemoteException e)
        {
            // The remote failure is logged and swallowed, so pause never throws to its caller.
            Logger exceptionLogger = Logger.getLogger(getClass());
            exceptionLogger.error(new RemoteLogMessage(), e);
        }
        
    }

    @Override
    public void resume()
    {
        localPauser.resume();
        try
        {
            control.resumeExecutor();
        } catch (RemoteException e)
        {
            Logger exceptionLogger = Logger.getLogger(getClass());
            exceptionLogger.error(new RemoteLogMessage(), e);
        }
    }

    @Override
    public void abort(AbortReason abortReason)
    {
        localPauser.abort(abortReason);
        try
        {
            control.abortCurrentPlan(abortReason);
        } catch (RemoteException e)
        {
            Logger exceptionLogger = Logger.getLogger(getClass());
            exceptionLogger.error(new RemoteLogMessage(), e);
        }
    }

    @Override
    public void checkPauseAndAbort() throws AbortedException
    {
        // Answers from local state only, so a pause or abort made directly in the subprocess is
        // not seen here.
        localPauser.checkPauseAndAbort();
    }

    @Override
    public void checkAbort() throws AbortedException
    {
        localPauser.checkAbort();
    }

    @Override
    public AbortReason getAbortType()
    {
        return localPauser.getAbortType();
    }

}
