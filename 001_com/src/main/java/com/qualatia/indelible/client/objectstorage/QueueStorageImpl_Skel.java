/*
 * Turns remote calls on QueueStorageImpl into local calls: dispatch checks the interface hash,
 * casts the target and branches on the operation number. Each branch reads its arguments, releases
 * the input stream before calling the server, and writes any result to a stream opened for a
 * normal return. Seven operations are exposed, and none of them creates a queue. Case labels 0 to
 * 6 must match the positions in the operations array.
 */
package com.qualatia.indelible.client.objectstorage;

import java.rmi.Remote;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class QueueStorageImpl_Skel implements Skeleton {
    /**
     * The index in this array is the operation number that dispatch switches on, from 0 for
     * deleteObject to 6 for updateObject.
     */
    private static final Operation[] operations;
    
    static {
        operations = (new Operation[] {new Operation("boolean deleteObject(com.qualatia.indelible.oid.ObjectID)"), new Operation("long getLastChangedTime()"), new Operation("java.util.ArrayList getObjects()"), new Operation("java.util.ArrayList getObjectsForCurrentUser()"), new Operation("com.qualatia.indelible.client.objectstorage.IndelibleObject " + "retrieveObject(com.qualatia.indelible.oid.ObjectID)"), new Operation("java.util.ArrayList searchForPropertyMatches(java.lang.String, com.qualatia" + ".indelible.client.objectstorage.PropertyMatcher)"), new Operation("void updateObject(com.qualatia.indelible.client.objectstorage.IndelibleObject)")});
    }
    
    /**
     * A call carrying any other hash is refused with SkeletonMismatchException before any argument
     * is read.
     */
    private static final long interfaceHash = -5353063741729247353L;
    
    /**
     * Only stream errors are rewrapped here; exceptions from QueueStorageImpl methods, such as
     * IllegalArgumentException for a null ID, pass through uncaught.
     */
    public void dispatch(Remote obj, RemoteCall theCall, int opnum, long hash) throws Exception {
        if (hash != interfaceHash)
            throw new SkeletonMismatchException("interface hash mismatch");
        
        // Throws ClassCastException if the registered object is not a QueueStorageImpl.
        QueueStorageImpl server = (QueueStorageImpl) obj;
        switch (opnum) {
        // Operation 0, deleteObject: the boolean from QueueStorageImpl.deleteObject, which is
        // false for unknown or unowned IDs, is sent with writeBoolean.
        case 0:
        {
            // objectID: com.qualatia.indelible.oid.ObjectID
            com.qualatia.indelible.oid.ObjectID $param_objectID_1;
            
            try {
                java.io.ObjectInput in = theCall.getInputStream();
                $param_objectID_1 = (com.qualatia.indelible.oid.ObjectID) in.readObject();
            }
            catch (java.io.IOException e) {
                // IOException and ClassNotFoundException while reading both reach the caller as
                // UnmarshalException.
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            catch (java.lang.ClassNotFoundException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            finally {
                // Released in finally, so the input stream is freed on every path and before the
                // server method runs.
                theCall.releaseInputStream();
            }
            
            boolean $result = server.deleteObject($param_objectID_1);
            try {
                java.io.ObjectOutput out = theCall.getResultStream(true);
                out.writeBoolean($result);
            }
            catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
        
        // Operations 1 to 3 carry no arguments, so the input stream is released without being
        // read.
        case 1:
        {
            
            theCall.releaseInputStream();
            
            long $result = server.getLastChangedTime();
            try {
                java.io.ObjectOutput out = theCall.getResultStream(true);
                // The change time is sent as a primitive long.
                out.writeLong($result);
            }
            catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
        
        case 2:
        {
            
            theCall.releaseInputStream();
            
            // The results of getObjects and getObjectsForCurrentUser are each written as a whole
            // ArrayList object.
            java.util.ArrayList $result = server.getObjects();
            try {
                java.io.ObjectOutput out = theCall.getResultStream(true);
                out.writeObject($result);
            }
            catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
        
        case 3:
        {
            
            theCall.releaseInputStream();
            
            java.util.ArrayList $result = server.getObjectsForCurrentUser();
            try {
                java.io.ObjectOutput out = theCall.getResultStream(true);
                out.writeObject($result);
            }
            catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
        
        // Operation 4, retrieveObject: reads one ObjectID and writes back whatever IndelibleObject
        // the server returns.
        case 4:
        {
            // objectID: com.qualatia.indelible.oid.ObjectID
            com.qualatia.indelible.oid.ObjectID $param_objectID_1;
            
            try {
                java.io.ObjectInput in = theCall.getInputStream();
                $param_objectID_1 = (com.qualatia.indelible.oid.ObjectID) in.readObject();
            }
            catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            catch (java.lang.ClassNotFoundException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            finally {
                theCall.releaseInputStream();
            }
            
            com.qualatia.indelible.client.objectstorage.IndelibleObject $result = server.retrieveObject($param_objectID_1);
            try {
                java.io.ObjectOutput out = theCall.getResultStream(true);
                out.writeObject($result);
            }
            catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
        
        // Operation 5: the String is read before the PropertyMatcher, matching the order in which
        // the caller wrote them.
        case 5:
        {
            // valueToMatch: java.lang.String
            java.lang.String $param_valueToMatch_1;
            // matcher: com.qualatia.indelible.client.objectstorage.PropertyMatcher
            com.qualatia.indelible.client.objectstorage.PropertyMatcher $param_matcher_2;
            
            try {
                java.io.ObjectInput in = theCall.getInputStream();
                $param_valueToMatch_1 = (java.lang.String) in.readObject();
                $param_matcher_2 = (com.qualatia.indelible.client.objectstorage.PropertyMatcher) in.readObject();
            }
            catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            catch (java.lang.ClassNotFoundException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            finally {
                theCall.releaseInputStream();
            }
            
            java.util.ArrayList $result = server.searchForPropertyMatches($param_valueToMatch_1, $param_matcher_2);
            try {
                java.io.ObjectOutput out = theCall.getResultStream(true);
                out.writeObject($result);
            }
            catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
        
        // Operation 6, updateObject: a void method, so the result stream is opened only to signal
        // normal completion, and nothing is written to it.
        case 6:
        {
            // object: com.qualatia.indelible.client.objectstorage.IndelibleObject
            com.qualatia.indelible.client.objectstorage.IndelibleObject $param_object_1;
            
            try {
                java.io.ObjectInput in = theCall.getInputStream();
                $param_object_1 = (com.qualatia.indelible.client.objectstorage.IndelibleObject) in.readObject();
            }
            catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            catch (java.lang.ClassNotFoundException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            finally {
                theCall.releaseInputStream();
            }
            
            server.updateObject($param_object_1);
            try {
                java.io.ObjectOutput out = theCall.getResultStream(true);
            }
            catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
        
        // Numbers outside 0 to 6 fail as UnmarshalException.
        default:
            throw new java.rmi.UnmarshalException("invalid method number");
        }
    }
    
    public Operation[] getOperations() {
        // A clone keeps callers from changing the static array that fixes the operation numbers.
        return ((Operation[]) operations.clone());
    }
    
}
