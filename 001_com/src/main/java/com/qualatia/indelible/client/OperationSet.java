/*
 * Base for named sets that choose files for an operation, holding ordered include and exclude
 * rules and the scripts to run before and after execution. Subclasses supply inclusion checks, a
 * default name and descriptions. Rule sets are stored as object handles and resolved back to rules
 * when read, while plain rules are stored directly. Serialization reads and writes named fields by
 * hand so that streams missing a field still load with defaults.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.objectstorage.IndelibleObjectHandle;
import com.qualatia.indelible.client.objectstorage.SimpleIndelibleObject;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.util.ClientFile;
import com.qualatia.util.rules.Rule;
import com.qualatia.util.scripting.Script;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Vector;

/**
 * OperationSet manages a set of files to be included in an operation.
 * An operation set may include include and exclude rules as well as scripts to run
 * before and after execution.  Exactly how the rules are applied is implemented in
 * the code that is processing the set.
 */

public abstract class OperationSet extends SimpleIndelibleObject implements Cloneable{

	static final long serialVersionUID = 1513198889661855277L;

	protected String name;
	
	protected Vector<Script> beforeExecutionScriptsVec;
	protected Vector<Script> afterExecutionScriptsVec;
	/**
	 * Holds Rule objects or handles to IndelibleRuleSet in the order added; removeExcludeRule
	 * indexes refer to this order.
	 */
	protected Vector<Object> excludeRulesVec = new Vector<Object>();
	// Rule sets get mapped to handles, rules remain a special object
	protected Vector<Object> includeRulesVec = new Vector<Object>();
	/**
	 * Counter changed only by incrementUsage and decrementUsage; nothing here bounds it.
	 */
	protected int usage;
	/**
	 * True only after setName with a non-empty name; decides whether getName may fall back to the
	 * default name.
	 */
	private boolean nameSet;
	
	/**
	 * Registers OperationSetID as the ID class for OperationSet with ObjectIDFactory.
	 */
	public static void initMapping()
	{
		ObjectIDFactory.addMapping(OperationSet.class, OperationSetID.class);
	}
	/**
	 * Fixes the serialized field names and types, which readObject and writeObject access by name.
	 */
	private static final ObjectStreamField[]serialPersistentFields={
		new ObjectStreamField("name", String.class),
		new ObjectStreamField("id", OperationSetID.class),
		new ObjectStreamField("beforeExecutionScriptsVec", Vector.class),
		new ObjectStreamField("afterExecutionScriptsVec", Vector.class),
		new ObjectStreamField("excludeRulesVec", Vector.class),
		new ObjectStreamField("includeRulesVec", Vector.class),
		new ObjectStreamField("usage", Integer.TYPE),
		new ObjectStreamField("nameSet", Boolean.TYPE)
	};
	
	/**
	 * Each field falls back to a default when the stream lacks it: null name, empty vectors, zero
	 * usage and nameSet false. oid is replaced only when the stream holds a non-null id.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ObjectInputStream.GetField fields = null;
		fields = ois.readFields();
		name = (String)fields.get("name", null);
		OperationSetID oldID = (OperationSetID)fields.get("id", null);
		if (oldID != null)
			oid = oldID;
		beforeExecutionScriptsVec = (Vector<Script>)fields.get("beforeExecutionScriptsVec", new Vector<Script>());
		afterExecutionScriptsVec = (Vector<Script>)fields.get("afterExecutionScriptsVec", new Vector<Script>());
		excludeRulesVec = (Vector<Object>) fields.get("excludeRulesVec", new Vector<Object>());
		includeRulesVec = (Vector<Object>) fields.get("includeRulesVec", new Vector<Object>());
		usage = fields.get("usage", 0);
		nameSet = fields.get("nameSet", false);
	}
	
	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		ObjectOutputStream.PutField fields = stream.putFields();
		fields.put("name", name);
		fields.put("beforeExecutionScriptsVec", beforeExecutionScriptsVec);
		fields.put("afterExecutionScriptsVec", afterExecutionScriptsVec);
		fields.put("excludeRulesVec", excludeRulesVec);
		fields.put("includeRulesVec", includeRulesVec);
		fields.put("usage", usage);
		fields.put("nameSet", nameSet);
		stream.writeFields();
	}
	
	/*****************************************************
	 * Default constructor for OperationSet - creates an OperationSet with no scripts
	 ******************************************************/
	public OperationSet()
	{
		super();
		
		beforeExecutionScriptsVec = new Vector<Script>();
		afterExecutionScriptsVec = new Vector<Script>();
	}
	
	/******************************************************
	 * Returns the name of the OperationSet
	 * @return: String name of the OperationSet
	 ******************************************************/
	public String getName()
	{
		// An explicitly set name always wins. Otherwise a null, empty or Unnamed-prefixed name
		// gives way to the subclass default; for example, a stored name of "Unnamed 2" with
		// nameSet false returns getDefaultName().
		if (!nameSet && (name == null || name.length() <= 0 || name.startsWith("Unnamed")))
		{
			return getDefaultName();
		}
		return name;
	}
	
	public abstract String getDefaultName();
	
	/******************************************************
	 * Sets the name of the OperationSet
	 * @param newName - new name
	 ******************************************************/
	public void setName(String newName)
	{
		// A null or empty name clears nameSet, so getName may fall back to the default.
		if (newName != null && newName.length() > 0)
		{
			nameSet = true;
		}
		else
		{
			nameSet = false;
		}
		name = newName;
	}
	
	

	public boolean isNameSet() {
		return nameSet;
	}
	public synchronized boolean isFileExcluded(ClientFile checkFile)
	{
		return false;
	}
	
	protected void incrementUsage()
	{
		usage++;
	}
	
	protected void decrementUsage()
	{
		usage--;
	}
	
	protected int getUsageCount()
	{
		return usage;
	}
	public void addIncludeRule(Rule newIncludeRule)
	{
		addRuleToVector(newIncludeRule, includeRulesVec);
	}
	
	public void addExcludeRule(Rule newExcludeRule)
	{
		addRuleToVector(newExcludeRule, excludeRulesVec);
	}
	
	/**
	 * IndelibleRuleSet instances are wrapped in an IndelibleObjectHandle before being stored; any
	 * other rule is stored directly.
	 */
	private void addRuleToVector(Rule newRule, Vector<Object>addToVector)
	{
		if (newRule instanceof IndelibleRuleSet)
		{
			IndelibleObjectHandle<IndelibleRuleSet> ruleSetHandle = new IndelibleObjectHandle<IndelibleRuleSet>((IndelibleRuleSet)newRule);
			addToVector.add(ruleSetHandle);
		}
		else
		{
			addToVector.add(newRule);
		}	
	}
	
	public Rule[] getIncludeRules() throws RemoteException, IOException
	{
		return vectorToRulesArray(includeRulesVec);
	}
	
	public Rule[] getExcludeRules() throws RemoteException, IOException
	{
		return vectorToRulesArray(excludeRulesVec);
	}
	
	
	public void removeExcludeRule(int ruleIndex)
	{
		excludeRulesVec.remove(ruleIndex);
	}
	
	public void removeIncludeRule(int ruleIndex)
	{
		includeRulesVec.remove(ruleIndex);
	}
	
	/**
	 * Returns null, not an empty array, when the vector is empty, so callers must check for null.
	 * Handles are resolved through getObject and other entries are cast to Rule, keeping insertion
	 * order.
	 */
	private Rule[] vectorToRulesArray(Vector<Object>rulesVec) throws RemoteException, IOException
	{
		Rule[] returnRules = null;
		if (rulesVec.size() > 0)
		{
			returnRules = new Rule[rulesVec.size()];
			Iterator<Object> rulesIterator = rulesVec.iterator();
			int curRuleNum = 0;
			while(rulesIterator.hasNext())
			{
				Object nextObj = rulesIterator.next();
				Rule curRule;
				if (nextObj instanceof IndelibleObjectHandle)
				{
					IndelibleObjectHandle<IndelibleRuleSet> handle = (IndelibleObjectHandle<IndelibleRuleSet>) nextObj;
					curRule = handle.getObject();
				}
				else
					curRule = (Rule)nextObj;
				returnRules[curRuleNum] = curRule;
				curRuleNum++;
			}
		}
		return returnRules;
	}

	public void addBeforeExecutionScript(Script newScript)
	{
		beforeExecutionScriptsVec.add(newScript);
	}
	
	public void addAfterExecutionScript(Script newScript)
	{
		afterExecutionScriptsVec.add(newScript);
	}
	
	public void removeBeforeExecutionScript(int scriptIndex)
	{
		beforeExecutionScriptsVec.remove(scriptIndex);
	}
	
	public void removeAfterExecutionScript(int scriptIndex)
	{
		afterExecutionScriptsVec.remove(scriptIndex);
	}
	
	/**
	 * Builds a new array on each call, so changing the array leaves the set's list untouched.
	 */
	public Script[] getBeforeExecutionScripts()
	{
		Script [] returnScripts = new Script[beforeExecutionScriptsVec.size()];
		returnScripts = (Script[])(Script[])beforeExecutionScriptsVec.toArray(returnScripts);
		return returnScripts;
	}
	
	public Script[] getAfterExecutionScripts()
	{
		Script [] returnScripts = new Script[afterExecutionScriptsVec.size()];
		returnScripts = (Script[])(Script[])afterExecutionScriptsVec.toArray(returnScripts);
		return returnScripts;		
	}
	
	/**
	 * Replaces the whole list; null only empties it.
	 */
	public void setBeforeExecutionScripts(Script [] newScripts)
	{
		beforeExecutionScriptsVec.clear();
		if (newScripts == null)
			return;
		for (int curScriptNum = 0; curScriptNum < newScripts.length; curScriptNum++)
		{
			beforeExecutionScriptsVec.add(newScripts[curScriptNum]);
		}
	}
	
	/**
	 * Same as setBeforeExecutionScripts, but for the after-execution list.
	 */
	public void setAfterExecutionScripts(Script [] newScripts)
	{
		afterExecutionScriptsVec.clear();
		if (newScripts == null)
			return;
		for (int curScriptNum = 0; curScriptNum < newScripts.length; curScriptNum++)
		{
			afterExecutionScriptsVec.add(newScripts[curScriptNum]);
		}
	}
	
	/*******************************************************
	 * isFileIncluded returns true if file should be included in the operation
	 ********************************************************/
	public abstract boolean isFileIncluded(ClientFile checkFile);
	
	/*********************************************************
	 * Returns a short string description of the operation set.
	 * @return A short description of the operation set.
	 *********************************************************/
	public abstract String getShortDescription();
	
	/*********************************************************
	 * Returns a long string description of the operation set.
	 * @return A long description of the operation set.
	 *********************************************************/
	public abstract String getLongDescription();

	/**
	 * When both sets have object IDs, the inherited equals decides. When either lacks one, two
	 * non-null names are compared; any other case is unequal.
	 */
	public boolean equals(Object checkObject)
	{
		if (checkObject instanceof OperationSet)
		{
			OperationSet checkSet = (OperationSet)checkObject;
			if (getOID() != null && checkSet.getOID() != null)
				return super.equals(checkObject);
			if (name != null && checkSet.name != null)
				return name.equals(checkSet.name);
		}
		return false;
	}

	
	public Object clone()
	{
		return super.clone();
	}

	/**
	 * Uses getName(), so an unnamed set shows its default name.
	 */
	public String toString()
	{
		return getName();
	}
}
