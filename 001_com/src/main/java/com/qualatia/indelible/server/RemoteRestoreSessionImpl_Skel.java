/*
 * Handles incoming RMI calls for RemoteRestoreSessionImpl: it checks the interface hash, picks the
 * operation by number, reads the arguments in their declared order, releases the input stream,
 * calls the session, and writes any result. The ten opnums are positions in the operations table,
 * ordered alphabetically by method name. Stream and missing-class errors while reading arguments
 * become UnmarshalException, and errors while writing the result become MarshalException.
 * Exceptions thrown by the session methods themselves, such as IOException or AbortedException
 * from loadInventory, are not caught and leave dispatch unchanged.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;

import java.io.IOException;
import java.io.ObjectInput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;
import java.security.PrivateKey;
import java.util.Date;

public final class RemoteRestoreSessionImpl_Skel
    implements Skeleton
{
    /**
     * The array index equals the case number in dispatch, so case 0 is abortInventoryLoad and case
     * 9 is setVersionTime; adding a method shifts the numbers of every method sorted after it.
     */
    private static final Operation operations[] =
{
    new Operation("void abortInventoryLoad()"), 
    new Operation("com.qualatia.indelible.server.BackupSrc getRestoreSource()"), 
    new Operation("com.qualatia.indelible.server.RemoteRestoreFileDescriptor getRootForSource(com.qualatia.indelible.server.BackupSrc)"), 
    new Operation("com.qualatia.indelible.server.BackupSrc getSources()[]"), 
    new Operation("com.qualatia.indelible.client.VersionInfo listVersionsForSource(com.qualatia.indelible.server.BackupSrc, com.qualatia.util.FilePath)[]"), 
    new Operation("void loadInventory()"), 
    new Operation("void setDecryptKey(java.security.PrivateKey)"), 
    new Operation("void setRestoreSource(com.qualatia.indelible.server.BackupSrc)"), 
    new Operation("void setTrashCanUser(com.qualatia.util.User)"), 
    new Operation("void setVersionTime(java.util.Date, int)")
};

    /**
     * Checked against the hash sent with each call, so a caller built against a different
     * interface fails with SkeletonMismatchException before anything is read.
     */
    private static final long interfaceHash = 3284250226727462143L;

    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
        throws Exception
    {
        if(hash != interfaceHash)
            throw new SkeletonMismatchException("interface hash mismatch");
        // The exported object must be a RemoteRestoreSessionImpl, otherwise this cast throws
        // ClassCastException.
        RemoteRestoreSessionImpl server = (RemoteRestoreSessionImpl)obj;
        switch(opnum)
        {
        case 0: // abortInventoryLoad()
        {
            // There are no arguments, so the input is released before the abort runs.
            call.releaseInputStream();
            server.abortInventoryLoad();
            try
            {
                // For void methods, opening the result stream is the whole reply; it tells the
                // caller that the call completed.
                call.getResultStream(true);
            }
            catch(IOException ioe)
            {
                throw new MarshalException("error marshalling return", ioe);
            }
            break;
        }

        case 1: // getRestoreSource()
        {
            call.releaseInputStream();
            // May be null if no restore source has been set locally; writeObject sends null as is.
            BackupSrc $result5 = server.getRestoreSource();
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

        case 2: // getRootForSource(BackupSrc)
        {
            BackupSrc $param_BackupSrc_1;
            try
            {
                java.io.ObjectInput in2 = call.getInputStream();
                // The single BackupSrc argument is read as one serialized object.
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
                // Runs on success and on failure, so the input side is always freed before the
                // session method runs or an exception leaves.
                call.releaseInputStream();
            }
            // A null from the session is sent as null, matching the null handling in
            // RemoteRestoreSessionImpl.getRootForSource.
            RemoteRestoreFileDescriptor $result7 = server.getRootForSource($param_BackupSrc_1);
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

        case 3: // getSources()
        {
            call.releaseInputStream();
            // The whole array is written as one object, so an empty array and a null array reach
            // the caller as different values.
            BackupSrc $result6[] = server.getSources();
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

        case 4: // listVersionsForSource(BackupSrc, FilePath)
        {
            BackupSrc $param_BackupSrc_1;
            FilePath $param_FilePath_2;
            try
            {
                java.io.ObjectInput in2 = call.getInputStream();
                // Arguments are read in the order they were written, BackupSrc first and then
                // FilePath; swapping these two reads would make the casts fail.
                $param_BackupSrc_1 = (BackupSrc)in2.readObject();
                $param_FilePath_2 = (FilePath)in2.readObject();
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
                call.releaseInputStream();
            }
            VersionInfo $result8[] = server.listVersionsForSource($param_BackupSrc_1, $param_FilePath_2);
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result8);
            }
            catch(IOException ioe)
            {
                throw new MarshalException("error marshalling return", ioe);
            }
            break;
        }

        case 5: // loadInventory()
        {
            call.releaseInputStream();
            // Runs for the full length of the inventory load within this call; an abort arrives
            // through another call as opnum 0.
            server.loadInventory();
            try
            {
                call.getResultStream(true);
            }
            catch(IOException ioe)
            {
                throw new MarshalException("error marshalling return", ioe);
            }
            break;
        }

        case 6: // setDecryptKey(PrivateKey)
        {
            PrivateKey $param_PrivateKey_1;
            try
            {
                java.io.ObjectInput in2 = call.getInputStream();
                // The key arrives as a serialized object, so its concrete class must be loadable
                // on this side or the read fails with ClassNotFoundException.
                $param_PrivateKey_1 = (PrivateKey)in2.readObject();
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
                call.releaseInputStream();
            }
            server.setDecryptKey($param_PrivateKey_1);
            try
            {
                call.getResultStream(true);
            }
            catch(IOException ioe)
            {
                throw new MarshalException("error marshalling return", ioe);
            }
            break;
        }

        case 7: // setRestoreSource(BackupSrc)
        {
            BackupSrc $param_BackupSrc_1;
            try
            {
                java.io.ObjectInput in2 = call.getInputStream();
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
                call.releaseInputStream();
            }
            // The BackupSrc read above is passed on unchanged to the session.
            server.setRestoreSource($param_BackupSrc_1);
            try
            {
                call.getResultStream(true);
            }
            catch(IOException ioe)
            {
                throw new MarshalException("error marshalling return", ioe);
            }
            break;
        }

        case 8: // setTrashCanUser(User)
        {
            User $param_User_1;
            try
            {
                java.io.ObjectInput in2 = call.getInputStream();
                // The User is read as one serialized object and forwarded to setTrashCanUser.
                $param_User_1 = (User)in2.readObject();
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
                call.releaseInputStream();
            }
            server.setTrashCanUser($param_User_1);
            try
            {
                call.getResultStream(true);
            }
            catch(IOException ioe)
            {
                throw new MarshalException("error marshalling return", ioe);
            }
            break;
        }

        case 9: // setVersionTime(Date, int)
        {
            java.util.Date $param_Date_1;
            int $param_int_2;
            try
            {
                java.io.ObjectInput in2 = call.getInputStream();
                // The Date is read as an object but the level as a raw int with readInt, so the
                // order and the kind of each read must match how the caller wrote them.
                $param_Date_1 = (java.util.Date)in2.readObject();
                $param_int_2 = in2.readInt();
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
                call.releaseInputStream();
            }
            server.setVersionTime($param_Date_1, $param_int_2);
            try
            {
                call.getResultStream(true);
            }
            catch(IOException ioe)
            {
                throw new MarshalException("error marshalling return", ioe);
            }
            break;
        }

        default:
            // Any opnum outside 0 to 9 is rejected.
            throw new UnmarshalException("invalid method number");
        }
    }

    public Operation[] getOperations()
    {
        // A copy is returned so the static table that fixes the opnums cannot be changed through
        // this method.
        return (Operation[])operations.clone();
    }
}
