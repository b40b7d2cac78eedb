// Stand-in for the JNAerator runtime's structure base (served under another package, before JNA 5).
// JNA 5 needs each structure's field order: it is taken from the public instance fields in
// declaration order (superclass first). Runs of @Bits fields are packed, as C packs unsigned int
// bit-fields, into 32-bit units laid out first bit lowest; JNA lays out one int per unit.
package com.pelrozo.lang.jnaerator.runtime;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Structure<S extends Structure<S, V, R>, V extends S, R extends S> extends com.sun.jna.Structure
{
	protected abstract S newInstance();
	protected abstract V newByValue();
	protected abstract R newByReference();

	/**
	 * An array of structures lying one after another in one block of native memory.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends com.sun.jna.Structure> T[] newArray(Class<T> structClass, int arrayLength)
	{
		try
		{
			T[] array = (T[])Array.newInstance(structClass, arrayLength);
			structClass.getDeclaredConstructor().newInstance().toArray(array);
			return array;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("Cannot create " + structClass.getName(), e);
		}
	}

	@Override
	protected List<String> getFieldOrder()
	{
		return layoutFor(getClass()).order;
	}

	@Override
	protected List<Field> getFieldList()
	{
		return new ArrayList<Field>(layoutFor(getClass()).fields);
	}

	@Override
	protected Object readField(StructField structField)
	{
		BitUnit unit = layoutFor(getClass()).units.get(structField.name);
		if (unit == null)
			return super.readField(structField);
		int word = getPointer().getInt(structField.offset);
		try
		{
			for (int i = 0; i < unit.members.size(); i++)
			{
				long value = (word >>> unit.shifts.get(i)) & mask(unit.widths.get(i));
				setMember(unit.members.get(i), value);
			}
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
		return Integer.valueOf(word);
	}

	@Override
	protected void writeField(StructField structField)
	{
		BitUnit unit = layoutFor(getClass()).units.get(structField.name);
		if (unit == null)
		{
			super.writeField(structField);
			return;
		}
		int word = 0;
		try
		{
			for (int i = 0; i < unit.members.size(); i++)
			{
				long value = ((Number)toNumber(unit.members.get(i).get(this))).longValue();
				word |= (int)((value & mask(unit.widths.get(i))) << unit.shifts.get(i));
			}
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
		getPointer().setInt(structField.offset, word);
	}

	private static long mask(int width)
	{
		return width >= 64 ? -1L : (1L << width) - 1;
	}

	private static Object toNumber(Object value)
	{
		if (value instanceof Boolean)
			return ((Boolean)value) ? 1 : 0;
		return value == null ? 0 : value;
	}

	private void setMember(Field member, long value) throws IllegalAccessException
	{
		Class<?> type = member.getType();
		if (type == byte.class)
			member.setByte(this, (byte)value);
		else if (type == short.class)
			member.setShort(this, (short)value);
		else if (type == int.class)
			member.setInt(this, (int)value);
		else if (type == long.class)
			member.setLong(this, value);
		else if (type == boolean.class)
			member.setBoolean(this, value != 0);
		else
			throw new IllegalStateException("@Bits on " + member + " of unsupported type");
	}

	/**
	 * Placeholders JNA lays out in place of each packed unit; their values are never used, since
	 * readField and writeField move the bits between memory and the member fields.
	 */
	public static final class BitUnits
	{
		public static int bitUnit0, bitUnit1, bitUnit2, bitUnit3, bitUnit4, bitUnit5, bitUnit6, bitUnit7;
	}

	private static class BitUnit
	{
		final List<Field> members = new ArrayList<Field>();
		final List<Integer> shifts = new ArrayList<Integer>();
		final List<Integer> widths = new ArrayList<Integer>();
	}

	private static class Layout
	{
		final List<Field> fields = new ArrayList<Field>();
		final List<String> order = new ArrayList<String>();
		final Map<String, BitUnit> units = new HashMap<String, BitUnit>();
	}

	private static final Map<Class<?>, Layout> layouts = new ConcurrentHashMap<Class<?>, Layout>();

	private static Layout layoutFor(Class<?> structClass)
	{
		Layout layout = layouts.get(structClass);
		if (layout == null)
		{
			layout = buildLayout(structClass);
			layouts.put(structClass, layout);
		}
		return layout;
	}

	private static Layout buildLayout(Class<?> structClass)
	{
		List<Field> declared = new ArrayList<Field>();
		for (Class<?> cls = structClass; cls != Structure.class; cls = cls.getSuperclass())
		{
			List<Field> classFields = new ArrayList<Field>();
			for (Field field : cls.getDeclaredFields())
			{
				int modifiers = field.getModifiers();
				if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers))
					classFields.add(field);
			}
			declared.addAll(0, classFields);
		}
		Layout layout = new Layout();
		BitUnit unit = null;
		int usedBits = 0;
		for (Field field : declared)
		{
			Bits bits = field.getAnnotation(Bits.class);
			if (bits == null)
			{
				unit = null;
				layout.fields.add(field);
				layout.order.add(field.getName());
				continue;
			}
			if (bits.value() < 1 || bits.value() > 32)
				throw new IllegalStateException("@Bits(" + bits.value() + ") on " + field + " does not fit a 32-bit unit");
			if (unit == null || usedBits + bits.value() > 32)
			{
				String name = "bitUnit" + layout.units.size();
				try
				{
					layout.fields.add(BitUnits.class.getField(name));
				}
				catch (NoSuchFieldException e)
				{
					throw new IllegalStateException("Too many bit-field units in " + structClass, e);
				}
				layout.order.add(name);
				unit = new BitUnit();
				layout.units.put(name, unit);
				usedBits = 0;
			}
			unit.members.add(field);
			unit.shifts.add(usedBits);
			unit.widths.add(bits.value());
			usedBits += bits.value();
		}
		return layout;
	}
}
