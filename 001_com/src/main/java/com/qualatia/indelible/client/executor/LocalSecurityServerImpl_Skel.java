/*
 * RMI skeleton that unpacks calls for LocalSecurityServerImpl. It checks the interface hash, reads
 * the User argument, calls getUserPasswordFile and writes the File result back; any other
 * operation number is rejected.
 */
package com.qualatia.indelible.client.executor;

public final class LocalSecurityServerImpl_Skel
    implements java.rmi.server.Skeleton
{
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("java.io.File getUserPasswordFile(com.qualatia.util.User)")
    };
    
    private static final long interfaceHash = 8579378766528397225L;
    
    public java.rmi.server.Operation[] getOperations() {
	// Returns a clone, so callers cannot change the shared operations table.
	return (java.rmi.server.Operation[]) operations.clone();
    }
    
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call,
			 int opnum, long hash)
	throws java.lang.Exception
    {
	// A caller built against a different interface hash is refused before any argument is read.
	if (hash != interfaceHash)
	    throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
	
	com.qualatia.indelible.client.executor.LocalSecurityServerImpl server = (com.qualatia.indelible.client.executor.LocalSecurityServerImpl) obj;
	switch (opnum) {
	case 0: // getUserPasswordFile(com.qualatia.util.User)
	{
	    com.qualatia.util.User $param_User_1;
	    java.io.File $result;
	    try {
		java.io.ObjectInput in = call.getInputStream();
		$param_User_1 = (com.qualatia.util.User) in.readObject();
	    } catch (java.io.IOException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		// The input stream is released in finally, before the server call, whether or not
		// unmarshalling succeeded.
		call.releaseInputStream();
	    }
	    $result = server.getUserPasswordFile($param_User_1);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	default:
	    throw new java.rmi.UnmarshalException("invalid method number");
	}
    }
}
