package jdbm.htree;

import java.io.IOException;

import jdbm.RecordManager;
import jdbm.helper.FastIterator;

/**
 * The main class of the package, HTree provides a thead safe and persistent
 * HashMap.
 * 
 */
public class HTree<K,V>
{

    /**
     * Every map operation delegates to this root directory.
     */
    private HashDirectory<K,V> _root;

    

    private HTree(HashDirectory<K,V> root)
    {
        _root = root;
    }


    /**
     * Create a persistent hashtable.
     * 
     * @throws IOException 
     */
    public static <K,V> HTree<K,V> createInstance( RecordManager recman )
        throws IOException
    {
        // The new directory is stored first to obtain its record id, then bound to that record so
        // later changes are written back there.
        HashDirectory<K,V> dir = new HashDirectory<K,V>( (byte) 0 );
        long recid = recman.insert( dir );
        dir.setPersistenceContext( recman, recid );
        return new HTree<K,V>( dir );
    }


    /**
     * Load a persistent hashtable
     * 
     * @throws IOException 
     */
    public static <K,V> HTree<K,V> load( RecordManager recman, long root_recid )
        throws IOException
    {
        // The record at root_recid must hold a HashDirectory; it is bound to the manager and id
        // just as a newly created root is.
        HashDirectory<K,V> root = (HashDirectory<K,V>) recman.fetch( root_recid );
        root.setPersistenceContext( recman, root_recid );
        HTree<K,V> tree = new HTree<K,V>( root );
        return tree;
    }


    /**
     * Associates the specified value with the specified key.
     */
    public synchronized void put( K key, V value )
        throws IOException
    {
        _root.put( key, value );
    }


    /**
     * Returns the value which is associated with the given key. Returns
     * <code>null</code> if there is not association for this key.
     * 
     * @throws IOException
     *             on low level IO errors
     */
    public synchronized V get( K key ) throws IOException
    {
        return _root.get( key );
    }


    /**
     * Remove the value which is associated with the given key. If the key does
     * not exist, this method simply ignores the operation.
     * 
     * @throws IOException
     *             on low level IO errors
     */
    public synchronized void remove( K key ) throws IOException
    {
        _root.remove( key );
    }


    /**
     * Returns an enumeration of the keys contained in this
     */
    public synchronized FastIterator<K> keys()
        throws IOException
    {
        return _root.keys();
    }


    /**
     * Returns an enumeration of the values contained in this
     */
    public synchronized FastIterator<V> values()
        throws IOException
    {
        return _root.values();
    }


    /**
     * This id is what load needs to reopen the same tree later.
     */
    public long getRecid()
    {
        return _root.getRecid();
    }
}
