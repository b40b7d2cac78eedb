/*
 * A client-side RMI stub that forwards every RemoteBackupServerProgressIndicatorIF call to a
 * remote object through the inherited RemoteRef field ref. Each method runs the same sequence: it
 * opens a call with newCall, passing its own index into the shared operations table and the shared
 * interfaceHash, writes any arguments to the call's output stream in parameter order, runs invoke,
 * reads any primitive result from the input stream, and ends with done. Exceptions are split the
 * same way everywhere: RuntimeException and RemoteException pass through unchanged, and any other
 * checked exception is wrapped in UnexpectedException. The two static tables are the only shared
 * state, and neither changes after class initialisation.
 */
package com.qualatia.indelible.server;

import com.qualatia.util.ClientFile;
import com.qualatia.util.FileLike;
import com.qualatia.util.FilePath;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * The object a caller holds in place of the real progress indicator; because it extends RemoteStub
 * and implements the IF interface, it can be passed wherever that interface is expected, including
 * RemoteBackupSession.setProgress.
 */
public final class RemoteBackupServerProgressIndicatorImpl_Stub
    extends RemoteStub
    implements RemoteBackupServerProgressIndicatorIF, Remote
{
    /**
     * An entry's position is the operation number its method hands to newCall, e.g. getBytesCopied
     * sits at position 6 and passes 6. Inserting, removing or reordering an entry shifts every
     * later number, so each method's literal index must change with it, and so must the receiving
     * side that dispatches on that number. The entries are in alphabetical order of method name.
     */
    private static final Operation[] operations = {
	new Operation("void burnAborting()"),
	new Operation("void dataCopyFinished()"),
	new Operation("void directoryFileChecked(com.qualatia.util.FilePath, java.lang.String, int, int)"),
	new Operation("void fileCopied(com.qualatia.util.FileLike, int, long, long)"),
	new Operation("void fileRemoved(com.qualatia.util.FileLike)"),
	new Operation("void fileSelected(com.qualatia.util.ClientFile, com.qualatia.indelible.server.FileBackupStatus)"),
	new Operation("long getBytesCopied()"),
	new Operation("long getBytesToCopy()"),
	new Operation("int getTotalFilesBackedUp()"),
	new Operation("int getTotalFilesRemoved()"),
	new Operation("void setBytesCopied(long)"),
	new Operation("void setBytesToCopy(long)"),
	new Operation("void setProgressFile(com.qualatia.util.FilePath, long, com.qualatia.indelible.server.FileBackupStatus, boolean, long)"),
	new Operation("void setTotalBytesToBeBackedup(long)"),
	new Operation("void setTotalFilesToBeBackedup(int)"),
	new Operation("void startingDataCopy()"),
	new Operation("long totalUnits()"),
	new Operation("long unitsCompleted()"),
	new Operation("void updateBurnProgress(float)"),
	new Operation("void updateErasingProgress(float)"),
	new Operation("void updateOldVersionCleanupScanningProgress(com.qualatia.util.FileLike, long, long)"),
	new Operation("void updatePreflightProgress(com.qualatia.util.FileLike, long, long, long)"),
	new Operation("void updatePreparingProgress(float)"),
	new Operation("void updateProgress(long)"),
	new Operation("void updateSessionCloseProgress(float)"),
	new Operation("void updateSessionOpenProgress(float)"),
	new Operation("void updateTrackCloseProgress(float)"),
	new Operation("void updateTrackOpenProgress(float)"),
	new Operation("void updateVerifyProgress(float)")
    };
    
    /**
     * Sent with every call next to the operation number so that both ends can confirm they
     * describe the same interface; it must be kept in step with the operations table.
     */
    private static final long interfaceHash = 2893547845298581947L;
    
    /**
     * Leaves the inherited ref null, so any method called on this instance before a reference is
     * supplied ends in a NullPointerException, which the RuntimeException clause rethrows as is.
     */
    public RemoteBackupServerProgressIndicatorImpl_Stub()
    {
	super();
    }
    
    /**
     * Binds the stub to the remote reference that every method below uses to open, invoke and
     * close its calls.
     */
    public RemoteBackupServerProgressIndicatorImpl_Stub(RemoteRef ref)
    {
	super(ref);
    }
    
    /**
     * The simplest form of the call sequence: no arguments are written and no result is read, so
     * newCall, invoke and done are the whole exchange.
     */
    public void burnAborting()
	throws RemoteException
    {
	try {
	    // Index 0 selects the "void burnAborting()" entry of the operations table.
	    RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
	    ref.invoke(call);
	    // Here done is reached only when invoke returns normally; an exception from invoke skips
	    // it and goes straight to the catch clauses.
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    // The Exception clause must come last, or it would catch the RuntimeException and
	    // RemoteException cases first and wrap them. MarshalException and UnmarshalException are
	    // RemoteException subclasses, so they reach the caller unwrapped.
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void dataCopyFinished()
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
	
    }
    
    /**
     * Four values go out in a fixed order: two objects by serialization, then two ints. The
     * receiving side has to read them back in exactly that order and with the same types.
     */
    public void directoryFileChecked(FilePath data, String inProgressFileName, int totalFiles, int directoryNum)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeObject(data);
		out.writeObject(inProgressFileName);
		out.writeInt(totalFiles);
		out.writeInt(directoryNum);
	    } catch (IOException e) {
		// A failure while writing arguments, for example a FilePath that cannot be serialized,
		// becomes a MarshalException before invoke runs, so the remote method is not called.
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * The wire layout is one object, one int and two longs, matching the types in the operations
     * entry at index 3.
     */
    public void fileCopied(FileLike fileCopied, int totalFilesBackedUp, long totalBytesBackedUp, long bytesToBackup)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 3, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeObject(fileCopied);
		out.writeInt(totalFilesBackedUp);
		out.writeLong(totalBytesBackedUp);
		out.writeLong(bytesToBackup);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * This sends only the removed file object. Any running total of removed files lives on the
     * remote side and is read back through getTotalFilesRemoved.
     */
    public void fileRemoved(FileLike removedFile)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 4, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeObject(removedFile);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Both arguments are written with writeObject, so the FileBackupStatus value travels by
     * serialization rather than as a primitive.
     */
    public void fileSelected(ClientFile fileSelected, FileBackupStatus backupStatus)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 5, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeObject(fileSelected);
		out.writeObject(backupStatus);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * For methods with a result, invoke runs first and the return value is then read from the
     * call's input stream. In this case it is one long, read with readLong to match the declared
     * return type.
     */
    public long getBytesCopied()
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 6, interfaceHash);
	    ref.invoke(call);
	    try {
		ObjectInput in = call.getInputStream();
		long $result = in.readLong();
		return $result;
	    } catch (IOException e) {
		// A read failure, such as a stream ending before eight bytes, becomes an
		// UnmarshalException, which the outer RemoteException clause passes to the caller.
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		// In the methods that return a value, done runs in finally, so the call is released
		// whether the read succeeds, fails or returns.
		ref.done(call);
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public long getBytesToCopy()
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 7, interfaceHash);
	    ref.invoke(call);
	    try {
		ObjectInput in = call.getInputStream();
		long $result = in.readLong();
		return $result;
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		ref.done(call);
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Same pattern as getBytesCopied, but readInt matches the int return type. Reading a long here
     * would misread the stream.
     */
    public int getTotalFilesBackedUp()
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 8, interfaceHash);
	    ref.invoke(call);
	    try {
		ObjectInput in = call.getInputStream();
		int $result = in.readInt();
		return $result;
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		ref.done(call);
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public int getTotalFilesRemoved()
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 9, interfaceHash);
	    ref.invoke(call);
	    try {
		ObjectInput in = call.getInputStream();
		int $result = in.readInt();
		return $result;
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		ref.done(call);
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * A single long is written and nothing is read back. Compare getBytesCopied at index 6, which
     * reads the remote value.
     */
    public void setBytesCopied(long tempBytesCopied)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 10, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeLong(tempBytesCopied);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void setBytesToCopy(long tempBytesToCopy)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 11, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeLong(tempBytesToCopy);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Five mixed-type values go out in this order: object, long, object, boolean, long. Reordering
     * them here without matching the reading side would make the remote end decode the wrong
     * fields.
     */
    public void setProgressFile(FilePath inProgressFile, long fileSize, FileBackupStatus backupStatus, boolean fileUnchanged, long bytesCopied)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 12, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeObject(inProgressFile);
		out.writeLong(fileSize);
		out.writeObject(backupStatus);
		out.writeBoolean(fileUnchanged);
		out.writeLong(bytesCopied);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void setTotalBytesToBeBackedup(long inTotalBytesToBeBackedup)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 13, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeLong(inTotalBytesToBeBackedup);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * The value is written as an int, matching the int parameter in the operations entry at index
     * 14.
     */
    public void setTotalFilesToBeBackedup(int totalFilesToBeBackedUp)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 14, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeInt(totalFilesToBeBackedUp);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * No arguments are sent, so the call consists of the operation number alone.
     */
    public void startingDataCopy()
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 15, interfaceHash);
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Returns one long read after invoke, and releases the call in finally.
     */
    public long totalUnits()
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 16, interfaceHash);
	    ref.invoke(call);
	    try {
		ObjectInput in = call.getInputStream();
		long $result = in.readLong();
		return $result;
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		ref.done(call);
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public long unitsCompleted()
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 17, interfaceHash);
	    ref.invoke(call);
	    try {
		ObjectInput in = call.getInputStream();
		long $result = in.readLong();
		return $result;
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		ref.done(call);
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * The float is written unchanged with writeFloat, and the stub applies no range check.
     */
    public void updateBurnProgress(float percent)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 18, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeFloat(percent);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void updateErasingProgress(float percent)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 19, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeFloat(percent);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Sends the file object followed by two longs.
     */
    public void updateOldVersionCleanupScanningProgress(FileLike file, long totalFiles, long totalBytes)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 20, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeObject(file);
		out.writeLong(totalFiles);
		out.writeLong(totalBytes);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Extends the index 20 layout with a third long, so the two operations are not interchangeable
     * on the wire.
     */
    public void updatePreflightProgress(FileLike file, long totalFiles, long totalBytes, long totalSegments)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 21, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeObject(file);
		out.writeLong(totalFiles);
		out.writeLong(totalBytes);
		out.writeLong(totalSegments);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void updatePreparingProgress(float progress)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 22, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeFloat(progress);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Writes the same single long layout as setBytesCopied but under index 23, so the remote side
     * tells the two apart only by the operation number.
     */
    public void updateProgress(long tempBytesCopied)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 23, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeLong(tempBytesCopied);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void updateSessionCloseProgress(float percent)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 24, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeFloat(percent);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void updateSessionOpenProgress(float progress)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 25, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeFloat(progress);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void updateTrackCloseProgress(float percent)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 26, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeFloat(percent);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void updateTrackOpenProgress(float progress)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 27, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeFloat(progress);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Index 28 is the last entry of the operations table.
     */
    public void updateVerifyProgress(float percent)
	throws RemoteException
    {
	try {
	    RemoteCall call = ref.newCall(this, operations, 28, interfaceHash);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeFloat(percent);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
}
