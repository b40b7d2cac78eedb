/*
 * RMI server skeleton that checks the interface hash of an incoming call on a
 * SubprocessControlImpl and dispatches it by operation number to one of four methods. For each
 * operation it reads any argument from the call's input stream and releases that stream before
 * invoking the server. It then opens the result stream with a success flag and writes the return
 * value when there is one. Operation numbers are positions in the operations array, so the array
 * order and the switch cases must stay in step.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.util.pauseabort.AbortReason;

import java.io.IOException;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class SubprocessControlImpl_Skel implements Skeleton {
    /**
     * The position of each entry is the opnum that dispatch switches on, so reordering entries
     * without reordering the cases sends calls to the wrong method.
     */
    private static final Operation[] operations = new Operation[] {
        new Operation("void abortCurrentPlan(com.qualatia.util.pauseabort.AbortReason)"),
        new Operation("com.qualatia.indelible.client.executor.ExecutorMonitor getExecutorMonitor()"),
        new Operation("void pauseExecutor()"),
        new Operation("void resumeExecutor()")
    };
    
    /**
     * Compared with the hash sent by the caller; a call carrying any other value is rejected with
     * SkeletonMismatchException before anything is read.
     */
    private static final long interfaceHash = 3666100206372592628L;
    
    public Operation[] getOperations() {
        // A copy is returned, so callers cannot rearrange the shared table.
        return (Operation[]) operations.clone();
    }
    
    public void dispatch(Remote obj, RemoteCall theCall, int opnum, long hash)
        throws Exception
    {
        if (hash != interfaceHash)
            throw new SkeletonMismatchException("interface hash mismatch");
        
        // Fails with ClassCastException if the dispatched object is not a SubprocessControlImpl.
        SubprocessControlImpl server = (SubprocessControlImpl) obj;
        switch (opnum) {
        case 0:		// abortCurrentPlan(AbortReason)
        {
            // Read Args
            AbortReason call0arg0;
            try {
                // Both I/O and class-loading failures while reading the AbortReason become
                // UnmarshalException, and the finally block releases the input stream either way.
                call0arg0 = (AbortReason) theCall.getInputStream().readObject();
            }
            catch (IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally {
                theCall.releaseInputStream();
            }

            // Make Call
            server.abortCurrentPlan(call0arg0);

            // Send return value
            try {
                // A void call still opens the result stream with success set to true, which
                // reports normal completion to the caller, but nothing is written to it.
                theCall.getResultStream(true);
            }
            catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }
        case 1:		// getExecutorMonitor()
        {
            // Read Args
            theCall.releaseInputStream();

            // Make Call
            ExecutorMonitor ret = server.getExecutorMonitor();

            // Send return value
            try {
                java.io.ObjectOutput out = theCall.getResultStream(true);
                // The ExecutorMonitor is serialized back to the caller, and any write failure
                // surfaces as MarshalException.
                out.writeObject(ret);
            }
            catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }
        case 2:		// pauseExecutor()
        {
            // Read Args
            theCall.releaseInputStream();

            // Make Call
            server.pauseExecutor();

            // Send return value
            try {
                theCall.getResultStream(true);
            }
            catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }
        case 3:		// resumeExecutor()
        {
            // Read Args
            theCall.releaseInputStream();

            // Make Call
            server.resumeExecutor();

            // Send return value
            try {
                theCall.getResultStream(true);
            }
            catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }
        // An opnum outside 0 to 3 is treated as a malformed request.
        default:	throw new UnmarshalException("invalid method number");
        }
    }

}
