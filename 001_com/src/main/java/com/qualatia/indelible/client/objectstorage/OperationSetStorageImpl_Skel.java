/*
 * Server-side RMI skeleton for OperationSetStorageImpl. dispatch takes a call's operation number
 * and interface hash, reads the arguments from the call's input stream, invokes the matching
 * method on the server object and writes its return value to the result stream. Every case keeps
 * the same order: read the arguments, release the input stream in a finally block, invoke the
 * method, then open the result stream with true to mark a normal return. Argument read errors
 * become UnmarshalException and result write errors become MarshalException. Exceptions thrown by
 * the server method propagate out of dispatch unchanged.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.OperationSetDisplayInfo;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.oid.OperationSetID;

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

public final class OperationSetStorageImpl_Skel
    implements Skeleton
{
    /**
     * The position in this table is the operation number that dispatch switches on, from
     * deleteObject at 0 to updateOperationSet at 12. Entries are sorted by method name, and
     * callers must use the same numbering, so inserting a method shifts every later number.
     */
    private static final Operation operations[] = {
        new Operation("boolean deleteObject(com.qualatia.indelible.oid.ObjectID)"),
        new Operation("void deleteOperationSet(com.qualatia.indelible.oid.OperationSetID)"),
        new Operation("com.qualatia.indelible.client.OperationSet duplicateOperationSet(com.qualatia.indelible.oid.OperationSetID)"),
        new Operation("long getLastChangedTime()"),
        new Operation("java.util.ArrayList getObjects()"),
        new Operation("java.util.ArrayList getObjectsForCurrentUser()"),
        new Operation("com.qualatia.indelible.client.OperationSetDisplayInfo getOperationSetsForUser()[]"),
        new Operation("com.qualatia.indelible.client.objectstorage.IndelibleObject retrieveObject(com.qualatia.indelible.oid.ObjectID)"),
        new Operation("com.qualatia.indelible.client.OperationSet retrieveOperationSet(com.qualatia.indelible.oid.OperationSetID)"),
        new Operation("java.util.ArrayList searchForPropertyMatches(java.lang.String, com.qualatia.indelible.client.objectstorage.PropertyMatcher)"),
        new Operation("com.qualatia.indelible.client.OperationSet storeAsID(com.qualatia.indelible.oid.OperationSetID, com.qualatia.indelible.client.OperationSet)"),
        new Operation("void updateObject(com.qualatia.indelible.client.objectstorage.IndelibleObject)"),
        new Operation("com.qualatia.indelible.client.OperationSet updateOperationSet(com.qualatia.indelible.client.OperationSet)")
    };
    
    /**
     * Each call carries a hash that is compared with this one. A different value means the caller
     * was built against a different set of remote methods, and the call is refused before any
     * argument is read.
     */
    private static final long interfaceHash = -6678871691451782582L;
    
    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
        throws Exception
    {
        if(hash != interfaceHash)
            throw new SkeletonMismatchException("interface hash mismatch");
        // The cast throws ClassCastException if this skeleton is paired with any other remote
        // object.
        OperationSetStorageImpl server = (OperationSetStorageImpl)obj;
        switch(opnum)
        {
        // The boolean result is written as a primitive with writeBoolean, not as an object.
        case 0: // deleteObject(ObjectID)
        {
            ObjectID id;
            try
            {
                ObjectInput in = call.getInputStream();
                id = (ObjectID)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                // Released in finally so the input side is freed even when unmarshalling fails,
                // before the server method runs.
                call.releaseInputStream();
            }
            // Exceptions from the server method are not caught here and leave dispatch as they
            // are.
            boolean deleted = server.deleteObject(id);
            try
            {
                ObjectOutput out = call.getResultStream(true);
                out.writeBoolean(deleted);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // For a void method the result stream is still opened, which signals a normal return, but
        // nothing is written to it.
        case 1: // deleteOperationSet(OperationSetID)
        {
            OperationSetID id;
            try
            {
                ObjectInput in = call.getInputStream();
                id = (OperationSetID)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            server.deleteOperationSet(id);
            try
            {
                call.getResultStream(true);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // The copy returned carries a new ID and possibly a name with a #n suffix.
        case 2: // duplicateOperationSet(OperationSetID)
        {
            OperationSetID id;
            try
            {
                ObjectInput in = call.getInputStream();
                id = (OperationSetID)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            OperationSet duplicate = server.duplicateOperationSet(id);
            try
            {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject(duplicate);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // This method takes no arguments, so the input stream is released at once.
        case 3: // getLastChangedTime()
        {
            call.releaseInputStream();
            long lastChangedTime = server.getLastChangedTime();
            try
            {
                ObjectOutput out = call.getResultStream(true);
                out.writeLong(lastChangedTime);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 4: // getObjects()
        {
            call.releaseInputStream();
            ArrayList objects = server.getObjects();
            try
            {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject(objects);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 5: // getObjectsForCurrentUser()
        {
            call.releaseInputStream();
            ArrayList userObjects = server.getObjectsForCurrentUser();
            try
            {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject(userObjects);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // The whole array is written as one serialized object.
        case 6: // getOperationSetsForUser()
        {
            call.releaseInputStream();
            OperationSetDisplayInfo displayInfo[] = server.getOperationSetsForUser();
            try
            {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject(displayInfo);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // The result is typed only as IndelibleObject. A null from the server is written by
        // writeObject as a null reference.
        case 7: // retrieveObject(ObjectID)
        {
            ObjectID id;
            try
            {
                ObjectInput in = call.getInputStream();
                id = (ObjectID)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            IndelibleObject object = server.retrieveObject(id);
            try
            {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject(object);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 8: // retrieveOperationSet(OperationSetID)
        {
            OperationSetID id;
            try
            {
                ObjectInput in = call.getInputStream();
                id = (OperationSetID)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            OperationSet set = server.retrieveOperationSet(id);
            try
            {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject(set);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // The arguments are read in declaration order, property name first and matcher second; any
        // other order on the calling side would fail the casts.
        case 9: // searchForPropertyMatches(String, PropertyMatcher)
        {
            String propertyName;
            PropertyMatcher matcher;
            try
            {
                ObjectInput in = call.getInputStream();
                propertyName = (String)in.readObject();
                matcher = (PropertyMatcher)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            ArrayList matches = server.searchForPropertyMatches(propertyName, matcher);
            try
            {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject(matches);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // The target ID is read before the set, matching the parameter order of storeAsID.
        case 10: // storeAsID(OperationSetID, OperationSet)
        {
            OperationSetID id;
            OperationSet set;
            try
            {
                ObjectInput in = call.getInputStream();
                id = (OperationSetID)in.readObject();
                set = (OperationSet)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            OperationSet storedSet = server.storeAsID(id, set);
            try
            {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject(storedSet);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // This calls updateObject directly, so it skips the owner, renaming and fast-start steps
        // that updateOperationSet performs.
        case 11: // updateObject(IndelibleObject)
        {
            IndelibleObject object;
            try
            {
                ObjectInput in = call.getInputStream();
                object = (IndelibleObject)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            server.updateObject(object);
            try
            {
                call.getResultStream(true);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // The result is the set after the server has filled in its ID, its owner when it was new,
        // and any changed name.
        case 12: // updateOperationSet(OperationSet)
        {
            OperationSet set;
            try
            {
                ObjectInput in = call.getInputStream();
                set = (OperationSet)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            OperationSet updatedSet = server.updateOperationSet(set);
            try
            {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject(updatedSet);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // An operation number outside 0 to 12 is rejected as an unmarshalling error.
        default:
            throw new UnmarshalException("invalid method number");
        }
    }

    /**
     * Returns a copy of the array so callers cannot reorder or replace the shared table that fixes
     * the operation numbers.
     */
    public Operation[] getOperations()
    {
        return (Operation[])operations.clone();
    }
}
