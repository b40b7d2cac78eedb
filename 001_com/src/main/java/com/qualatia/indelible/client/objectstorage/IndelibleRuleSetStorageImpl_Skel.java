/*
 * Receives remote calls on the server side and routes each one to an IndelibleRuleSetStorageImpl.
 * dispatch first rejects a call whose interface hash differs from the stored one, then picks a
 * branch by operation number. That number indexes the operations table, so 0 is createRuleSet and
 * 11 is updateRuleSet. Each branch reads its arguments from the call's input stream in declared
 * order, releases that stream, invokes the server method, then writes any result to the result
 * stream. Stream failures surface as UnmarshalException for arguments and as MarshalException for
 * results.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.IndelibleRuleSet;
import com.qualatia.indelible.oid.IndelibleRuleSetID;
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
 * Keeps no instance fields: everything dispatch reads is either static and final or arrives with
 * the call.
 */
public final class IndelibleRuleSetStorageImpl_Skel implements Skeleton
{

    /**
     * Compared against the hash that arrives with every call before any other work is done; any
     * difference ends the call with SkeletonMismatchException.
     */
    private static final long interfaceHash = 6191130479985109477L;

    /**
     * The array index of each signature is the opnum handled by the matching case in dispatch, so
     * inserting or reordering an entry shifts the meaning of every later case.
     */
    private static final Operation operations[] = {
        new Operation("com.qualatia.indelible.client.IndelibleRuleSet createRuleSet()"),
        new Operation("boolean deleteObject(com.qualatia.indelible.oid.ObjectID)"),
        new Operation("void deleteRuleSet(com.qualatia.indelible.oid.IndelibleRuleSetID)"),
        new Operation("long getLastChangedTime()"),
        new Operation("java.util.ArrayList getObjects()"),
        new Operation("java.util.ArrayList getObjectsForCurrentUser()"),
        new Operation("com.qualatia.indelible.client.IndelibleRuleSet getRuleSetsForCurrentUser()[]"),
        new Operation("com.qualatia.indelible.client.objectstorage.IndelibleObject retrieveObject(com.qualatia.indelible.oid.ObjectID)"),
        new Operation("com.qualatia.indelible.client.IndelibleRuleSet retrieveRuleSet(com.qualatia.indelible.oid.IndelibleRuleSetID)"),
        new Operation("java.util.ArrayList searchForPropertyMatches(java.lang.String, com.qualatia.indelible.client.objectstorage.PropertyMatcher)"),
        new Operation("void updateObject(com.qualatia.indelible.client.objectstorage.IndelibleObject)"),
        new Operation("void updateRuleSet(com.qualatia.indelible.client.IndelibleRuleSet)")
    };
    
    /**
     * Hands out a copy, so a caller that replaces entries in the returned array leaves the shared
     * static table untouched.
     */
    public Operation[] getOperations() {
	    return (Operation[]) operations.clone();
    }
    
    /**
     * The hash is checked before obj is cast, so a mismatched call fails without touching the
     * server object.
     */
    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
	    throws Exception
    {
	    if (hash != interfaceHash)
	    {
		    throw new SkeletonMismatchException("interface hash mismatch");
	    }
    
	    // obj must be an IndelibleRuleSetStorageImpl; any other Remote makes this cast throw
	    // ClassCastException.
	    IndelibleRuleSetStorageImpl server = (IndelibleRuleSetStorageImpl)obj;
	    switch (opnum)
	    {
		    case 0:
		    { 
			    IndelibleRuleSet $result = null;
			    // createRuleSet takes no arguments, so the input stream is released at once,
			    // before the server method runs.
			    call.releaseInputStream();
			    $result = server.createRuleSet();
			    try
			    {
				    // Passing true to getResultStream marks a normal return; the object written
				    // next is what the caller receives.
				    ObjectOutput out = call.getResultStream(true);
				    out.writeObject($result);
			    } catch (IOException e)
			    {
				    throw new MarshalException("error marshalling return", e);
			    }
			    break;
				    
		    }

		    case 1:
		    { 
			    ObjectID id = null;
			    boolean $result;
			    try
			    {
				    ObjectInput in = call.getInputStream();
				    // The argument arrives as a serialized object and is cast to the type the
				    // signature at index 1 declares.
				    id = (ObjectID)in.readObject();
			    }
			    catch (IOException ioexception)
			    {
				    throw new UnmarshalException("error unmarshalling arguments", ioexception);
			    }
			    catch (ClassNotFoundException classnotfoundexception)
			    {
				    throw new UnmarshalException("error unmarshalling arguments", classnotfoundexception);
			    } finally
			    {
				    // Running in finally releases the input stream both after a good read and when
				    // unmarshalling fails.
				    call.releaseInputStream();
			    }
			    $result = server.deleteObject(id);
			    try
			    {
				    ObjectOutput out = call.getResultStream(true);
				    // A primitive result uses the matching primitive write, so the reading side
				    // must read a boolean at this point.
				    out.writeBoolean($result);
			    } catch (IOException e)
			    {
				    throw new MarshalException("error marshalling return", e);
			    }
			    break;
				    
		    }

		    case 2:
		    { 
			    IndelibleRuleSetID id = null;
			    try
			    {
				    ObjectInput in = call.getInputStream();
				    id = (IndelibleRuleSetID)in.readObject();
			    }
			    catch (IOException ioexception)
			    {
				    throw new UnmarshalException("error unmarshalling arguments", ioexception);
			    }
			    catch (ClassNotFoundException classnotfoundexception)
			    {
				    throw new UnmarshalException("error unmarshalling arguments", classnotfoundexception);
			    } finally
			    {
				    call.releaseInputStream();
			    }
			    server.deleteRuleSet(id);
			    try
			    {
				    // deleteRuleSet returns void, so nothing is written; obtaining the result
				    // stream with true is itself the normal-return signal.
				    ObjectOutput out = call.getResultStream(true);
			    } catch (IOException e)
			    {
				    throw new MarshalException("error marshalling return", e);
			    }
			    break;
				    
		    }

		    case 3:
		    { 
			    long $result = 0L;
			    call.releaseInputStream();
			    $result = server.getLastChangedTime();
			    try
			    {
				    ObjectOutput out = call.getResultStream(true);
				    // The long is written as a primitive, matching the long return type in the
				    // signature at index 3.
				    out.writeLong($result);
			    } catch (IOException e)
			    {
				    throw new MarshalException("error marshalling return", e);
			    }
			    break;
				    
		    }

		    case 4:
		    { 
			    ArrayList $result = null;
			    call.releaseInputStream();
			    $result = server.getObjects();
			    try
			    {
				    ObjectOutput out = call.getResultStream(true);
				    out.writeObject($result);
			    } catch (IOException e)
			    {
				    throw new MarshalException("error marshalling return", e);
			    }
			    break;
				    
		    }

		    case 5:
		    { 
			    ArrayList $result = null;
			    call.releaseInputStream();
			    $result = server.getObjectsForCurrentUser();
			    try
			    {
				    ObjectOutput out = call.getResultStream(true);
				    out.writeObject($result);
			    } catch (IOException e)
			    {
				    throw new MarshalException("error marshalling return", e);
			    }
			    break;
				    
		    }

		    case 6:
		    { 
			    // The array result is written as a single object; a null array is written as null.
			    IndelibleRuleSet $result[] = null;
			    call.releaseInputStream();
			    $result = server.getRuleSetsForCurrentUser();
			    try
			    {
				    ObjectOutput out = call.getResultStream(true);
				    out.writeObject($result);
			    } catch (IOException e)
			    {
				    throw new MarshalException("error marshalling return", e);
			    }
			    break;
				    
		    }

		    case 7:
		    { 
			    ObjectID id = null;
			    IndelibleObject $result = null;
			    try
			    {
				    ObjectInput in = call.getInputStream();
				    id = (ObjectID)in.readObject();
			    }
			    catch (IOException ioexception)
			    {
				    throw new UnmarshalException("error unmarshalling arguments", ioexception);
			    }
			    catch (ClassNotFoundException classnotfoundexception)
			    {
				    throw new UnmarshalException("error unmarshalling arguments", classnotfoundexception);
			    } finally
			    {
				    call.releaseInputStream();
			    }
			    $result = server.retrieveObject(id);
			    try
			    {
				    ObjectOutput out = call.getResultStream(true);
				    out.writeObject($result);
			    } catch (IOException e)
			    {
				    throw new MarshalException("error marshalling return", e);
			    }
			    break;
				    
		    }

		    case 8:
		    { 
			    IndelibleRuleSetID id = null;
			    IndelibleRuleSet $result = null;
			    try
			    {
				    ObjectInput in = call.getInputStream();
				    id = (IndelibleRuleSetID)in.readObject();
			    }
			    catch (IOException ioexception)
			    {
				    throw new UnmarshalException("error unmarshalling arguments", ioexception);
			    }
			    catch (ClassNotFoundException classnotfoundexception)
			    {
				    throw new UnmarshalException("error unmarshalling arguments", classnotfoundexception);
			    } finally
			    {
				    call.releaseInputStream();
			    }
			    $result = server.retrieveRuleSet(id);
			    try
			    {
				    ObjectOutput out = call.getResultStream(true);
				    out.writeObject($result);
			    } catch (IOException e)
			    {
				    throw new MarshalException("error marshalling return", e);
			    }
			    break;
				    
		    }

		    case 9:
		    { 
			    String propertyName = null;
			    PropertyMatcher matcher = null;
			    ArrayList $result = null;
			    try
			    {
				    ObjectInput in = call.getInputStream();
				    // The two arguments are read in declared order, name first, then matcher, so
				    // the sender must write them in that same order.
				    propertyName = (String)in.readObject();
				    matcher = (PropertyMatcher)in.readObject();
			    }
			    catch (IOException ioexception)
			    {
				    throw new UnmarshalException("error unmarshalling arguments", ioexception);
			    }
			    catch (ClassNotFoundException classnotfoundexception)
			    {
				    throw new UnmarshalException("error unmarshalling arguments", classnotfoundexception);
			    } finally
			    {
				    call.releaseInputStream();
			    }
			    // Both values are passed through unchecked; either may be null if null was sent.
			    $result = server.searchForPropertyMatches(propertyName, matcher);
			    try
			    {
				    ObjectOutput out = call.getResultStream(true);
				    out.writeObject($result);
			    } catch (IOException e)
			    {
				    throw new MarshalException("error marshalling return", e);
			    }
			    break;
				    
		    }

		    case 10:
		    { 
			    IndelibleObject object = null;
			    try
			    {
				    ObjectInput in = call.getInputStream();
				    // The whole object is unmarshalled here, and the server receives this
				    // deserialized copy.
				    object = (IndelibleObject)in.readObject();
			    }
			    catch (IOException ioexception)
			    {
				    throw new UnmarshalException("error unmarshalling arguments", ioexception);
			    }
			    catch (ClassNotFoundException classnotfoundexception)
			    {
				    throw new UnmarshalException("error unmarshalling arguments", classnotfoundexception);
			    } finally
			    {
				    call.releaseInputStream();
			    }
			    server.updateObject(object);
			    try
			    {
				    ObjectOutput out = call.getResultStream(true);
			    } catch (IOException e)
			    {
				    throw new MarshalException("error marshalling return", e);
			    }
			    break;
				    
		    }

		    case 11:
		    { 
			    IndelibleRuleSet ruleSet = null;
			    try
			    {
				    ObjectInput in = call.getInputStream();
				    ruleSet = (IndelibleRuleSet)in.readObject();
			    }
			    catch (IOException ioexception)
			    {
				    throw new UnmarshalException("error unmarshalling arguments", ioexception);
			    }
			    catch (ClassNotFoundException classnotfoundexception)
			    {
				    throw new UnmarshalException("error unmarshalling arguments", classnotfoundexception);
			    } finally
			    {
				    call.releaseInputStream();
			    }
			    // Any exception from updateRuleSet leaves dispatch without a result stream being
			    // opened.
			    server.updateRuleSet(ruleSet);
			    try
			    {
				    ObjectOutput out = call.getResultStream(true);
			    } catch (IOException e)
			    {
				    throw new MarshalException("error marshalling return", e);
			    }
			    break;
				    
		    }

		    // Reached for any opnum outside 0 to 11 once the hash check has passed.
		    default:
		    {
			    throw new UnmarshalException("invalid method number");
		    }

	    }

    }		    
}
