/*
 * Receives Java RMI calls for a remote backup session and runs them on a local
 * RemoteBackupSessionImpl. The runtime hands dispatch an operation number, and the switch case
 * with that number reads the arguments from the call's input stream in signature order. It then
 * releases that stream, invokes the matching server method, and opens the result stream to write
 * any return value. Case numbers follow the order of the operations table, so the table, the
 * switch and the client side must stay in step, and the interface hash must match before any case
 * runs. No state is kept between calls apart from the two static constants.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.operationqueue.BackupItemDirectory;
import com.qualatia.indelible.indeliblefs.security.EntityAuthentication;
import com.qualatia.indelible.oid.EntityID;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.pauseabort.AbortReason;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

/**
 * Implements java.rmi.server.Skeleton, so the RMI runtime calls dispatch for each incoming call
 * and getOperations to describe the callable methods; the class holds no instance fields, so one
 * instance can serve any number of calls.
 */
public final class RemoteBackupSessionImpl_Skel implements Skeleton
{
    /**
     * Holds one signature per remote method, sorted by method name; the position of each entry is
     * the opnum that selects the case of the same number in dispatch. For example, entry 5 is
     * deleteOldestVersion and case 5 calls server.deleteOldestVersion. Adding, removing or
     * reordering an entry moves every later opnum, so the switch must be renumbered to match.
     */
    private static final Operation[] operations = {
        new Operation("void abort(com.qualatia.util.pauseabort.AbortReason)"),
        new Operation("void backupDirectory(com.qualatia.util.FilePath, java.lang.String[], com.qualatia.util.ClientFileMetaData, boolean, com.qualatia.indelible.server.FileBackupStatus)"),
        new Operation("void backupFile(com.qualatia.util.FilePackage, com.qualatia.indelible.server.FileBackupStatus)"),
        new Operation("com.qualatia.indelible.server.FileBackupStatus backupRequiredForDirectory(com.qualatia.util.FilePath, com.qualatia.util.ClientFileMetaData, java.lang.String[])"),
        new Operation(
            "com.qualatia.indelible.server.FileBackupStatus backupRequiredForFile(com.qualatia.util.FilePath, com.qualatia.util.ClientFileMetaData)"),
        new Operation("boolean deleteOldestVersion()"),
        new Operation("void discardSession()"),
        new Operation("void finalizeSession()"),
        new Operation("void finalizeSource()"),
        new Operation(
            "com.qualatia.indelible.indeliblefs.security.EntityAuthentication getEntityAuthentication()"),
        new Operation("com.qualatia.indelible.client.OperationSet getExecutingOperationSet()"),
        new Operation("com.qualatia.indelible.oid.EntityID getMoverID()"),
        new Operation("int getNumberOfErrors()"),
        new Operation("com.qualatia.indelible.oid.EntityID getSecurityServerID()"),
        new Operation("com.qualatia.util.User getTrashCanOwner()"),
        new Operation("void incrementNumberOfErrors()"),
        new Operation("void pause()"),
        new Operation("void popProgressDirectory()"),
        new Operation(
            "void postProcessDirectory(com.qualatia.util.FilePath, com.qualatia.util.ClientFileMetaData)"),
        new Operation(
            "void prepareForBackup(com.qualatia.indelible.server.BackupSrc, int, com.qualatia.indelible.client.executor.BackupLoggerPhases)"),
        new Operation("void prepareToWriteFiles()"),
        new Operation(
            "void pushProgressDirectory(com.qualatia.indelible.client.operationqueue.BackupItemDirectory)"),
        new Operation("void resume()"),
        new Operation("void setDecryptKey(java.security.PrivateKey)"),
        new Operation("void setDestinationFolderName(java.lang.String)"),
        new Operation("void setEncryptKey(java.security.PublicKey)"),
        new Operation("void setExecutingOperationSet(com.qualatia.indelible.client.OperationSet)"),
        new Operation(
            "void setProgress(com.qualatia.indelible.server.RemoteBackupServerProgressIndicatorIF)"),
        new Operation("void setTrashCanOwner(com.qualatia.util.User)"),
        new Operation("void setVersionTime(java.util.Date, int)"),
        new Operation(
            "boolean shouldForceNewBaseline(com.qualatia.indelible.server.BackupSrc, com.qualatia.indelible.server.BackupDest, com.qualatia.indelible.client.executor.BackupLoggerPhases)")
    };
    
    /**
     * Must equal the hash each incoming call carries for this interface; dispatch refuses any call
     * whose hash differs before reading a single argument.
     */
    private static final long interfaceHash = -1589782061341253918L;
    
    /**
     * Decodes one call: checks the interface hash, casts the target, and picks the case for opnum.
     * Each case reads arguments in the exact order and with the exact primitive or object read
     * that the signature implies, then invokes the server and writes the result. Unmarshalling
     * failures become UnmarshalException, result-writing failures become MarshalException, and any
     * exception thrown by the server method itself leaves dispatch unchanged.
     */
    public void dispatch(Remote obj, RemoteCall theCall, int opnum, long hash)
        throws Exception
    {
        // Runs first so that a caller built against another form of the interface is rejected
        // before its argument bytes are interpreted with the wrong layout.
        if (hash != interfaceHash)
            throw new SkeletonMismatchException("interface hash mismatch");
        
        // A target that is not a RemoteBackupSessionImpl raises ClassCastException here, before
        // any argument is read.
        RemoteBackupSessionImpl server = (RemoteBackupSessionImpl) obj;
        // The valid range is 0 to 30, one case per entry of the operations table; any other value,
        // negative ones included, falls to the default branch.
        switch (opnum) {
        case 0: {
            AbortReason $param_AbortReason_1;
            try {
                // With a single object argument the stream is used inline; a value of another
                // class than AbortReason raises ClassCastException, which neither catch block
                // wraps.
                $param_AbortReason_1 = (AbortReason) theCall.getInputStream().readObject();
            } 
            catch (java.io.IOException e) {
                // IOException and ClassNotFoundException are both reported as UnmarshalException
                // with the cause kept, so the caller sees one failure type for bad argument data.
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                // The finally block releases the input stream whether reading succeeded or failed,
                // so the server method always runs with the argument stream already released.
                theCall.releaseInputStream();
            }
            // Runs only after every argument has been read and the stream released; any exception
            // it throws propagates out of dispatch and skips the result stream below.
            server.abort($param_AbortReason_1);
            try {
                // For a void method, opening the result stream with true marks a normal return,
                // and nothing more is written.
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 1: {
            FilePath $param_FilePath_1;
            String [] $param_arrayOf_String_2;
            ClientFileMetaData $param_ClientFileMetaData_3;
            boolean $param_boolean_4;
            FileBackupStatus $param_FileBackupStatus_5;
            try {
                ObjectInput in = theCall.getInputStream();
                // Reads must mirror the order in which the arguments were written: FilePath, then
                // String[], then ClientFileMetaData, then a primitive boolean, then
                // FileBackupStatus. Swapping any two reads would misread every later value.
                $param_FilePath_1 = (FilePath) in.readObject();
                $param_arrayOf_String_2 = (String []) in.readObject();
                $param_ClientFileMetaData_3 = (ClientFileMetaData) in.readObject();
                // The boolean travels as a primitive, so it is read with readBoolean rather than
                // readObject, and a cast cannot fail on it.
                $param_boolean_4 = in.readBoolean();
                $param_FileBackupStatus_5 = (FileBackupStatus) in.readObject();
            } 
            catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                theCall.releaseInputStream();
            }
            // The five values are passed in the same order as the signature in entry 1 of the
            // operations table.
            server.backupDirectory($param_FilePath_1, $param_arrayOf_String_2, $param_ClientFileMetaData_3, $param_boolean_4, $param_FileBackupStatus_5);
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 2: {
            FilePackage $param_FilePackage_1;
            FileBackupStatus $param_FileBackupStatus_2;
            try {
                ObjectInput in = theCall.getInputStream();
                // FilePackage and FileBackupStatus are read in signature order; a value of the
                // wrong class raises ClassCastException, which is not wrapped.
                $param_FilePackage_1 = (FilePackage) in.readObject();
                $param_FileBackupStatus_2 = (FileBackupStatus) in.readObject();
            } 
            catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                theCall.releaseInputStream();
            }
            server.backupFile($param_FilePackage_1, $param_FileBackupStatus_2);
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 3: {
            FilePath $param_FilePath_1;
            ClientFileMetaData $param_ClientFileMetaData_2;
            String [] $param_arrayOf_String_3;
            try {
                ObjectInput in = theCall.getInputStream();
                // The order differs from backupDirectory: here ClientFileMetaData comes before the
                // String[], following this method's own signature in entry 3.
                $param_FilePath_1 = (FilePath) in.readObject();
                $param_ClientFileMetaData_2 = (ClientFileMetaData) in.readObject();
                $param_arrayOf_String_3 = (String []) in.readObject();
            } 
            catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                theCall.releaseInputStream();
            }
            // The returned FileBackupStatus is held until the result stream is opened, so nothing
            // is written if the server call throws.
            FileBackupStatus $result = server.backupRequiredForDirectory($param_FilePath_1, $param_ClientFileMetaData_2, $param_arrayOf_String_3);
            try {
                ObjectOutput out = theCall.getResultStream(true);
                // Written with writeObject, so a null result is sent as null and any object it
                // refers to is serialized with it.
                out.writeObject($result);
            } catch (java.io.IOException e) {
                // A failure while writing the reply surfaces as MarshalException after the server
                // method has already finished its work.
                throw new MarshalException("error marshalling return", e);
            }
            return;
        }
        case 4: {
            FilePath $param_FilePath_1;
            ClientFileMetaData $param_ClientFileMetaData_2;
            try {
                ObjectInput in = theCall.getInputStream();
                $param_FilePath_1 = (FilePath) in.readObject();
                $param_ClientFileMetaData_2 = (ClientFileMetaData) in.readObject();
            } 
            catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                theCall.releaseInputStream();
            }
            // Same pattern as backupRequiredForDirectory, with only a FilePath and
            // ClientFileMetaData read in that order.
            FileBackupStatus $result = server.backupRequiredForFile($param_FilePath_1, $param_ClientFileMetaData_2);
            try {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject($result);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            return;
        }
        case 5: {
            // deleteOldestVersion takes no arguments, so the input stream is released at once
            // without any read.
            theCall.releaseInputStream();
            boolean $result = server.deleteOldestVersion();
            try {
                ObjectOutput out = theCall.getResultStream(true);
                // A primitive boolean result goes out through writeBoolean, with no object
                // wrapper.
                out.writeBoolean($result);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            return;
        }
        case 6: {
            theCall.releaseInputStream();
            // No arguments and no return value: release, call, then open the result stream to mark
            // a normal return.
            server.discardSession();
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 7: {
            theCall.releaseInputStream();
            // Same no-argument, void pattern as discardSession.
            server.finalizeSession();
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 8: {
            theCall.releaseInputStream();
            // Same no-argument, void pattern as finalizeSession.
            server.finalizeSource();
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 9: {
            theCall.releaseInputStream();
            // The EntityAuthentication result is sent with writeObject, so it must be serializable
            // or writing fails with MarshalException.
            EntityAuthentication $result = server.getEntityAuthentication();
            try {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject($result);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            return;
        }
        case 10: {
            theCall.releaseInputStream();
            // Returns the OperationSet currently held by the server; its counterpart for setting
            // it is case 26.
            OperationSet $result = server.getExecutingOperationSet();
            try {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject($result);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            return;
        }
        case 11: {
            theCall.releaseInputStream();
            // Both getMoverID here and getSecurityServerID in case 13 send an EntityID object with
            // writeObject.
            EntityID $result = server.getMoverID();
            try {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject($result);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            return;
        }
        case 12: {
            theCall.releaseInputStream();
            // The int count is fetched first and then written as a primitive.
            int $result = server.getNumberOfErrors();
            try {
                ObjectOutput out = theCall.getResultStream(true);
                // writeInt matches the int return type; writeObject here would produce an Integer
                // object that the reader would not expect.
                out.writeInt($result);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            return;
        }
        case 13: {
            theCall.releaseInputStream();
            EntityID $result = server.getSecurityServerID();
            try {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject($result);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            return;
        }
        case 14: {
            theCall.releaseInputStream();
            // Returns the User set through setTrashCanOwner in case 28.
            User $result = server.getTrashCanOwner();
            try {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeObject($result);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            return;
        }
        case 15: {
            theCall.releaseInputStream();
            // Takes no arguments and returns nothing; only the server method changes the count
            // read by case 12.
            server.incrementNumberOfErrors();
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 16: {
            theCall.releaseInputStream();
            // pause here and resume in case 22 share the same no-argument, void pattern.
            server.pause();
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 17: {
            theCall.releaseInputStream();
            // Pops a progress directory with no arguments; pushProgressDirectory in case 21
            // supplies the entry.
            server.popProgressDirectory();
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 18: {
            FilePath $param_FilePath_1;
            ClientFileMetaData $param_ClientFileMetaData_2;
            try {
                ObjectInput in = theCall.getInputStream();
                // Reads FilePath then ClientFileMetaData, the same two types and order as
                // backupRequiredForFile, but the method returns nothing.
                $param_FilePath_1 = (FilePath) in.readObject();
                $param_ClientFileMetaData_2 = (ClientFileMetaData) in.readObject();
            } 
            catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                theCall.releaseInputStream();
            }
            server.postProcessDirectory($param_FilePath_1, $param_ClientFileMetaData_2);
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 19: {
            BackupSrc $param_BackupSrc_1;
            int $param_int_2;
            BackupLoggerPhases $param_BackupLoggerPhases_3;
            try {
                ObjectInput in = theCall.getInputStream();
                $param_BackupSrc_1 = (BackupSrc) in.readObject();
                // The middle argument is a primitive int, read with readInt between the two object
                // reads; the read order must match the signature in entry 19.
                $param_int_2 = in.readInt();
                $param_BackupLoggerPhases_3 = (BackupLoggerPhases) in.readObject();
            } 
            catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                theCall.releaseInputStream();
            }
            server.prepareForBackup($param_BackupSrc_1, $param_int_2, $param_BackupLoggerPhases_3);
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 20: {
            theCall.releaseInputStream();
            // Takes no arguments and returns nothing, like the other lifecycle calls.
            server.prepareToWriteFiles();
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 21: {
            BackupItemDirectory $param_BackupItemDirectory_1;
            try {
                ObjectInput in = theCall.getInputStream();
                // The single BackupItemDirectory is read with readObject and cast; a class that
                // cannot be loaded gives an UnmarshalException.
                $param_BackupItemDirectory_1 = (BackupItemDirectory) in.readObject();
            } 
            catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                theCall.releaseInputStream();
            }
            server.pushProgressDirectory($param_BackupItemDirectory_1);
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 22: {
            theCall.releaseInputStream();
            server.resume();
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 23: {
            PrivateKey $param_PrivateKey_1;
            try {
                // The PrivateKey arrives as a serialized object and is cast to the interface type,
                // so any serializable class implementing PrivateKey passes the cast.
                $param_PrivateKey_1 = (PrivateKey) theCall.getInputStream().readObject();
            } 
            catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                theCall.releaseInputStream();
            }
            server.setDecryptKey($param_PrivateKey_1);
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 24: {
            String $param_String_1;
            try {
                // A String argument is still read with readObject, because only primitives use the
                // typed read methods; a null string arrives as null.
                $param_String_1 = (String) theCall.getInputStream().readObject();
            } 
            catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                theCall.releaseInputStream();
            }
            server.setDestinationFolderName($param_String_1);
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 25: {
            PublicKey $param_PublicKey_1;
            try {
                // Mirrors setDecryptKey in case 23, with PublicKey as the cast type.
                $param_PublicKey_1 = (PublicKey) theCall.getInputStream().readObject();
            } 
            catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                theCall.releaseInputStream();
            }
            server.setEncryptKey($param_PublicKey_1);
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 26: {
            OperationSet $param_OperationSet_1;
            try {
                // Receives the OperationSet that getExecutingOperationSet in case 10 later returns
                // from the server.
                $param_OperationSet_1 = (OperationSet) theCall.getInputStream().readObject();
            } 
            catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                theCall.releaseInputStream();
            }
            server.setExecutingOperationSet($param_OperationSet_1);
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 27: {
            RemoteBackupServerProgressIndicatorIF $param_RemoteBackupServerProgressIndicatorIF_1;
            try {
                // The progress indicator is read with readObject and cast to
                // RemoteBackupServerProgressIndicatorIF.
                $param_RemoteBackupServerProgressIndicatorIF_1 = (RemoteBackupServerProgressIndicatorIF) theCall.getInputStream().readObject();
            } 
            catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                theCall.releaseInputStream();
            }
            server.setProgress($param_RemoteBackupServerProgressIndicatorIF_1);
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 28: {
            User $param_User_1;
            try {
                // Supplies the User that getTrashCanOwner in case 14 returns.
                $param_User_1 = (User) theCall.getInputStream().readObject();
            } 
            catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                theCall.releaseInputStream();
            }
            server.setTrashCanOwner($param_User_1);
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 29: {
            Date $param_Date_1;
            int $param_int_2;
            try {
                ObjectInput in = theCall.getInputStream();
                // Date is an object and is read with readObject, while the following int is a
                // primitive read with readInt, in that order.
                $param_Date_1 = (Date) in.readObject();
                $param_int_2 = in.readInt();
            } 
            catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                theCall.releaseInputStream();
            }
            // Both values are passed in the order of the signature in entry 29.
            server.setVersionTime($param_Date_1, $param_int_2);
            try {
                theCall.getResultStream(true);
            } catch (java.io.IOException ex) {
                throw new MarshalException("error marshalling return", ex);           
            }
            return;
        }
        case 30: {
            BackupSrc $param_BackupSrc_1;
            BackupDest $param_BackupDest_2;
            BackupLoggerPhases $param_BackupLoggerPhases_3;
            try {
                ObjectInput in = theCall.getInputStream();
                // Three objects are read in order: BackupSrc, BackupDest and BackupLoggerPhases;
                // prepareForBackup in case 19 shares the first and last types but carries an int
                // in the middle.
                $param_BackupSrc_1 = (BackupSrc) in.readObject();
                $param_BackupDest_2 = (BackupDest) in.readObject();
                $param_BackupLoggerPhases_3 = (BackupLoggerPhases) in.readObject();
            } 
            catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                theCall.releaseInputStream();
            }
            // The boolean decision is computed before the reply is opened and then written as a
            // primitive.
            boolean $result = server.shouldForceNewBaseline($param_BackupSrc_1, $param_BackupDest_2, $param_BackupLoggerPhases_3);
            try {
                ObjectOutput out = theCall.getResultStream(true);
                out.writeBoolean($result);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            return;
        }
        default:
            // Reached for any opnum outside 0 to 30, before the input stream is read or released.
            throw new UnmarshalException("invalid method number");
        }
    }
    
    public Operation[] getOperations() {
        // Returns a new array each time, so a caller cannot reorder or replace entries in the
        // shared table; the Operation elements themselves are the same objects.
        return (Operation[])operations.clone();
    }
}
