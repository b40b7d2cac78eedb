/*
 * Serves incoming RMI calls on a RemoteFileOperationQueueImpl by turning each request into a
 * direct method call and sending the result back. The RMI runtime passes dispatch the target
 * object, the call and an operation number. dispatch first checks the interface hash, then picks a
 * case by number, reads the arguments from the call's input stream, releases that stream, calls
 * the server method and writes any return value to the result stream. Operation numbers are
 * positions in the static operations table, which lists the remote methods sorted by name. The
 * caller's numbering, the case labels and the table must therefore all agree.
 */
package com.qualatia.indelible.client.operationqueue;

import java.io.IOException;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

/**
 * Has no instance fields. Everything a call needs comes from dispatch's arguments and the static
 * operation table, so one instance carries no state from one call to the next.
 */
public final class RemoteFileOperationQueueImpl_Skel
    implements Skeleton
{

    /**
     * Expects obj to be the exported RemoteFileOperationQueueImpl and op to index the operations
     * table. Exceptions thrown by the server method are not caught here and pass straight out of
     * dispatch. Stream failures are wrapped instead: as UnmarshalException while reading
     * arguments, and as MarshalException while writing the return value.
     */
    public void dispatch(Remote obj, RemoteCall call, int op, long hash)
        throws Exception
    {
        // Rejects the call before touching its streams when the caller's interface hash differs
        // from the one this skeleton expects. Without this check, a caller working from a
        // different method set would have its operation numbers land on the wrong methods.
        if(hash != -1329655676329895927L)
            throw new SkeletonMismatchException("interface hash mismatch");
        // Runs after the hash check, once per call. It throws ClassCastException if the runtime
        // hands in any other remote object.
        RemoteFileOperationQueueImpl server = (RemoteFileOperationQueueImpl)obj;
        // Each case label equals that method's index in operations. For example, a caller invoking
        // getItemByPath sends op 9, which selects the case that reads an int, a FilePath and three
        // booleans. If a method whose name sorts earlier were added to the table, every later
        // number would shift by one, and callers and cases would have to shift with it.
        switch(op)
        {
        // Arguments are read in declaration order: the int, then the FilePath, then the
        // BackupItemOperation. This matches the order the caller writes them, and reading them in
        // any other order would misread the stream.
        case 0: // 'addDirectory(int, com.qualatia.util.FilePath, com.qualatia.indelible.client.operationqueue.BackupItemOperation)'
        {
            int $param_int_1;
            com.qualatia.util.FilePath $param_FilePath_2;
            BackupItemOperation $param_BackupItemOperation_3;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_int_1 = in.readInt();
                $param_FilePath_2 = (com.qualatia.util.FilePath)in.readObject();
                $param_BackupItemOperation_3 = (BackupItemOperation)in.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                // readObject throws this when the receiving side cannot load the class of a
                // serialized argument. It is wrapped the same way as a stream error, so the caller
                // sees one exception type for any argument failure.
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                // Runs on success and failure alike. The input stream is therefore released
                // whether the case goes on to the server call or leaves with an exception.
                call.releaseInputStream();
            }
            // Called only after every argument is read and the input is released. If addDirectory
            // throws, the result stream is never opened and the exception leaves dispatch
            // unchanged.
            boolean $result = server.addDirectory($param_int_1, $param_FilePath_2, $param_BackupItemOperation_3);
            try
            {
                // Passing true to getResultStream marks a normal return. The boolean is written
                // with writeBoolean so the caller's matching readBoolean lines up.
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeBoolean($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // Same wire layout as addDirectory: an int, a FilePath and a BackupItemOperation, answered
        // with a boolean. Only the server method called differs.
        case 1: // 'addFile(int, com.qualatia.util.FilePath, com.qualatia.indelible.client.operationqueue.BackupItemOperation)'
        {
            int $param_int_1;
            com.qualatia.util.FilePath $param_FilePath_2;
            BackupItemOperation $param_BackupItemOperation_3;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_int_1 = in.readInt();
                $param_FilePath_2 = (com.qualatia.util.FilePath)in.readObject();
                $param_BackupItemOperation_3 = (BackupItemOperation)in.readObject();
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
            boolean $result = server.addFile($param_int_1, $param_FilePath_2, $param_BackupItemOperation_3);
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeBoolean($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // Overload of addFile that differs from case 1 only by its operation number and a trailing
        // Map. The Map is read last, after the three shared arguments, because that is the order
        // the caller writes them.
        case 2: // 'addFile(int, com.qualatia.util.FilePath, com.qualatia.indelible.client.operationqueue.BackupItemOperation, java.util.Map)'
        {
            int $param_int_1;
            com.qualatia.util.FilePath $param_FilePath_2;
            BackupItemOperation $param_BackupItemOperation_3;
            java.util.Map $param_Map_4;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_int_1 = in.readInt();
                $param_FilePath_2 = (com.qualatia.util.FilePath)in.readObject();
                $param_BackupItemOperation_3 = (BackupItemOperation)in.readObject();
                $param_Map_4 = (java.util.Map)in.readObject();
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
            boolean $result = server.addFile($param_int_1, $param_FilePath_2, $param_BackupItemOperation_3, $param_Map_4);
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeBoolean($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // With no arguments, the input stream is released at once.
        case 3: // 'close()'
        {
            call.releaseInputStream();
            server.close();
            try
            {
                // Nothing is written here. Opening the result stream with true and no payload is
                // how a void method reports success.
                call.getResultStream(true);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // The no-argument getters follow one pattern: release the input, call the server, then
        // write the primitive with the write method matching its type. Here a long goes out
        // through writeLong.
        case 4: // 'getCacheHits()'
        {
            call.releaseInputStream();
            long $result = server.getCacheHits();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeLong($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 5: // 'getCacheMisses()'
        {
            call.releaseInputStream();
            long $result = server.getCacheMisses();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeLong($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // The offset is sent as a long. The caller must read it with readLong, or every later byte
        // of the reply would be misread.
        case 6: // 'getCurQueueOffset()'
        {
            call.releaseInputStream();
            long $result = server.getCurQueueOffset();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeLong($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // InventoryManager is written as an object, and a null result is sent as null. If the
        // value cannot be serialized, the IOException raised here becomes a MarshalException.
        case 7: // 'getInventory()'
        {
            call.releaseInputStream();
            InventoryManager $result = server.getInventory();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // The only argument is a primitive, so readLong cannot raise ClassNotFoundException and
        // only IOException is caught. The same holds for every case whose arguments are all
        // primitives.
        case 8: // 'getItemAtQueueOffset(long)'
        {
            long $param_long_1;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_long_1 = in.readLong();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            RemoteBackupItem $result = server.getItemAtQueueOffset($param_long_1);
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // Five arguments arrive in order: an int, a FilePath, then three booleans. The booleans
        // carry no names on the wire, so their order alone decides which server parameter each one
        // fills. Swapping two of the readBoolean lines would silently swap their meanings.
        case 9: // 'getItemByPath(int, com.qualatia.util.FilePath, boolean, boolean, boolean)'
        {
            int $param_int_1;
            com.qualatia.util.FilePath $param_FilePath_2;
            boolean $param_boolean_3;
            boolean $param_boolean_4;
            boolean $param_boolean_5;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_int_1 = in.readInt();
                $param_FilePath_2 = (com.qualatia.util.FilePath)in.readObject();
                $param_boolean_3 = in.readBoolean();
                $param_boolean_4 = in.readBoolean();
                $param_boolean_5 = in.readBoolean();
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
            RemoteBackupItem $result = server.getItemByPath($param_int_1, $param_FilePath_2, $param_boolean_3, $param_boolean_4, $param_boolean_5);
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // The long is passed through unchanged. Any exception getNext throws leaves dispatch
        // before a result stream is opened.
        case 10: // 'getNext(long)'
        {
            long $param_long_1;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_long_1 = in.readLong();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            RemoteBackupItem $result = server.getNext($param_long_1);
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // int results go out through writeInt. Writing them with writeLong would leave the caller
        // reading the wrong number of bytes.
        case 11: // 'getNumQueuedObjects()'
        {
            call.releaseInputStream();
            int $result = server.getNumQueuedObjects();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeInt($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // Same no-argument int pattern as getNumQueuedObjects.
        case 12: // 'getNumRoots()'
        {
            call.releaseInputStream();
            int $result = server.getNumRoots();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeInt($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // The ObjectID result is serialized whole as an object, not as primitives.
        case 13: // 'getOID()'
        {
            call.releaseInputStream();
            com.qualatia.indelible.oid.ObjectID $result = server.getOID();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 14: // 'getOwner()'
        {
            call.releaseInputStream();
            com.qualatia.util.User $result = server.getOwner();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // The key travels as an object through readObject rather than as a UTF string. A null key
        // sent by the caller therefore reaches getProperty as null.
        case 15: // 'getProperty(java.lang.String)'
        {
            java.lang.String $param_String_1;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_String_1 = (java.lang.String)in.readObject();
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
            // The declared Serializable return type lets writeObject send whatever value
            // getProperty returns, including null.
            java.io.Serializable $result = server.getProperty($param_String_1);
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // The int root index is read as a primitive, so only IOException can fail the read.
        case 16: // 'getRoot(int)'
        {
            int $param_int_1;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_int_1 = in.readInt();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            RemoteBackupItemDirectory $result = server.getRoot($param_int_1);
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // The array is written as a single object, with its elements serialized inside it. A null
        // array is sent as null.
        case 17: // 'getRoots()[]'
        {
            call.releaseInputStream();
            RemoteBackupItemDirectory $result[] = server.getRoots();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // getStallMark and getStartMark both answer with a plain int, using the same release, call
        // and writeInt steps.
        case 18: // 'getStallMark()'
        {
            call.releaseInputStream();
            int $result = server.getStallMark();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeInt($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 19: // 'getStartMark()'
        {
            call.releaseInputStream();
            int $result = server.getStartMark();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeInt($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // The queue totals in this case and the next are longs and go out through writeLong.
        case 20: // 'getTotalItemsInQueue()'
        {
            call.releaseInputStream();
            long $result = server.getTotalItemsInQueue();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeLong($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 21: // 'getTotalObjectsAdded()'
        {
            call.releaseInputStream();
            long $result = server.getTotalObjectsAdded();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeLong($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // Boolean getters use writeBoolean, in the same shape as the long and int getters.
        case 22: // 'isFinished()'
        {
            call.releaseInputStream();
            boolean $result = server.isFinished();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeBoolean($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 23: // 'isOpen()'
        {
            call.releaseInputStream();
            boolean $result = server.isOpen();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeBoolean($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // The String array is sent as one object through writeObject, just as getRoots sends its
        // array.
        case 24: // 'listPropertyNames()[]'
        {
            call.releaseInputStream();
            java.lang.String $result[] = server.listPropertyNames();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // open takes no arguments and returns nothing. The input is released, open runs, and an
        // empty normal result is sent only if open returns.
        case 25: // 'open()'
        {
            call.releaseInputStream();
            server.open();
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

        // Same layout as getNext: one long in, one RemoteBackupItem out as an object.
        case 26: // 'peekForward(long)'
        {
            long $param_long_1;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_long_1 = in.readLong();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            RemoteBackupItem $result = server.peekForward($param_long_1);
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        // A void method with an argument: the key is read and the stream released before
        // removeProperty runs. After removeProperty returns, an empty normal result is sent.
        case 27: // 'removeProperty(java.lang.String)'
        {
            java.lang.String $param_String_1;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_String_1 = (java.lang.String)in.readObject();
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
            server.removeProperty($param_String_1);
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

        // setFinished has no arguments and no result; only its completion is reported back.
        case 28: // 'setFinished()'
        {
            call.releaseInputStream();
            server.setFinished();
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

        // The User argument is deserialized and handed to setOwner as received, which may be null
        // if the caller sent null.
        case 29: // 'setOwner(com.qualatia.util.User)'
        {
            com.qualatia.util.User $param_User_1;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_User_1 = (com.qualatia.util.User)in.readObject();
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
            server.setOwner($param_User_1);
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

        // The key is read before the value, matching the parameter order of setProperty. The value
        // is cast to Serializable as it arrives.
        case 30: // 'setProperty(java.lang.String, java.io.Serializable)'
        {
            java.lang.String $param_String_1;
            java.io.Serializable $param_Serializable_2;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_String_1 = (java.lang.String)in.readObject();
                $param_Serializable_2 = (java.io.Serializable)in.readObject();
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
            server.setProperty($param_String_1, $param_Serializable_2);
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

        // setStallMark and setStartMark each read a single int, so only IOException is caught
        // around the read.
        case 31: // 'setStallMark(int)'
        {
            int $param_int_1;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_int_1 = in.readInt();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            server.setStallMark($param_int_1);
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

        case 32: // 'setStartMark(int)'
        {
            int $param_int_1;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_int_1 = in.readInt();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            server.setStartMark($param_int_1);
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

        // The PauserControlleeIF argument arrives by deserialization. The reply is held back until
        // waitForQueueUnstall itself returns, so the caller's remote call stays open for as long
        // as the wait lasts.
        case 33: // 'waitForQueueUnstall(com.qualatia.util.pauseabort.PauserControlleeIF)'
        {
            com.qualatia.util.pauseabort.PauserControlleeIF $param_PauserControlleeIF_1;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_PauserControlleeIF_1 = (com.qualatia.util.pauseabort.PauserControlleeIF)in.readObject();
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
            server.waitForQueueUnstall($param_PauserControlleeIF_1);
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

        // Same shape as case 33. The caller's call stays open until waitForStart returns or
        // throws.
        case 34: // 'waitForStart(com.qualatia.util.pauseabort.PauserControlleeIF)'
        {
            com.qualatia.util.pauseabort.PauserControlleeIF $param_PauserControlleeIF_1;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_PauserControlleeIF_1 = (com.qualatia.util.pauseabort.PauserControlleeIF)in.readObject();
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
            server.waitForStart($param_PauserControlleeIF_1);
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

        // Any op outside 0 to 34 lands here. It is reported as UnmarshalException without reading
        // arguments or releasing the input stream.
        default:
            throw new UnmarshalException("invalid method number");
        }
    }

    /**
     * Returns a fresh array, so callers cannot reorder or replace entries in the shared table,
     * whose order defines the operation numbers.
     */
    public Operation[] getOperations()
    {
        return (Operation[])operations.clone();
    }

    /**
     * Needs no setup; all state is static.
     */
    public RemoteFileOperationQueueImpl_Skel()
    {
    }

    /**
     * Entry i describes operation number i in dispatch, with each signature written out in full.
     * Entries are sorted by method name. The two addFile overloads sit at 1 and 2, and inserting
     * or removing any entry renumbers every entry after it.
     */
    private static final Operation operations[] = {
        new Operation("boolean addDirectory(int, com.qualatia.util.FilePath, com.qualatia.indelible.client.operationqueue.BackupItemOperation)"), 
        new Operation("boolean addFile(int, com.qualatia.util.FilePath, com.qualatia.indelible.client.operationqueue.BackupItemOperation)"), 
        new Operation("boolean addFile(int, com.qualatia.util.FilePath, com.qualatia.indelible.client.operationqueue.BackupItemOperation, java.util.Map)"), 
        new Operation("void close()"), 
        new Operation("long getCacheHits()"), 
        new Operation("long getCacheMisses()"), 
        new Operation("long getCurQueueOffset()"), 
        new Operation("com.qualatia.indelible.client.operationqueue.InventoryManager getInventory()"), 
        new Operation("com.qualatia.indelible.client.operationqueue.RemoteBackupItem getItemAtQueueOffset(long)"), 
        new Operation("com.qualatia.indelible.client.operationqueue.RemoteBackupItem getItemByPath(int, com.qualatia.util.FilePath, boolean, boolean, boolean)"), 
        new Operation("com.qualatia.indelible.client.operationqueue.RemoteBackupItem getNext(long)"), 
        new Operation("int getNumQueuedObjects()"), 
        new Operation("int getNumRoots()"), 
        new Operation("com.qualatia.indelible.oid.ObjectID getOID()"), 
        new Operation("com.qualatia.util.User getOwner()"), 
        new Operation("java.io.Serializable getProperty(java.lang.String)"), 
        new Operation("com.qualatia.indelible.client.operationqueue.RemoteBackupItemDirectory getRoot(int)"), 
        new Operation("com.qualatia.indelible.client.operationqueue.RemoteBackupItemDirectory getRoots()[]"), 
        new Operation("int getStallMark()"), 
        new Operation("int getStartMark()"), 
        new Operation("long getTotalItemsInQueue()"), 
        new Operation("long getTotalObjectsAdded()"), 
        new Operation("boolean isFinished()"), 
        new Operation("boolean isOpen()"), 
        new Operation("java.lang.String listPropertyNames()[]"), 
        new Operation("void open()"), 
        new Operation("com.qualatia.indelible.client.operationqueue.RemoteBackupItem peekForward(long)"), 
        new Operation("void removeProperty(java.lang.String)"), 
        new Operation("void setFinished()"), 
        new Operation("void setOwner(com.qualatia.util.User)"), 
        new Operation("void setProperty(java.lang.String, java.io.Serializable)"), 
        new Operation("void setStallMark(int)"), 
        new Operation("void setStartMark(int)"), 
        new Operation("void waitForQueueUnstall(com.qualatia.util.pauseabort.PauserControlleeIF)"), 
        new Operation("void waitForStart(com.qualatia.util.pauseabort.PauserControlleeIF)")
    };
    /**
     * Holds the same value as the literal that dispatch checks, and the two must stay equal.
     */
    private static final long interfaceHash = -1329655676329895927L;
}
