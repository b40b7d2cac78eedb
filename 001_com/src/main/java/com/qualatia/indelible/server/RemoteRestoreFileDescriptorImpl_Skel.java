/*
 * Receives decoded remote calls for a RemoteRestoreFileDescriptorImpl and carries each one out.
 * dispatch checks the interface hash, picks the method by its operation number, reads any
 * arguments from the call's input stream, releases that stream, invokes the method on the target
 * and writes the result to the call's result stream. Operation numbers are positions in the
 * operations table, which lists the signatures in the same order as the switch cases, so table and
 * switch must change together. Exceptions thrown by the invoked method are not caught here and
 * leave dispatch as they are.
 */
package com.qualatia.indelible.server;

import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

/**
 * RMI skeleton that dispatches remote calls to a {@link RemoteRestoreFileDescriptorImpl}.
 */
@SuppressWarnings("deprecation")
public final class RemoteRestoreFileDescriptorImpl_Skel
    implements Skeleton
{
    /**
     * Entry i describes the method handled by case i; for example entry 4, getChild(String), is
     * dispatched by case 4. Inserting an entry shifts every later number and would misroute
     * callers that still use the old numbering.
     */
    private static final java.rmi.server.Operation[] operations = {
        new java.rmi.server.Operation("boolean exists()"),
        new java.rmi.server.Operation("java.lang.String getAbsolutePath()"),
        new java.rmi.server.Operation("com.qualatia.util.FilePath getBackupPartialPath()"),
        new java.rmi.server.Operation("com.qualatia.indelible.server.RemoteRestoreFileDescriptor getChild(com.qualatia.util.FilePath)"),
        new java.rmi.server.Operation("com.qualatia.indelible.server.RemoteRestoreFileDescriptor getChild(java.lang.String)"),
        new java.rmi.server.Operation("com.qualatia.indelible.server.RemoteRestoreFileDescriptor getChildren()[]"),
        new java.rmi.server.Operation("com.qualatia.util.FilePackage getFilePackage(boolean)"),
        new java.rmi.server.Operation("com.qualatia.util.FilePath getFilePath()"),
        new java.rmi.server.Operation("java.lang.String getForkNames()[]"),
        new java.rmi.server.Operation("com.qualatia.util.ClientFileMetaData getMetaData()"),
        new java.rmi.server.Operation("java.lang.String getName()"),
        new java.rmi.server.Operation("int getNumChildren()"),
        new java.rmi.server.Operation("int getNumForks()"),
        new java.rmi.server.Operation("com.qualatia.indelible.client.VersionInfo getVersions()[]"),
        new java.rmi.server.Operation("boolean isDirectory()"),
        new java.rmi.server.Operation("boolean isFile()"),
        new java.rmi.server.Operation("boolean isMountPoint()"),
        new java.rmi.server.Operation("long lastModified()"),
        new java.rmi.server.Operation("long length()"),
        new java.rmi.server.Operation("java.lang.String list()[]"),
        new java.rmi.server.Operation("java.lang.String list(com.qualatia.util.FileLikeFilenameFilter)[]"),
        new java.rmi.server.Operation("java.lang.String listExtendedAttributes(java.lang.String[])[]"),
        new java.rmi.server.Operation("long totalLength()")
    };
    
    /**
     * A call whose hash differs from this value is rejected before any argument is read, so both
     * ends must be built against the same interface.
     */
    private static final long interfaceHash = 780538209124177305L;
    
	@Override
	public void dispatch(Remote obj, RemoteCall theCall, int opnum, long hash)
		throws Exception
	{
	    if (hash != interfaceHash)
		throw new SkeletonMismatchException("interface hash mismatch");
	    
	    // The cast throws ClassCastException if the runtime hands over any other kind of remote
	    // object.
	    RemoteRestoreFileDescriptorImpl server = (RemoteRestoreFileDescriptorImpl)obj;
	    // Used only by the cases that read arguments; cases with no arguments never touch it.
	    java.io.ObjectInput objectInput = null;
	    switch (opnum) {
	    case 0:
	    {
		// There are no arguments, so the input stream is released before invoking the method,
		// letting the transport free the request side early.
		theCall.releaseInputStream();
		boolean $result = server.exists();
		try {
		    // getResultStream(true) marks the reply as a normal return; primitive results use the
		    // matching primitive write, objects use writeObject.
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeBoolean($result);
		} catch (java.io.IOException e1) {
		    // A failure while writing the reply becomes MarshalException with the cause kept,
		    // distinct from the UnmarshalException used for bad arguments.
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 1:
	    {
		theCall.releaseInputStream();
		java.lang.String $result = server.getAbsolutePath();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeObject($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 2:
	    {
		theCall.releaseInputStream();
		com.qualatia.util.FilePath $result = server.getBackupPartialPath();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeObject($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 3:
	    {
		com.qualatia.util.FilePath $param_FilePath_1;
		try {
		    // Arguments are read first and the stream is released in finally, so it is released
		    // whether reading succeeds or fails.
		    objectInput = theCall.getInputStream();
		    $param_FilePath_1 =
			(com.qualatia.util.FilePath) objectInput.readObject();
		} catch (java.io.IOException e1) {
		    throw new UnmarshalException("error unmarshalling arguments",
						 e1);
		} catch (java.lang.ClassNotFoundException e1) {
		    // ClassNotFoundException means the class of the sent argument could not be loaded on
		    // this side; both read failures become UnmarshalException.
		    throw new UnmarshalException("error unmarshalling arguments",
						 e1);
		} finally {
		    theCall.releaseInputStream();
		}
		com.qualatia.indelible.server.RemoteRestoreFileDescriptor $result =
		    server.getChild($param_FilePath_1);
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    // The child returned by wrapChild is already exported, so RMI writes its stub instead
		    // of the object and the caller gets a remote reference to a node served here.
		    objectOutput.writeObject($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 4:
	    {
		java.lang.String $param_String_1;
		try {
		    objectInput = theCall.getInputStream();
		    $param_String_1 = (java.lang.String) objectInput.readObject();
		} catch (java.io.IOException e1) {
		    throw new UnmarshalException("error unmarshalling arguments",
						 e1);
		} catch (java.lang.ClassNotFoundException e1) {
		    throw new UnmarshalException("error unmarshalling arguments",
						 e1);
		} finally {
		    theCall.releaseInputStream();
		}
		// Typed as the implementation class because getChild(String) on the server class is
		// declared to return it.
		com.qualatia.indelible.server.RemoteRestoreFileDescriptorImpl $result =
		    server.getChild($param_String_1);
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeObject($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 5:
	    {
		theCall.releaseInputStream();
		com.qualatia.indelible.server.RemoteRestoreFileDescriptor[] $result =
		    server.getChildren();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    // The array is written as one object, and each exported element in it is replaced by
		    // its stub, so the caller receives an array of remote references.
		    objectOutput.writeObject($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 6:
	    {
		boolean $param_boolean_1;
		try {
		    objectInput = theCall.getInputStream();
		    // A primitive boolean is read with readBoolean, so no class loading is involved and
		    // only IOException can occur.
		    $param_boolean_1 = objectInput.readBoolean();
		} catch (java.io.IOException e1) {
		    throw new UnmarshalException("error unmarshalling arguments",
						 e1);
		} finally {
		    theCall.releaseInputStream();
		}
		com.qualatia.util.FilePackage $result =
		    server.getFilePackage($param_boolean_1);
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    // The package is serialized in full into the reply, so a large package means a large
		    // response.
		    objectOutput.writeObject($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 7:
	    {
		theCall.releaseInputStream();
		com.qualatia.util.FilePath $result = server.getFilePath();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeObject($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 8:
	    {
		theCall.releaseInputStream();
		java.lang.String[] $result = server.getForkNames();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeObject($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 9:
	    {
		theCall.releaseInputStream();
		com.qualatia.util.ClientFileMetaData $result =
		    server.getMetaData();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeObject($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 10:
	    {
		theCall.releaseInputStream();
		java.lang.String $result = server.getName();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeObject($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 11:
	    {
		theCall.releaseInputStream();
		// int results are written raw with writeInt, so the caller must read them back with
		// readInt.
		int $result = server.getNumChildren();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeInt($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 12:
	    {
		theCall.releaseInputStream();
		// getNumForks declares only IOException; anything it throws passes straight out of
		// dispatch.
		int $result = server.getNumForks();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeInt($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 13:
	    {
		theCall.releaseInputStream();
		// The versions array and each VersionInfo in it are serialized into the reply, so their
		// classes must be loadable by the caller.
		com.qualatia.indelible.client.VersionInfo[] $result =
		    server.getVersions();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeObject($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 14:
	    {
		theCall.releaseInputStream();
		boolean $result = server.isDirectory();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeBoolean($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 15:
	    {
		theCall.releaseInputStream();
		boolean $result = server.isFile();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeBoolean($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 16:
	    {
		theCall.releaseInputStream();
		boolean $result = server.isMountPoint();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeBoolean($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 17:
	    {
		theCall.releaseInputStream();
		// long results such as this timestamp are written raw with writeLong.
		long $result = server.lastModified();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeLong($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 18:
	    {
		theCall.releaseInputStream();
		long $result = server.length();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeLong($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 19:
	    {
		theCall.releaseInputStream();
		java.lang.String[] $result = server.list();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeObject($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 20:
	    {
		com.qualatia.util.FileLikeFilenameFilter $param_FileLikeFilenameFilter_1;
		try {
		    objectInput = theCall.getInputStream();
		    // The filter is read as an object, so its class must be loadable here or the call ends
		    // with UnmarshalException before list runs.
		    $param_FileLikeFilenameFilter_1 =
			(com.qualatia.util.FileLikeFilenameFilter) objectInput.readObject();
		} catch (java.io.IOException e1) {
		    throw new UnmarshalException("error unmarshalling arguments",
						 e1);
		} catch (java.lang.ClassNotFoundException e1) {
		    throw new UnmarshalException("error unmarshalling arguments",
						 e1);
		} finally {
		    theCall.releaseInputStream();
		}
		java.lang.String[] $result =
		    server.list($param_FileLikeFilenameFilter_1);
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeObject($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 21:
	    {
		java.lang.String[] $param_arrayOf_String_1;
		try {
		    objectInput = theCall.getInputStream();
		    // readObject may yield null, and a null array is passed on to listExtendedAttributes
		    // as is.
		    $param_arrayOf_String_1 = (java.lang.String[]) objectInput.readObject();
		} catch (java.io.IOException e1) {
		    throw new UnmarshalException("error unmarshalling arguments",
						 e1);
		} catch (java.lang.ClassNotFoundException e1) {
		    throw new UnmarshalException("error unmarshalling arguments",
						 e1);
		} finally {
		    theCall.releaseInputStream();
		}
		java.lang.String[] $result =
		    server.listExtendedAttributes($param_arrayOf_String_1);
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeObject($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    case 22:
	    {
		theCall.releaseInputStream();
		// Last entry in the table; like the other primitive results, the long goes out with
		// writeLong.
		long $result = server.totalLength();
		try {
		    java.io.ObjectOutput objectOutput = theCall.getResultStream(true);
		    objectOutput.writeLong($result);
		} catch (java.io.IOException e1) {
		    throw new MarshalException("error marshalling return",
						 e1);
		}
		break;
	    }
	    
	    // Any number outside 0 to 22 matches no table entry and is refused as UnmarshalException.
	    default:
		throw new UnmarshalException("invalid method number");
	    }
	    
	}
	
	/**
	 * Returns a copy so callers cannot reorder or replace entries in the shared table that the
	 * numbering depends on.
	 */
	public java.rmi.server.Operation[] getOperations()
    {
	return operations.clone();
    }
	
}
