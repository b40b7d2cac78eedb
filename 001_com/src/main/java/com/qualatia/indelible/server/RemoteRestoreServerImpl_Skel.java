/*
 * Handles incoming RMI calls for the restore server object: it checks the caller's interface hash,
 * picks the operation by number, reads any arguments from the call stream, invokes the matching
 * method on the RemoteRestoreServerImpl and writes the return value back. Operation numbers are
 * positions in the operations table, which lists the methods in alphabetical order, so case 0 is
 * close and case 3 is startRestoreSession. In every case the input stream is released before the
 * server method runs, and the result stream is opened afterwards even when nothing is returned.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.oid.InventoryID;

import java.io.IOException;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;
import java.util.Date;

public final class RemoteRestoreServerImpl_Skel
    implements Skeleton
{
    /**
     * The position of each entry is the opnum that dispatch switches on, so inserting or
     * reordering entries shifts every case number after it.
     */
    private static final Operation operations[] =
{
    new Operation("void close()"), 
    new Operation("java.util.Date getRootDates(com.qualatia.indelible.server.BackupSrc)[]"), 
    new Operation("com.qualatia.indelible.oid.InventoryID getTempInventoryID()"), 
    new Operation("com.qualatia.indelible.server.RemoteRestoreSession startRestoreSession()")
};

    /**
     * Compared against the hash sent with each call, so a caller built against a different
     * interface is rejected before any method runs.
     */
    private static final long interfaceHash = -551396375041992407L;

    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
        throws Exception
    {
        if(hash != interfaceHash)
            throw new SkeletonMismatchException("interface hash mismatch");
        // The exported object must be a RemoteRestoreServerImpl, otherwise this cast throws
        // ClassCastException.
        com.qualatia.indelible.server.RemoteRestoreServerImpl server = (com.qualatia.indelible.server.RemoteRestoreServerImpl)obj;
        switch(opnum)
        {
        case 0: // close()
        {
            // close takes no arguments, so the input stream is released at once, before the server
            // does any work.
            call.releaseInputStream();
            server.close();
            try
            {
                // Opening the result stream with true marks a normal return; for a void method
                // nothing more is written.
                call.getResultStream(true);
            }
            catch(IOException ioe)
            {
                throw new MarshalException("error marshalling return", ioe);
            }
            break;
        }

        case 1: // getRootDates(BackupSrc)
        {
            BackupSrc $param_BackupSrc_1;
            try
            {
                java.io.ObjectInput in2 = call.getInputStream();
                // The single BackupSrc argument is read as a serialized object; a missing class or
                // a stream error becomes an UnmarshalException.
                $param_BackupSrc_1 = (BackupSrc)in2.readObject();
            }
            catch(IOException ie)
            {
                throw new UnmarshalException("error unmarshalling arguments", ie);
            }
            catch(ClassNotFoundException cnf)
            {
                throw new UnmarshalException("error unmarshalling arguments", cnf);
            }
            finally
            {
                // Runs whether or not reading succeeded, so the input side is freed before the
                // server method or any exception.
                call.releaseInputStream();
            }
            // Exceptions thrown by getRootDates are not caught here and leave dispatch as they
            // are; only the write of the result is wrapped in MarshalException.
            java.util.Date $result7[] = server.getRootDates($param_BackupSrc_1);
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result7);
            }
            catch(IOException ioe)
            {
                throw new MarshalException("error marshalling return", ioe);
            }
            break;
        }

        case 2: // getTempInventoryID()
        {
            call.releaseInputStream();
            com.qualatia.indelible.oid.InventoryID $result6 = server.getTempInventoryID();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result6);
            }
            catch(IOException ioe)
            {
                throw new MarshalException("error marshalling return", ioe);
            }
            break;
        }

        case 3: // startRestoreSession()
        {
            call.releaseInputStream();
            com.qualatia.indelible.server.RemoteRestoreSession $result5 = server.startRestoreSession();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result5);
            }
            catch(IOException ioe)
            {
                throw new MarshalException("error marshalling return", ioe);
            }
            break;
        }

        default:
            // An opnum outside 0 to 3 matches no table entry.
            throw new UnmarshalException("invalid method number");
        }
    }

    public Operation[] getOperations()
    {
        // A copy is returned so callers cannot change the shared static table that the opnums
        // depend on.
        return (Operation[])operations.clone();
    }
}
