/*
 * Server-side RMI skeleton that dispatches incoming calls to a BackupServerManagerImpl by
 * operation number. It first checks the interface hash, reads the arguments in declared order,
 * invokes the matching method and writes its result back on the call.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.logging.RemoteLoggerGroup;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class BackupServerManagerImpl_Skel implements Skeleton
{
    /**
     * The array index is the opnum used in dispatch: 0 is getBackupServer and 1 is
     * getServerPlanID.
     */
    private static final Operation[] operations = {
	new Operation("com.qualatia.indelible.server.RemoteBackupServer getBackupServer(com.qualatia.indelible.server.BackupDest, java.util.Date, int, com.qualatia.indelible.client.logging.RemoteLoggerGroup, boolean)"),
	new Operation("java.lang.String getServerPlanID()")
    };
    
    /** interface hash stored to match stub and skeleton */
    private static final long interfaceHash = -8980451168956557088L;
    
    public Operation[] getOperations() {
	// Returns a clone so callers cannot reorder the shared table.
	return (Operation[]) operations.clone();
    }
    
    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
	throws Exception
    {
	// A stub built for a different interface version sends a different hash and is rejected here.
	if (hash != interfaceHash)
	    throw new SkeletonMismatchException("interface hash mismatch");
	
	BackupServerManagerImpl server = (BackupServerManagerImpl) obj;
	switch (opnum) {
	case 0: // getBackupServer(BackupDest, Date, int, RemoteLoggerGroup, boolean)
	{
	    com.qualatia.indelible.server.BackupDest $param_1;
	    java.util.Date $param_2;
	    int $param_3;
	    RemoteLoggerGroup $param_4;
	    boolean $param_5;
	    // The arguments must be read in the same order and with the same types that the stub wrote
	    // them; for example, the int and boolean use readInt and readBoolean, not readObject.
	    try {
		ObjectInput in = call.getInputStream();
		$param_1 = (com.qualatia.indelible.server.BackupDest) in.readObject();
		$param_2 = (java.util.Date) in.readObject();
		$param_3 = in.readInt();
		$param_4 = (RemoteLoggerGroup) in.readObject();
		$param_5 = in.readBoolean();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		// The input stream is released before the server method runs, whether unmarshalling
		// succeeded or not.
		call.releaseInputStream();
	    }
	    RemoteBackupServer $result = server.getBackupServer($param_1,
							$param_2,
							$param_3,
							$param_4,
							$param_5);
	    try {
		// Passing true marks this as a normal return rather than an exception result.
		ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}

	case 1: // getServerPlanID()
	{
	    // This operation takes no arguments, so the input is released at once.
	    call.releaseInputStream();
	    String $result = server.getServerPlanID();
	    try {
		ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}

	default:
	    // Any opnum outside 0 to 1 fails here.
	    throw new UnmarshalException("invalid method number");
	}
    }
}
