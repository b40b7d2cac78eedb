/*
 * Stands in on the client side for a RemoteBackupSession, turning each interface method into one
 * remote call over the inherited RemoteRef. Each call names its target by a position in the
 * operations table plus the interfaceHash. Every call takes the same path: ref.newCall opens it,
 * arguments are written to the call's output stream in parameter order, and ref.invoke sends the
 * request and blocks for the reply. Any return value is then read from the call's input stream,
 * and ref.done releases the call. Apart from the inherited ref and two static constants the stub
 * holds no state, so it puts no order on calls such as prepareForBackup before backupFile.
 * Exceptions are sorted the same way in every method: unchecked and declared exceptions pass
 * through unchanged, and any other checked exception is wrapped in UnexpectedException.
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
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

/**
 * Apart from the inherited ref the class keeps no per-instance data, so one instance can be handed
 * to any code that expects a RemoteBackupSession and every method forwards straight to the remote
 * end.
 */
public final class RemoteBackupSessionImpl_Stub extends RemoteStub
    implements RemoteBackupSession, Remote
{
    /**
     * Entries run in alphabetical order of method name, and each method passes its own position to
     * newCall, from 0 for abort up to 30 for shouldForceNewBaseline. The remote end picks the
     * method by that number, so inserting, removing or reordering an entry shifts every later
     * index and sends calls to the wrong method unless both sides change together.
     */
    private static final java.rmi.server.Operation[] operations = new java.rmi.server.Operation[] {
        new java.rmi.server.Operation("void abort(com.qualatia.util.pauseabort.AbortReason)"),
        new java.rmi.server.Operation("void backupDirectory(com.qualatia.util.FilePath, java.lang.String[], com.qualatia.util.ClientFileMetaData, boolean, com.qualatia.indelible.server.FileBackupStatus)"),
        new java.rmi.server.Operation("void backupFile(com.qualatia.util.FilePackage, com.qualatia.indelible.server.FileBackupStatus)"),
        new java.rmi.server.Operation("com.qualatia.indelible.server.FileBackupStatus backupRequiredForDirectory(com.qualatia.util.FilePath, com.qualatia.util.ClientFileMetaData, java.lang.String[])"),
        new java.rmi.server.Operation("com.qualatia.indelible.server.FileBackupStatus backupRequiredForFile(com.qualatia.util.FilePath, com.qualatia.util.ClientFileMetaData)"),
        new java.rmi.server.Operation("boolean deleteOldestVersion()"),
        new java.rmi.server.Operation("void discardSession()"),
        new java.rmi.server.Operation("void finalizeSession()"),
        new java.rmi.server.Operation("void finalizeSource()"),
        new java.rmi.server.Operation("com.qualatia.indelible.indeliblefs.security.EntityAuthentication getEntityAuthentication()"),
        new java.rmi.server.Operation("com.qualatia.indelible.client.OperationSet getExecutingOperationSet()"),
        new java.rmi.server.Operation("com.qualatia.indelible.oid.EntityID getMoverID()"),
        new java.rmi.server.Operation("int getNumberOfErrors()"),
        new java.rmi.server.Operation("com.qualatia.indelible.oid.EntityID getSecurityServerID()"),
        new java.rmi.server.Operation("com.qualatia.util.User getTrashCanOwner()"),
        new java.rmi.server.Operation("void incrementNumberOfErrors()"),
        new java.rmi.server.Operation("void pause()"),
        new java.rmi.server.Operation("void popProgressDirectory()"),
        new java.rmi.server.Operation("void postProcessDirectory(com.qualatia.util.FilePath, com.qualatia.util.ClientFileMetaData)"),
        new java.rmi.server.Operation("void prepareForBackup(com.qualatia.indelible.server.BackupSrc, int, com.qualatia.indelible.client.executor.BackupLoggerPhases)"),
        new java.rmi.server.Operation("void prepareToWriteFiles()"),
        new java.rmi.server.Operation("void pushProgressDirectory(com.qualatia.indelible.client.operationqueue.BackupItemDirectory)"),
        new java.rmi.server.Operation("void resume()"),
        new java.rmi.server.Operation("void setDecryptKey(java.security.PrivateKey)"),
        new java.rmi.server.Operation("void setDestinationFolderName(java.lang.String)"),
        new java.rmi.server.Operation("void setEncryptKey(java.security.PublicKey)"),
        new java.rmi.server.Operation("void setExecutingOperationSet(com.qualatia.indelible.client.OperationSet)"),
        new java.rmi.server.Operation("void setProgress(com.qualatia.indelible.server.RemoteBackupServerProgressIndicatorIF)"),
        new java.rmi.server.Operation("void setTrashCanOwner(com.qualatia.util.User)"),
        new java.rmi.server.Operation("void setVersionTime(java.util.Date, int)"),
        new java.rmi.server.Operation("boolean shouldForceNewBaseline(com.qualatia.indelible.server.BackupSrc, com.qualatia.indelible.server.BackupDest, com.qualatia.indelible.client.executor.BackupLoggerPhases)")
    };
    
    /**
     * Passed to newCall with every request alongside the operation index, so the peer can match
     * the request to the same version of the interface; it belongs with the operations table and
     * changes when that table does.
     */
    private static final long interfaceHash = -1589782061341253918L;
    
    /**
     * Supplies no RemoteRef, so calls through an instance built this way need ref filled in
     * another way, as RemoteObject does when a stub is deserialized.
     */
    public RemoteBackupSessionImpl_Stub() {
        super();
    }
    /**
     * The usual way to bind the stub: the given reference becomes the inherited ref that every
     * method below uses to open, send and finish its call.
     */
    public RemoteBackupSessionImpl_Stub(RemoteRef ref) {
        super(ref);
    }
    /**
     * Index 0; writes the single AbortReason and expects no return value, so done follows invoke
     * directly without reading a reply.
     */
    public void abort(AbortReason reason) throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(reason);
            } catch (java.io.IOException e) {
                // An IOException at this point means the request was never sent; it becomes
                // MarshalException, itself a RemoteException, so the RemoteException catch below
                // passes it on unchanged rather than wrapping it.
                throw new MarshalException("error marshalling arguments", e);
            }
            // Sends the request and waits for the reply; if the remote method threw, that
            // exception comes out of invoke and is sorted by the catch clauses below.
            ref.invoke(call);
            // Reached only when invoke returned normally, which is the condition under which a
            // RemoteRef expects done to be called.
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            // Only checked exceptions that this method does not declare land here, for example one
            // the remote method threw that is not in this signature.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 1; sends five values, path, child names, metadata, the cleanupFiles flag and the
     * status, in that order. The peer reads them back by position, so swapping two writes would
     * hand it the wrong values.
     */
    public void backupDirectory(FilePath directoryPath, String[] children, ClientFileMetaData metaData, boolean cleanupFiles, FileBackupStatus directoryBackupStatus) throws com.qualatia.util.pauseabort.AbortedException, java.io.IOException, java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(directoryPath);
                out.writeObject(children);
                out.writeObject(metaData);
                // The flag goes as a primitive via writeBoolean, not boxed through writeObject, to
                // match the boolean in this operation's signature.
                out.writeBoolean(cleanupFiles);
                out.writeObject(directoryBackupStatus);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (com.qualatia.util.pauseabort.AbortedException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 2; writes the file package and then its status object, two arguments, and expects no
     * return value.
     */
    public void backupFile(FilePackage fileToBackup, FileBackupStatus backupStatus) throws com.qualatia.util.pauseabort.AbortedException, java.io.IOException, java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(fileToBackup);
                out.writeObject(backupStatus);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (com.qualatia.util.pauseabort.AbortedException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 3; the order here is path, metadata, then children, which differs from backupDirectory
     * where the children come before the metadata.
     */
    public FileBackupStatus backupRequiredForDirectory(FilePath filePath, ClientFileMetaData clientFileMetaData, String[] children) throws java.io.IOException, java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 3, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(filePath);
                out.writeObject(clientFileMetaData);
                out.writeObject(children);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }
            // Unlike the void methods, this one must read a reply after invoke before the call can
            // be released.
            ref.invoke(call);
            try
            {
                ObjectInput in = call.getInputStream();
                FileBackupStatus returnObj;
                // A reply of another type fails the cast with ClassCastException, which is
                // unchecked and so leaves through the RuntimeException catch unchanged.
                returnObj = (FileBackupStatus)in.readObject();
                return returnObj;
            } catch (java.io.IOException e) {
                // A damaged reply and, in the next clause, a reply class missing on this side both
                // become UnmarshalException; as an IOException it is then rethrown unchanged by
                // the outer IOException catch.
                throw new UnmarshalException("error unmarshalling return", e);
            } catch (ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } finally {
                // Runs whether or not reading the reply succeeded, so the call is released on both
                // outcomes, and it is only reached once invoke has returned normally.
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 4; same shape as backupRequiredForDirectory but with only path and metadata written,
     * two objects, and a FileBackupStatus read back.
     */
    public FileBackupStatus backupRequiredForFile(FilePath filePath, ClientFileMetaData clientFileMetaData) throws java.io.IOException, java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 4, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(filePath);
                out.writeObject(clientFileMetaData);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            try
            {
                ObjectInput in = call.getInputStream();
                FileBackupStatus returnObj;
                returnObj = (FileBackupStatus)in.readObject();
                return returnObj;
            } catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } catch (ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } finally {
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 5; with no arguments no output stream is opened. The reply is a primitive read with
     * readBoolean, which cannot throw ClassNotFoundException, so only the IOException clause
     * guards the read.
     */
    public boolean deleteOldestVersion() throws com.qualatia.util.exceptions.UserNotFoundException, com.qualatia.util.pauseabort.AbortedException, java.io.IOException, java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 5, interfaceHash);
            ref.invoke(call);
            try
            {
                ObjectInput in = call.getInputStream();
                boolean returnObj;
                returnObj = in.readBoolean();
                return returnObj;
            } catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } finally {
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (com.qualatia.util.exceptions.UserNotFoundException e) {
            throw e;
        } catch (com.qualatia.util.pauseabort.AbortedException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 6; no arguments and no return value, so the call is just newCall, invoke and done.
     */
    public void discardSession() throws com.qualatia.indelible.client.KeysDontMatchException, com.qualatia.util.pauseabort.AbortedException, java.io.IOException, java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 6, interfaceHash);
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (com.qualatia.indelible.client.KeysDontMatchException e) {
            throw e;
        } catch (com.qualatia.util.pauseabort.AbortedException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 7; same shape and declared exceptions as discardSession, differing only in the
     * operation index sent.
     */
    public void finalizeSession() throws com.qualatia.indelible.client.KeysDontMatchException, com.qualatia.util.pauseabort.AbortedException, java.io.IOException, java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 7, interfaceHash);
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (com.qualatia.indelible.client.KeysDontMatchException e) {
            throw e;
        } catch (com.qualatia.util.pauseabort.AbortedException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 8; no arguments and no return value, and declares AbortedException and IOException
     * besides RemoteException.
     */
    public void finalizeSource() throws com.qualatia.util.pauseabort.AbortedException, java.io.IOException, java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 8, interfaceHash);
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (com.qualatia.util.pauseabort.AbortedException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 9; only RemoteException is declared, so the UnmarshalException from a failed reply
     * read is passed on by the RemoteException catch.
     */
    public EntityAuthentication getEntityAuthentication() throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 9, interfaceHash);
            ref.invoke(call);
            try
            {
                ObjectInput in = call.getInputStream();
                EntityAuthentication returnObj;
                returnObj = (EntityAuthentication)in.readObject();
                return returnObj;
            } catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } catch (ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } finally {
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 10; reads back an OperationSet object, which is the counterpart of
     * setExecutingOperationSet at index 26.
     */
    public OperationSet getExecutingOperationSet() throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 10, interfaceHash);
            ref.invoke(call);
            try
            {
                ObjectInput in = call.getInputStream();
                OperationSet returnObj;
                returnObj = (OperationSet)in.readObject();
                return returnObj;
            } catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } catch (ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } finally {
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 11; returns an EntityID read from the reply and cast, with the same unmarshal handling
     * as the other object returns.
     */
    public EntityID getMoverID() throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 11, interfaceHash);
            ref.invoke(call);
            try
            {
                ObjectInput in = call.getInputStream();
                EntityID returnObj;
                returnObj = (EntityID)in.readObject();
                return returnObj;
            } catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } catch (ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } finally {
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 12; the count comes back as a primitive via readInt, a four-byte value, so there is no
     * cast and no ClassNotFoundException clause.
     */
    public int getNumberOfErrors() throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 12, interfaceHash);
            ref.invoke(call);
            try
            {
                ObjectInput in = call.getInputStream();
                int returnObj;
                returnObj = in.readInt();
                return returnObj;
            } catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } finally {
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 13; same shape as getMoverID, differing only in the operation index.
     */
    public EntityID getSecurityServerID() throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 13, interfaceHash);
            ref.invoke(call);
            try
            {
                ObjectInput in = call.getInputStream();
                EntityID returnObj;
                returnObj = (EntityID)in.readObject();
                return returnObj;
            } catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } catch (ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } finally {
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 14; reads back a User object and is the counterpart of setTrashCanOwner at index 28.
     */
    public User getTrashCanOwner() throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 14, interfaceHash);
            ref.invoke(call);
            try
            {
                ObjectInput in = call.getInputStream();
                User returnObj;
                returnObj = (User)in.readObject();
                return returnObj;
            } catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } catch (ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } finally {
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 15; sends nothing and reads nothing, so each call is one request with an empty reply.
     */
    public void incrementNumberOfErrors() throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 15, interfaceHash);
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 16; its counterpart resume sits at index 22 because the table is ordered by name, not
     * by pairing.
     */
    public void pause() throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 16, interfaceHash);
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 17; paired by name with pushProgressDirectory at index 21, though the stub does not
     * check that pushes and pops balance.
     */
    public void popProgressDirectory() throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 17, interfaceHash);
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 18; writes the directory path and then its metadata, and reads no return value.
     */
    public void postProcessDirectory(FilePath directoryPath, ClientFileMetaData clientFileMetaData) throws com.qualatia.util.pauseabort.AbortedException, java.io.IOException, java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 18, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(directoryPath);
                out.writeObject(clientFileMetaData);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (com.qualatia.util.pauseabort.AbortedException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 19; writes an object, an int and an object in that order. For example
     * numUnarchivedVersions 3 goes via writeInt as four bytes between the source and the logger.
     */
    public void prepareForBackup(BackupSrc source, int numUnarchivedVersions, BackupLoggerPhases existingFileScan) throws com.qualatia.util.pauseabort.AbortedException, java.io.IOException, java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 19, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(source);
                out.writeInt(numUnarchivedVersions);
                out.writeObject(existingFileScan);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (com.qualatia.util.pauseabort.AbortedException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 20; no arguments and no return value, with AbortedException and IOException passed
     * through.
     */
    public void prepareToWriteFiles() throws com.qualatia.util.pauseabort.AbortedException, java.io.IOException, java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 20, interfaceHash);
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (com.qualatia.util.pauseabort.AbortedException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 21; only RemoteException is declared, so a MarshalException from writing the argument
     * also leaves through that catch.
     */
    public void pushProgressDirectory(BackupItemDirectory backupDirectory) throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 21, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(backupDirectory);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 22; like pause, no arguments and no return value.
     */
    public void resume() throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 22, interfaceHash);
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 23; the PrivateKey is written into the request with writeObject like any other
     * argument.
     */
    public void setDecryptKey(PrivateKey decryptKey) throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 23, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(decryptKey);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 24; declares IOException, which as the wider type also catches and rethrows
     * RemoteException, so there is no separate clause for it.
     */
    public void setDestinationFolderName(String destinationFolderName) throws java.io.IOException, java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 24, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(destinationFolderName);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 25; the PublicKey is written with writeObject and no reply value is read.
     */
    public void setEncryptKey(PublicKey encryptKey) throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 25, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(encryptKey);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 26; writes the OperationSet that getExecutingOperationSet at index 10 returns.
     */
    public void setExecutingOperationSet(OperationSet operationSet) throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 26, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(operationSet);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 27; writes the progress indicator as an ordinary argument object and reads no return
     * value.
     */
    public void setProgress(RemoteBackupServerProgressIndicatorIF progressIndicator) throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 27, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(progressIndicator);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 28; writes the User that getTrashCanOwner at index 14 returns.
     */
    public void setTrashCanOwner(User owner) throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 28, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(owner);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 29; writes the Date as an object and the offset as a primitive int. For example an
     * offset of -300 goes via writeInt as a signed four-byte value after the date.
     */
    public void setVersionTime(Date versionTime, int timeZoneOffset) throws java.io.IOException, java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 29, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(versionTime);
                out.writeInt(timeZoneOffset);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            ref.done(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Index 30; writes source, destination and logger as three objects in that order and reads the
     * boolean answer with readBoolean.
     */
    public boolean shouldForceNewBaseline(BackupSrc src, BackupDest dest, BackupLoggerPhases webLogger) throws java.io.IOException, java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 30, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(src);
                out.writeObject(dest);
                out.writeObject(webLogger);
            } catch (java.io.IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            try
            {
                ObjectInput in = call.getInputStream();
                boolean returnObj;
                returnObj = in.readBoolean();
                return returnObj;
            } catch (java.io.IOException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } finally {
                // Releases the call after the boolean has been read or the read has failed, the
                // same pattern as the other methods that return a value.
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
