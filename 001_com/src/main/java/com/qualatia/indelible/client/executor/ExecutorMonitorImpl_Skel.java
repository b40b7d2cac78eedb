/*
 * RMI skeleton that dispatches calls arriving for ExecutorMonitorImpl by operation number: 0 is
 * getStatus(long), 1 is release() and 2 is setMessageSendThreshold(int), in the order of the
 * operations array. A call is checked against interfaceHash before anything is unmarshalled.
 */
package com.qualatia.indelible.client.executor;

public final class ExecutorMonitorImpl_Skel
  implements java.rmi.server.Skeleton
{
  private static final java.rmi.server.Operation[] operations = {
    new java.rmi.server.Operation("com.qualatia.indelible.client.executor.ExecutorStatusInfo getStatus(long)"),
    new java.rmi.server.Operation("void release()"),
    new java.rmi.server.Operation("void setMessageSendThreshold(int)")
  };
  
  private static final long interfaceHash = 6716722884351600612L;
  
  
  public java.rmi.server.Operation[] getOperations() {
    // Returns a clone so callers cannot change the shared array.
    return (java.rmi.server.Operation[]) operations.clone();
  }
  
  public void dispatch(java.rmi.Remote obj,
		       java.rmi.server.RemoteCall call,
		       int opnum,
		       long hash)
      throws java.lang.Exception
  {
    // Rejects stubs built against a different version of the interface.
    if (hash != interfaceHash)
      throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
    
    com.qualatia.indelible.client.executor.ExecutorMonitorImpl server = (com.qualatia.indelible.client.executor.ExecutorMonitorImpl) obj;
    switch (opnum) {
    case 0:
      {
	long timeToWait;
	try {
	  java.io.ObjectInput in = call.getInputStream();
	  timeToWait = in.readLong();
	} catch (java.io.IOException e) {
	  throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	} finally {
	  // Releasing the argument stream in finally frees it on success and on failure before the
	  // server method runs.
	  call.releaseInputStream();
	}
	
	com.qualatia.indelible.client.executor.ExecutorStatusInfo result = server.getStatus(timeToWait);
	try {
	  // Passing true marks a normal return, so the caller reads the result instead of an
	  // exception.
	  java.io.ObjectOutput out = call.getResultStream(true);
	  out.writeObject(result);
	} catch (java.io.IOException e) {
	  throw new java.rmi.MarshalException("error marshalling return", e);
	}
      }
      break;
      
    case 1:
      {
	call.releaseInputStream();
	server.release();
	try {
	  // For void methods the result stream is opened only to signal success; nothing is written.
	  java.io.ObjectOutput out = call.getResultStream(true);
	} catch (java.io.IOException e) {
	  throw new java.rmi.MarshalException("error marshalling return", e);
	}
      }
      break;
      
    case 2:
      {
	int threshold;
	try {
	  java.io.ObjectInput in = call.getInputStream();
	  threshold = in.readInt();
	} catch (java.io.IOException e) {
	  throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	} finally {
	  call.releaseInputStream();
	}
	
	server.setMessageSendThreshold(threshold);
	try {
	  java.io.ObjectOutput out = call.getResultStream(true);
	} catch (java.io.IOException e) {
	  throw new java.rmi.MarshalException("error marshalling return", e);
	}
      }
      break;
      
    default:
      // Any opnum other than 0, 1 or 2 fails as an unmarshalling error.
      throw new java.rmi.UnmarshalException("invalid method number");
    }
  }
}
