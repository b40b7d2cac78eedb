package com.qualatia.indelible.oid;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands out new ObjectIDs and keeps the two static maps IDs need: type code to ID class (filled
 * here for every ID class of this package), and object class to ID class (filled by addMapping,
 * see IndelibleBackupClientOIDs.initMappings).
 * <p>
 * The numbers of one factory are strictly increasing and start above the current time in
 * microseconds shifted left by 4 bits, so a restarted factory with the same GeneratorID does not
 * hand out a number twice unless the clock has gone back.
 */
public class ObjectIDFactory
{
	private static final HashMap<Byte, Class<? extends ObjectID>> idClassForType = new HashMap<Byte, Class<? extends ObjectID>>();
	private static final HashMap<Class<? extends ObjectID>, Byte> typeForIDClass = new HashMap<Class<? extends ObjectID>, Byte>();
	private static final HashMap<Class<?>, Class<? extends ObjectID>> idClassForObjectClass = new HashMap<Class<?>, Class<? extends ObjectID>>();

	static
	{
		registerIDClass(OperationSetID.kTypeCode, OperationSetID.class);
		registerIDClass(ExecutionPlanID.kTypeCode, ExecutionPlanID.class);
		registerIDClass(ExecutionPlanStatusID.kTypeCode, ExecutionPlanStatusID.class);
		registerIDClass(MediaSetID.kTypeCode, MediaSetID.class);
		registerIDClass(MediaID.kTypeCode, MediaID.class);
		registerIDClass(IndelibleRuleSetID.kTypeCode, IndelibleRuleSetID.class);
		registerIDClass(QueueID.kTypeCode, QueueID.class);
		registerIDClass(InventoryID.kTypeCode, InventoryID.class);
		registerIDClass(FileOperationQueueID.kTypeCode, FileOperationQueueID.class);
		registerIDClass(PerformanceInfoID.kTypeCode, PerformanceInfoID.class);
		registerIDClass(EntityID.kTypeCode, EntityID.class);
		registerIDClass(IndelibleFSObjectID.kTypeCode, IndelibleFSObjectID.class);
	}

	private final GeneratorID generatorID;
	private long lastObjectNum;

	public ObjectIDFactory(GeneratorID generatorID)
	{
		this.generatorID = generatorID;
	}

	/**
	 * For factories that get their IDs elsewhere; they override getNewOID(byte).
	 */
	protected ObjectIDFactory()
	{
		this.generatorID = null;
	}

	private static synchronized void registerIDClass(byte type, Class<? extends ObjectID> idClass)
	{
		idClassForType.put(type, idClass);
		typeForIDClass.put(idClass, type);
	}

	static synchronized byte getTypeForIDClass(Class<? extends ObjectID> idClass)
	{
		Byte type = typeForIDClass.get(idClass);
		if (type == null)
			throw new IllegalArgumentException("No type code for " + idClass.getName());
		return type;
	}

	static synchronized Class<? extends ObjectID> getIDClassForType(byte type)
	{
		Class<? extends ObjectID> idClass = idClassForType.get(type);
		if (idClass == null)
			throw new IllegalArgumentException("Unknown object ID type " + (type & 0xff));
		return idClass;
	}

	/**
	 * Objects of objectClass, and of its subclasses and implementors, get IDs of idClass.
	 */
	public static synchronized void addMapping(Class<?> objectClass, Class<? extends ObjectID> idClass)
	{
		getTypeForIDClass(idClass);
		idClassForObjectClass.put(objectClass, idClass);
	}

	/**
	 * The ID class mapped for objectClass or its nearest mapped superclass or interface. The class
	 * is initialized first, so mappings made in its static initializer count.
	 */
	public static Class<? extends ObjectID> getIDClassForObjectClass(Class<?> objectClass)
	{
		try
		{
			Class.forName(objectClass.getName(), true, objectClass.getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			// Array or hidden class: nothing to initialize
		}
		synchronized (ObjectIDFactory.class)
		{
			ArrayList<Class<?>> toCheck = new ArrayList<Class<?>>();
			toCheck.add(objectClass);
			for (int checkNum = 0; checkNum < toCheck.size(); checkNum++)
			{
				Class<?> curClass = toCheck.get(checkNum);
				Class<? extends ObjectID> idClass = idClassForObjectClass.get(curClass);
				if (idClass != null)
					return idClass;
				if (curClass.getSuperclass() != null)
					toCheck.add(curClass.getSuperclass());
				for (Class<?> curInterface : curClass.getInterfaces())
					toCheck.add(curInterface);
			}
		}
		throw new IllegalArgumentException("No object ID mapping for " + objectClass.getName());
	}

	/**
	 * A new ID for an object of objectClass; IllegalArgumentException if the class has no mapping.
	 */
	public ObjectID getNewOID(Class<?> objectClass)
	{
		return getNewOID(getTypeForIDClass(getIDClassForObjectClass(objectClass)));
	}

	/**
	 * A new ID of the ID class with type code type.
	 */
	public ObjectID getNewOID(byte type)
	{
		return createID(type, generatorID, nextObjectNum());
	}

	private synchronized long nextObjectNum()
	{
		long timeNum = (System.currentTimeMillis() * 1000L) << 4;
		lastObjectNum = Math.max(lastObjectNum + 1, timeNum);
		return lastObjectNum;
	}

	static ObjectID createID(byte type, GeneratorID generatorID, long objectNum)
	{
		Class<? extends ObjectID> idClass = getIDClassForType(type);
		try
		{
			Constructor<? extends ObjectID> constructor = idClass.getDeclaredConstructor(GeneratorID.class, long.class);
			return constructor.newInstance(generatorID, objectNum);
		}
		catch (ReflectiveOperationException e)
		{
			throw new InternalError("Cannot create " + idClass.getName() + ": " + e);
		}
	}

	/**
	 * Turns the string form of an ID (ObjectID.toString) back into an ID of the same class and
	 * value. Any other string gives IllegalArgumentException.
	 */
	public static ObjectID reconstituteFromString(String idString)
	{
		if (idString == null)
			throw new IllegalArgumentException("Null object ID string");
		String[] parts = idString.split("-", -1);
		if (parts.length != 3 || parts[0].length() != 2 || parts[2].length() != 16)
			throw new IllegalArgumentException("Bad object ID '" + idString + "'");
		try
		{
			byte type = (byte)Integer.parseInt(parts[0], 16);
			long objectNum = Long.parseUnsignedLong(parts[2], 16);
			return createID(type, GeneratorID.fromString(parts[1]), objectNum);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("Bad object ID '" + idString + "'");
		}
	}
}
