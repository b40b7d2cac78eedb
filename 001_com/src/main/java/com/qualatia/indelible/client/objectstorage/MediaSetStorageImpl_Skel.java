/*
 * Serves the server side of the remote storage calls for media sets and their objects by unpacking
 * each incoming call and invoking the matching method on a MediaSetStorageImpl. The RMI runtime
 * passes dispatch the target object, the call, an operation number and an interface hash. dispatch
 * rejects any hash other than its own, then uses the operation number to pick a case. Each case
 * reads the arguments from the call's input stream, releases that stream, runs the server method,
 * and writes any return value to the result stream. getOperations reports the same operations, in
 * the order their numbers refer to.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.oid.MediaSetID;
import com.qualatia.indelible.oid.ObjectID;

public final class MediaSetStorageImpl_Skel implements java.rmi.server.Skeleton
{
    /**
     * Position in this array is the operation number used by the switch in dispatch, so entries
     * must stay in the same order as the cases; inserting or reordering one would send callers to
     * the wrong method.
     */
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("void deleteMediaSet(com.qualatia.indelible.oid.MediaSetID)"),
	new java.rmi.server.Operation("boolean deleteObject(com.qualatia.indelible.oid.ObjectID)"),
	new java.rmi.server.Operation("long getLastChangedTime()"),
	new java.rmi.server.Operation("com.qualatia.indelible.client.mediasets.MediaSet getMediaSetsForUser()[]"),
	new java.rmi.server.Operation("java.util.ArrayList getObjects()"),
	new java.rmi.server.Operation("java.util.ArrayList getObjectsForCurrentUser()"),
	new java.rmi.server.Operation("com.qualatia.indelible.client.mediasets.MediaSet retrieveMediaSet(com.qualatia.indelible.oid.MediaSetID)"),
	new java.rmi.server.Operation("com.qualatia.indelible.client.objectstorage.IndelibleObject retrieveObject(com.qualatia.indelible.oid.ObjectID)"),
	new java.rmi.server.Operation("java.util.ArrayList searchForPropertyMatches(java.lang.String, com.qualatia.indelible.client.objectstorage.PropertyMatcher)"),
	new java.rmi.server.Operation("com.qualatia.indelible.client.mediasets.MediaSet updateMediaSet(com.qualatia.indelible.client.mediasets.MediaSet)"),
	new java.rmi.server.Operation("void updateObject(com.qualatia.indelible.client.objectstorage.IndelibleObject)")
    };
    
    /**
     * Compared with the hash that arrives with every call; callers built against a different form
     * of the interface are turned away before any argument is read.
     */
    private static final long interfaceHash = 7400272301171769253L;
    
    /**
     * Returns a shallow copy, so callers can change the returned array without altering the shared
     * table that dispatch relies on.
     */
    public java.rmi.server.Operation[] getOperations() {
	return (java.rmi.server.Operation[]) operations.clone();
    }
    
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash)
	throws Exception
    {
	// Checked first so that no arguments are read from a call whose interface does not match.
	if (hash != interfaceHash)
	    throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
	
	// The cast throws ClassCastException if the runtime hands over any other kind of remote
	// object.
	MediaSetStorageImpl server = (MediaSetStorageImpl) obj;
	// Each case number matches an index into the operations table, for example 8 is
	// searchForPropertyMatches taking a String and a PropertyMatcher.
	switch(opnum){
	case 0: // deleteMediaSet(MediaSetID)
	{
	MediaSetID $param_MediaSetID_1;
	
	try
	{
	    java.io.ObjectInput in = call.getInputStream();
	    $param_MediaSetID_1 = (MediaSetID) in.readObject();
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	}
	catch (ClassNotFoundException e)
	{
	    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	}
	finally
	{
	    // Placed in the finally block so the input stream is released whether unmarshalling
	    // succeeds or fails, and always before the server method runs.
	    call.releaseInputStream();
	}
	// Exceptions thrown by the server method are not caught here; they leave dispatch as they are
	// and the runtime reports them to the caller.
	server.deleteMediaSet($param_MediaSetID_1);
	try
	{
	    // Passing true marks a normal return; for a void method the stream is opened but nothing
	    // is written to it.
	    call.getResultStream(true);
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.MarshalException("error marshalling return",
						e);
	}
	break;
	}
	case 1: // deleteObject(ObjectID)
	{
	ObjectID $param_ObjectID_1;
	
	try
	{
	    java.io.ObjectInput in = call.getInputStream();
	    $param_ObjectID_1 = (ObjectID) in.readObject();
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	}
	catch (ClassNotFoundException e)
	{
	    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	}
	finally
	{
	    call.releaseInputStream();
	}
	boolean $result = server.deleteObject($param_ObjectID_1);
	try
	{
	    java.io.ObjectOutput out = call.getResultStream(true);
	    // Primitive results are written with the matching primitive write call rather than
	    // writeObject, so the reader must read a boolean here.
	    out.writeBoolean($result);
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.MarshalException("error marshalling return",
						e);
	}
	break;
	}
	case 2: // getLastChangedTime()
	{
	// Takes no arguments, but the input stream is still released before the server method runs, as
	// in the cases that do take arguments.
	call.releaseInputStream();
	long $result = server.getLastChangedTime();
	try
	{
	    java.io.ObjectOutput out = call.getResultStream(true);
	    out.writeLong($result);
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.MarshalException("error marshalling return",
						e);
	}
	break;
	}
	case 3: // getMediaSetsForUser()
	{
	call.releaseInputStream();
	MediaSet[] $result = server.getMediaSetsForUser();
	try
	{
	    java.io.ObjectOutput out = call.getResultStream(true);
	    // The array is written as one object, so a null result is sent as null rather than as an
	    // empty array.
	    out.writeObject($result);
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.MarshalException("error marshalling return",
						e);
	}
	break;
	}
	case 4: // getObjects()
	{
	call.releaseInputStream();
	java.util.ArrayList $result = server.getObjects();
	try
	{
	    java.io.ObjectOutput out = call.getResultStream(true);
	    out.writeObject($result);
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.MarshalException("error marshalling return",
						e);
	}
	break;
	}
	case 5: // getObjectsForCurrentUser()
	{
	call.releaseInputStream();
	java.util.ArrayList $result = server.getObjectsForCurrentUser();
	try
	{
	    java.io.ObjectOutput out = call.getResultStream(true);
	    out.writeObject($result);
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.MarshalException("error marshalling return",
						e);
	}
	break;
	}
	case 6: // retrieveMediaSet(MediaSetID)
	{
	MediaSetID $param_MediaSetID_1;
	
	try
	{
	    java.io.ObjectInput in = call.getInputStream();
	    $param_MediaSetID_1 = (MediaSetID) in.readObject();
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	}
	catch (ClassNotFoundException e)
	{
	    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	}
	finally
	{
	    call.releaseInputStream();
	}
	MediaSet $result = server.retrieveMediaSet($param_MediaSetID_1);
	try
	{
	    java.io.ObjectOutput out = call.getResultStream(true);
	    out.writeObject($result);
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.MarshalException("error marshalling return",
						e);
	}
	break;
	}
	case 7: // retrieveObject(ObjectID)
	{
	ObjectID $param_ObjectID_1;
	
	try
	{
	    java.io.ObjectInput in = call.getInputStream();
	    $param_ObjectID_1 = (ObjectID) in.readObject();
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	}
	catch (ClassNotFoundException e)
	{
	    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	}
	finally
	{
	    call.releaseInputStream();
	}
	IndelibleObject $result = server.retrieveObject($param_ObjectID_1);
	try
	{
	    java.io.ObjectOutput out = call.getResultStream(true);
	    out.writeObject($result);
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.MarshalException("error marshalling return",
						e);
	}
	break;
	}
	case 8: // searchForPropertyMatches(String, PropertyMatcher)
	{
	String $param_String_1;
	PropertyMatcher $param_PropertyMatcher_2;
	
	try
	{
	    java.io.ObjectInput in = call.getInputStream();
	    // Arguments are read in declared order, the name first and then the matcher, so the
	    // calling side must write them in that order.
	    $param_String_1 = (java.lang.String) in.readObject();
	    $param_PropertyMatcher_2 =
		(PropertyMatcher) in.readObject();
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	}
	catch (ClassNotFoundException e)
	{
	    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	}
	finally
	{
	    call.releaseInputStream();
	}
	java.util.ArrayList $result =
	    server.searchForPropertyMatches($param_String_1,
					    $param_PropertyMatcher_2);
	try
	{
	    java.io.ObjectOutput out = call.getResultStream(true);
	    out.writeObject($result);
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.MarshalException("error marshalling return",
						e);
	}
	break;
	}
	
	case 9: // updateMediaSet(MediaSet)
	{
	MediaSet $param_MediaSet_1;
	
	try
	{
	    java.io.ObjectInput in = call.getInputStream();
	    $param_MediaSet_1 = (MediaSet) in.readObject();
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	}
	catch (ClassNotFoundException e)
	{
	    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	}
	finally
	{
	    call.releaseInputStream();
	}
	MediaSet $result = server.updateMediaSet($param_MediaSet_1);
	try
	{
	    java.io.ObjectOutput out = call.getResultStream(true);
	    out.writeObject($result);
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.MarshalException("error marshalling return",
						e);
	}
	break;
	}
	case 10: // updateObject(IndelibleObject)
	{
	IndelibleObject $param_IndelibleObject_1;
	
	try
	{
	    java.io.ObjectInput in = call.getInputStream();
	    $param_IndelibleObject_1 = (IndelibleObject) in.readObject();
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	}
	catch (ClassNotFoundException e)
	{
	    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	}
	finally
	{
	    call.releaseInputStream();
	}
	server.updateObject($param_IndelibleObject_1);
	try
	{
	    call.getResultStream(true);
	}
	catch (java.io.IOException e)
	{
	    throw new java.rmi.MarshalException("error marshalling return",
						e);
	}
	break;
	}
	// An operation number outside 0 to 10 reaches this point and is reported as an unmarshalling
	// error.
	default:
	    throw new java.rmi.UnmarshalException("invalid method number");
	}
    }
}
