package com.qualatia.util.rules;

import com.qualatia.util.FileLike;

import java.io.Serializable;

/**
 * Base of the include/exclude rules kept in operation sets. Rules are stored with the sets by
 * Java serialization, so subclasses hold only serializable state.
 */
public abstract class Rule implements Serializable, Cloneable
{
	static final long serialVersionUID = 4122309547702816001L;

	public abstract RuleMatch matchesRule(FileLike checkFile);

	public abstract String toString();

	public Object clone()
	{
		try
		{
			return super.clone();
		} catch (CloneNotSupportedException e)
		{
			throw new InternalError("Rule not cloneable");
		}
	}
}
