/*
 * Serves incoming calls through the java.rmi.server.Skeleton protocol. The RMI runtime hands
 * dispatch a call with an operation number and an interface hash. Dispatch checks the hash, reads
 * any arguments from the call's input stream, and runs the matching method on
 * RemoteFileOperationQueueStorageImpl. It then writes the result to the stream from
 * getResultStream(true). Each case releases the input stream before invoking the server method, so
 * argument reading is finished before any work starts.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueue;
import com.qualatia.indelible.oid.FileOperationQueueID;
import com.qualatia.indelible.oid.ObjectID;

import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class RemoteFileOperationQueueStorageImpl_Skel implements
		Skeleton {
	/**
	 * The entries are listed in opnum order, and entry N describes case N in dispatch, so
	 * reordering either one breaks the other; a trailing [] marks a method that returns an array.
	 */
	private static final Operation[] operations = { 
		new Operation("com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueue createPersistentQueue()"), 
		new Operation("com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueue createTemporaryQueue()"), 
		new Operation("boolean deleteQueue(com.qualatia.indelible.oid.FileOperationQueueID)"), 
		new Operation("long getLastChangedTime()"), 
		new Operation("com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueue getQueues()[]"), 
		new Operation("com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueue getQueuesForCurrentUser()[]"), 
		new Operation("com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueue retrieveObject(com.qualatia.indelible.oid.ObjectID)"), 
		new Operation("com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueue searchForPropertyMatches(java.lang.String, com.qualatia.indelible.client.objectstorage.PropertyMatcher)[]"), 
		new Operation("void updateQueue(com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueue)") };

	/**
	 * This must match the hash the calling stub sends, and any other value makes dispatch reject
	 * the call before the server object is used.
	 */
	private static final long interfaceHash = 6182889028473982764L;

	@Override
	public void dispatch(Remote obj, RemoteCall theCall, int opnum, long hash)
			throws Exception {
		if (hash != interfaceHash)
			throw new SkeletonMismatchException("interface hash mismatch");

		// The cast fails with ClassCastException if obj is not a
		// RemoteFileOperationQueueStorageImpl.
		RemoteFileOperationQueueStorageImpl server = (RemoteFileOperationQueueStorageImpl) obj;
		switch (opnum) {
		case 0: // createPersistentQueue()
		{
			// set up streams
			theCall.releaseInputStream();
			// Exceptions thrown by the server method are not caught in this case, so they
			// propagate out of dispatch to the RMI runtime.
			RemoteFileOperationQueue $result = server.createPersistentQueue();
			try {
				// Passing true to getResultStream marks a normal result rather than an exception,
				// and the break inside try leaves the switch only after the write succeeds.
				theCall.getResultStream(true).writeObject($result);
				break;

			} catch (java.io.IOException e) {
				// Failures while writing the reply become MarshalException, while failures while
				// reading arguments become UnmarshalException.
				throw new java.rmi.MarshalException("error marshalling return",
						e);
			}

		}

		case 1: // createTemporaryQueue()
		{
			// set up streams
			theCall.releaseInputStream();
			RemoteFileOperationQueue $result = server.createTemporaryQueue();
			try {
				theCall.getResultStream(true).writeObject($result);
				break;

			} catch (java.io.IOException e) {
				throw new java.rmi.MarshalException("error marshalling return",
						e);
			}

		}

		case 2: // deleteQueue(FileOperationQueueID)
		{
			// get arguments
			FileOperationQueueID $param_FileOperationQueueID_1 = null;
			try {
				$param_FileOperationQueueID_1 = (FileOperationQueueID) theCall
						.getInputStream().readObject();

			} catch (java.io.IOException e) {
				throw new java.rmi.UnmarshalException(
						"error unmarshalling arguments", e);

			} catch (java.lang.ClassNotFoundException e) {
				throw new java.rmi.UnmarshalException(
						"error unmarshalling arguments", e);

			} finally {
				// The finally block releases the input stream whether or not reading succeeded, so
				// error paths free it too.
				theCall.releaseInputStream();
			}

			// make up call
			boolean $result = server.deleteQueue($param_FileOperationQueueID_1);
			try {
				// Primitive results are written with typed calls such as writeBoolean and
				// writeLong instead of as objects.
				theCall.getResultStream(true).writeBoolean($result);
				break;

			} catch (java.io.IOException e) {
				throw new java.rmi.MarshalException("error marshalling return",
						e);
			}

		}

		case 3: // getLastChangedTime()
		{
			// set up streams
			theCall.releaseInputStream();
			long $result = server.getLastChangedTime();
			try {
				theCall.getResultStream(true).writeLong($result);
				break;

			} catch (java.io.IOException e) {
				throw new java.rmi.MarshalException("error marshalling return",
						e);
			}

		}

		case 4: // getQueues()
		{
			// set up streams
			theCall.releaseInputStream();
			RemoteFileOperationQueue[] $result = server.getQueues();
			try {
				theCall.getResultStream(true).writeObject($result);
				break;

			} catch (java.io.IOException e) {
				throw new java.rmi.MarshalException("error marshalling return",
						e);
			}

		}

		case 5: // getQueuesForCurrentUser()
		{
			// set up streams
			theCall.releaseInputStream();
			RemoteFileOperationQueue[] $result = server
					.getQueuesForCurrentUser();
			try {
				theCall.getResultStream(true).writeObject($result);
				break;

			} catch (java.io.IOException e) {
				throw new java.rmi.MarshalException("error marshalling return",
						e);
			}

		}

		case 6: // retrieveObject(ObjectID)
		{
			// get arguments
			ObjectID $param_ObjectID_1 = null;
			try {
				$param_ObjectID_1 = (ObjectID) theCall.getInputStream()
						.readObject();

			} catch (java.io.IOException e) {
				throw new java.rmi.UnmarshalException(
						"error unmarshalling arguments", e);

			} catch (java.lang.ClassNotFoundException e) {
				throw new java.rmi.UnmarshalException(
						"error unmarshalling arguments", e);

			} finally {
				theCall.releaseInputStream();
			}

			// make up call
			RemoteFileOperationQueue $result = server
					.retrieveObject($param_ObjectID_1);
			try {
				theCall.getResultStream(true).writeObject($result);
				break;

			} catch (java.io.IOException e) {
				throw new java.rmi.MarshalException("error marshalling return",
						e);
			}

		}

		case 7: // searchForPropertyMatches(String, PropertyMatcher)
		{
			// get arguments
			String $param_String_1 = null;
			PropertyMatcher $param_PropertyMatcher_2 = null;
			try {
				java.io.ObjectInput in = theCall.getInputStream();
				// Arguments are read in declaration order, the property name first and then the
				// matcher, so the caller must have written them in that order.
				$param_String_1 = (String) in.readObject();

				$param_PropertyMatcher_2 = (PropertyMatcher) in.readObject();

			} catch (java.io.IOException e) {
				throw new java.rmi.UnmarshalException(
						"error unmarshalling arguments", e);

			} catch (java.lang.ClassNotFoundException e) {
				throw new java.rmi.UnmarshalException(
						"error unmarshalling arguments", e);

			} finally {
				theCall.releaseInputStream();
			}

			// make up call
			RemoteFileOperationQueue[] $result = server
					.searchForPropertyMatches($param_String_1,
							$param_PropertyMatcher_2);
			try {
				theCall.getResultStream(true).writeObject($result);
				break;

			} catch (java.io.IOException e) {
				throw new java.rmi.MarshalException("error marshalling return",
						e);
			}

		}

		case 8: // updateQueue(RemoteFileOperationQueue)
		{
			// get arguments
			RemoteFileOperationQueue $param_RemoteFileOperationQueue_1 = null;
			try {
				$param_RemoteFileOperationQueue_1 = (RemoteFileOperationQueue) theCall
						.getInputStream().readObject();

			} catch (java.io.IOException e) {
				throw new java.rmi.UnmarshalException(
						"error unmarshalling arguments", e);

			} catch (java.lang.ClassNotFoundException e) {
				throw new java.rmi.UnmarshalException(
						"error unmarshalling arguments", e);

			} finally {
				theCall.releaseInputStream();
			}

			// make up call
			server.updateQueue($param_RemoteFileOperationQueue_1);
			try {
				// A void method still opens the result stream with true, which signals a normal
				// completion that carries no payload.
				theCall.getResultStream(true);
				break;

			} catch (java.io.IOException e) {
				throw new java.rmi.MarshalException("error marshalling return",
						e);
			}

		}

		default:
			// Any opnum outside 0 to 8 has no entry in the operations table.
			throw new UnmarshalException("invalid method number");
		}

	}

	@Override
	public Operation[] getOperations() {
		// Returns a copy of the array, so callers cannot reorder or replace entries in the shared
		// static table.
		return (Operation[]) operations.clone();
	}

}
