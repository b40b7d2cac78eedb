/*
 * Server-side dispatcher for Java RMI calls on a LocalFileOperationQueueStorageImpl: dispatch
 * checks the caller's interface hash, picks the target method by operation number, reads any
 * arguments from the call's input stream, invokes the method and writes the result to the call's
 * result stream. Operation numbers are positions in the operations table, which lists the methods
 * sorted by name, so the table and the switch cases must stay in step. Every numbered case
 * releases the input stream before the server method runs. I/O failures become UnmarshalException
 * for arguments or MarshalException for results.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.operationqueue.FileCopyQueue;
import com.qualatia.indelible.client.operationqueue.FileOperationQueue;
import com.qualatia.indelible.client.operationqueue.FileSynchronizationQueue;
import com.qualatia.indelible.client.operationqueue.LocalFileOperationQueue;
import com.qualatia.indelible.oid.FileOperationQueueID;
import com.qualatia.indelible.oid.ObjectID;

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
import java.util.ArrayList;

/**
 * Holds no per-call state, since its only fields are static constants, so one instance can serve
 * any number of calls.
 */
public final class LocalFileOperationQueueStorageImpl_Skel implements Skeleton {
    // Constructor
    public LocalFileOperationQueueStorageImpl_Skel() {
    }

    /**
     * Entry i describes the method handled by case i in dispatch, fifteen entries for cases 0 to
     * 14; inserting or reordering an entry shifts the numbers callers send, so a caller using the
     * old order would invoke a different method.
     */
    private static final Operation[] operations = {
	new Operation("com.qualatia.indelible.client.operationqueue.FileCopyQueue createPersistentFileCopyQueue()"),
	new Operation("com.qualatia.indelible.client.operationqueue.FileSynchronizationQueue createPersistentFileSynchronizationQueue()"),
	new Operation("com.qualatia.indelible.client.operationqueue.FileOperationQueue createPersistentQueue()"),
	new Operation("com.qualatia.indelible.client.operationqueue.FileCopyQueue createTemporaryFileCopyQueue()"),
	new Operation("com.qualatia.indelible.client.operationqueue.FileSynchronizationQueue createTemporaryFileSynchronizationQueue()"),
	new Operation("com.qualatia.indelible.client.operationqueue.FileOperationQueue createTemporaryQueue()"),
	new Operation("boolean deleteObject(com.qualatia.indelible.oid.ObjectID)"),
	new Operation("boolean deleteQueue(com.qualatia.indelible.oid.FileOperationQueueID)"),
	new Operation("long getLastChangedTime()"),
	new Operation("java.util.ArrayList getObjects()"),
	new Operation("java.util.ArrayList getObjectsForCurrentUser()"),
	new Operation("com.qualatia.indelible.client.objectstorage.IndelibleObject retrieveObject(com.qualatia.indelible.oid.ObjectID)"),
	new Operation("java.util.ArrayList searchForPropertyMatches(java.lang.String, com.qualatia.indelible.client.objectstorage.PropertyMatcher)"),
	new Operation("void updateObject(com.qualatia.indelible.client.objectstorage.IndelibleObject)"),
	new Operation("void updateQueue(com.qualatia.indelible.client.operationqueue.FileOperationQueue)")
    };
    
    /**
     * Compared in dispatch with the hash the caller sends; if the two sides disagree, every call
     * fails with SkeletonMismatchException before any method runs.
     */
    private static final long interfaceHash = -5030691944704475585L;

    public Operation[] getOperations() {
	// Returns a copy, so callers cannot replace entries in the shared static table.
	return (Operation[]) operations.clone();
    }

    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
	    throws Exception
    {
	// The hash check comes before the cast and the switch, so a mismatched caller never reaches
	// the server object.
	if (hash != interfaceHash)
	    throw new SkeletonMismatchException("interface hash mismatch");

	// A single cast serves every case; it throws ClassCastException if the exported object is of
	// another class.
	LocalFileOperationQueueStorageImpl server = (LocalFileOperationQueueStorageImpl) obj;
	// opnum indexes the operations table; for example, opnum 6 reads one ObjectID and calls
	// deleteObject, while opnum 8 reads nothing and returns a long.
	switch (opnum) {
	case 0: {
		// Reuse stream from last call?
		call.releaseInputStream();
		// The method takes no arguments, so the input stream is released first and the returned
		// queue is written back with writeObject.
		FileCopyQueue $result = server.createPersistentFileCopyQueue();
		try {
		    // getResultStream(true) marks a normal return; an exception thrown by the server
		    // method skips this and leaves dispatch instead.
		    ObjectOutput out = call.getResultStream(true);
		    out.writeObject($result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;

	case 1: {
		// Reuse stream from last call?
		call.releaseInputStream();
		FileSynchronizationQueue $result = server.createPersistentFileSynchronizationQueue();
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeObject($result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;

	case 2: {
		// Reuse stream from last call?
		call.releaseInputStream();
		// The operations table declares this method as returning FileOperationQueue, but the value
		// is held here as LocalFileOperationQueue; writeObject sends the same object either way.
		LocalFileOperationQueue $result = server.createPersistentQueue();
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeObject($result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;

	case 3: {
		// Reuse stream from last call?
		call.releaseInputStream();
		FileCopyQueue $result = server.createTemporaryFileCopyQueue();
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeObject($result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;

	case 4: {
		// Reuse stream from last call?
		call.releaseInputStream();
		FileSynchronizationQueue $result = server.createTemporaryFileSynchronizationQueue();
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeObject($result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;

	case 5: {
		// Reuse stream from last call?
		call.releaseInputStream();
		LocalFileOperationQueue $result = server.createTemporaryQueue();
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeObject($result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;

	case 6: {
		ObjectID $param_ObjectID_1;
		// Reuse stream from last call?
		try {
		    ObjectInput in = call.getInputStream();
		    // If the caller sent an object of another type, this cast throws ClassCastException
		    // rather than UnmarshalException.
		    $param_ObjectID_1 = (ObjectID) in.readObject();
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    // Releasing in finally frees the input stream even when reading the argument fails.
		    call.releaseInputStream();
		}
		boolean $result = server.deleteObject($param_ObjectID_1);
		try {
		    ObjectOutput out = call.getResultStream(true);
		    // Primitive results use writeBoolean or writeLong rather than writeObject, so the
		    // caller has to read them with the matching primitive method.
		    out.writeBoolean($result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;

	case 7: {
		FileOperationQueueID $param_FileOperationQueueID_1;
		// Reuse stream from last call?
		try {
		    ObjectInput in = call.getInputStream();
		    $param_FileOperationQueueID_1 = (FileOperationQueueID) in.readObject();
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    call.releaseInputStream();
		}
		// Runs only after the argument has been fully read and the input stream released.
		boolean $result = server.deleteQueue($param_FileOperationQueueID_1);
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeBoolean($result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;

	case 8: {
		// Reuse stream from last call?
		call.releaseInputStream();
		long $result = server.getLastChangedTime();
		try {
		    ObjectOutput out = call.getResultStream(true);
		    // The time is written as a raw long, eight bytes, with no object wrapper.
		    out.writeLong($result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;

	case 9: {
		// Reuse stream from last call?
		call.releaseInputStream();
		// A raw ArrayList; if any element is not serializable, writeObject throws an IOException
		// that is rethrown as MarshalException.
		ArrayList $result = server.getObjects();
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeObject($result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;

	case 10: {
		// Reuse stream from last call?
		call.releaseInputStream();
		ArrayList $result = server.getObjectsForCurrentUser();
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeObject($result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;

	case 11: {
		ObjectID $param_ObjectID_1;
		// Reuse stream from last call?
		try {
		    ObjectInput in = call.getInputStream();
		    $param_ObjectID_1 = (ObjectID) in.readObject();
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    call.releaseInputStream();
		}
		IndelibleObject $result = server.retrieveObject($param_ObjectID_1);
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeObject($result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;

	case 12: {
		String $param_String_1;
		PropertyMatcher $param_PropertyMatcher_2;
		// Reuse stream from last call?
		try {
		    ObjectInput in = call.getInputStream();
		    // Arguments are read in parameter order, the String first and then the
		    // PropertyMatcher, and the caller must have written them in that order.
		    $param_String_1 = (String) in.readObject();
		    $param_PropertyMatcher_2 = (PropertyMatcher) in.readObject();
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    call.releaseInputStream();
		}
		ArrayList $result = server.searchForPropertyMatches($param_String_1, $param_PropertyMatcher_2);
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeObject($result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;

	case 13: {
		IndelibleObject $param_IndelibleObject_1;
		// Reuse stream from last call?
		try {
		    ObjectInput in = call.getInputStream();
		    $param_IndelibleObject_1 = (IndelibleObject) in.readObject();
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    call.releaseInputStream();
		}
		server.updateObject($param_IndelibleObject_1);
		try {
		    // Void methods still open the result stream so the caller receives a normal-return
		    // marker with no payload; out is otherwise unused.
		    ObjectOutput out = call.getResultStream(true);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;

	case 14: {
		FileOperationQueue $param_FileOperationQueue_1;
		// Reuse stream from last call?
		try {
		    ObjectInput in = call.getInputStream();
		    $param_FileOperationQueue_1 = (FileOperationQueue) in.readObject();
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    call.releaseInputStream();
		}
		// As with updateObject, no return value follows the normal-return marker.
		server.updateQueue($param_FileOperationQueue_1);
		try {
		    ObjectOutput out = call.getResultStream(true);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;

	default:
	    // Reached for any opnum outside 0 to 14, after the hash check has already passed.
	    throw new UnmarshalException("invalid method number");
	}
    }
}
