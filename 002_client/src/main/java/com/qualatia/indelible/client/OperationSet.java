/*
 * Holds the shared state of an operation set: its name, include and exclude rule lists, scripts
 * run before and after execution, and a usage count. Rules of type IndelibleRuleSet are stored as
 * object handles and resolved back to rules when the arrays are built; other rules are stored
 * directly. Serialization goes through an explicit field list, which lets old streams that carry
 * an "id" field still restore the object ID. Subclasses supply the descriptions and the
 * file-inclusion test.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.objectstorage.IndelibleObjectHandle;
import com.qualatia.indelible.client.objectstorage.SimpleIndelibleObject;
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
 * This is the baseclass for all operation sets. An operation set is a set
 * of data that is targeted for a given operation (e.g. backup or restore). 
 */
public abstract class OperationSet extends SimpleIndelibleObject  implements Cloneable
{
	static final long serialVersionUID = 1513198889661855277L;
	
	/**
	 * getName returns this if it was set through setName, or if it is non-null and does not start
	 * with "Unnamed".
	 */
	protected String          name;
	
	protected Vector beforeExecutionScriptsVec;
	protected Vector afterExecutionScriptsVec;	
	/**
	 * Entries are either Rule objects or IndelibleObjectHandle wrappers around IndelibleRuleSet
	 * objects; includeRulesVec follows the same rule.
	 */
	protected Vector excludeRulesVec   = new Vector();
	protected Vector includeRulesVec   = new Vector();
	
	
	
	protected int             usage;
	/**
	 * True only after setName received a non-null value.
	 */
	private boolean nameSet;
	
	// Serialized form of this class, including the legacy "id" field
	private static final ObjectStreamField[] serialPersistentFields = 
	{
		new ObjectStreamField("name", String.class),
		new ObjectStreamField("id", OperationSetID.class),
		new ObjectStreamField("beforeExecutionScriptsVec", Vector.class),
		new ObjectStreamField("afterExecutionScriptsVec", Vector.class),
		new ObjectStreamField("excludeRulesVec", Vector.class),
		new ObjectStreamField("includeRulesVec", Vector.class),
		new ObjectStreamField("usage", Integer.TYPE),
		new ObjectStreamField("nameSet", Boolean.TYPE)
	};
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ObjectInputStream.GetField fields = null;
		
		fields = ois.readFields();
		name = (String) fields.get("name", null);
		// The legacy "id" field replaces the inherited oid only when an old stream carried it.
		// writeObject never puts it, so newer streams leave oid as the superclass restored it.
		OperationSetID oldID = (OperationSetID) fields.get("id", null);
		if (oldID != null)
			oid = oldID;
		// These defaults apply only when the stream lacks the field entirely; a field stored as
		// null still reads back as null.
		beforeExecutionScriptsVec = (Vector) fields.get("beforeExecutionScriptsVec", new Vector());
		afterExecutionScriptsVec = (Vector) fields.get("afterExecutionScriptsVec", new Vector());
		excludeRulesVec = (Vector) fields.get("excludeRulesVec", new Vector());
		includeRulesVec = (Vector) fields.get("includeRulesVec", new Vector());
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
	
	public OperationSet()
	{
		beforeExecutionScriptsVec = new Vector();
		afterExecutionScriptsVec = new Vector();
	}
	
	public String getName (){
		if (!nameSet)
		{
			// An unset or placeholder name such as "Unnamed 3" yields the subclass's short
			// description instead.
			if (name == null || name.startsWith("Unnamed"))
				return getShortDescription();
		}
		return name;
	}

	public void setName (String newName){
		// Passing null clears the flag, so getName falls back to the short description again.
		if (newName != null)
			nameSet = true;
		else
			nameSet = false;
		name = newName;
	}
	
	public abstract String getShortDescription();
	public abstract String getLongDescription();
	
	public abstract boolean isFileIncluded (ClientFile checkFile);
	
	/**
	 * The base class excludes nothing.
	 */
	public synchronized boolean isFileExcluded (ClientFile checkFile){
		return false;
	}

	protected void incrementUsage ()
	{
		usage++;
	}
	
	protected void decrementUsage(){
		usage--;
	}
	
	protected int getUsageCount(){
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
	
	private void addRuleToVector(Rule newRule, Vector addToVector)
	{
		// Rule sets are kept as handles rather than embedded objects; vectorToRulesArray resolves
		// them again.
		if (newRule instanceof IndelibleRuleSet)
		{
			IndelibleObjectHandle ruleSetHandle = new IndelibleObjectHandle((IndelibleRuleSet)newRule);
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
		// Vector.remove throws ArrayIndexOutOfBoundsException for an index outside the list, and
		// the same holds for the other remove methods here.
		excludeRulesVec.remove(ruleIndex);
	}

	public void removeIncludeRule(int ruleIndex)
	{
		includeRulesVec.remove(ruleIndex);
	}
	
	private Rule[] vectorToRulesArray(Vector rulesVec) throws RemoteException, IOException
	{
		Rule returnRules[] = null;
		// An empty vector yields null, not an empty array, so callers of getIncludeRules and
		// getExcludeRules must handle null.
		if (rulesVec.size() > 0)
		{
			returnRules = new Rule[rulesVec.size()];
			Iterator rulesIterator = rulesVec.iterator();
			int curRuleNum = 0;
			
			while (rulesIterator.hasNext())
			{
				Rule curRule;
				Object nextObj = rulesIterator.next();
				if (nextObj instanceof IndelibleObjectHandle)
				{
					IndelibleObjectHandle handle = (IndelibleObjectHandle)nextObj;
					// Handles are resolved through getObject and cast to IndelibleRuleSet,
					// matching how addRuleToVector wrapped them.
					curRule = (IndelibleRuleSet)handle.getObject();
				}
				else
					curRule = (Rule)nextObj;
				returnRules[curRuleNum] = curRule;
				curRuleNum ++;
			}
		}
		return returnRules;
	}
	
	public void addBeforeExecutionScript(Script newScript){
		beforeExecutionScriptsVec.add(newScript);
	}

	public void addAfterExecutionScript(Script newScript){
		afterExecutionScriptsVec.add(newScript);
	}

	public void removeBeforeExecutionScript(int scriptIndex){
		beforeExecutionScriptsVec.remove(scriptIndex);
	}

	public void removeAfterExecutionScript(int scriptIndex){
		afterExecutionScriptsVec.remove(scriptIndex);
	}

	public Script[] getBeforeExecutionScripts(){
		// Unlike the rule getters, the script getters return an empty array when there are no
		// scripts.
		Script returnScripts[] = new Script[beforeExecutionScriptsVec.size()];
		returnScripts=(Script[])beforeExecutionScriptsVec.toArray(returnScripts);
		return returnScripts;
	}
	
	public Script[] getAfterExecutionScripts(){
		Script returnScripts[] = new Script[afterExecutionScriptsVec.size()];
		returnScripts=(Script[])afterExecutionScriptsVec.toArray(returnScripts);
		return returnScripts;
	}
	
	public void setBeforeExecutionScripts(Script newScripts[]){
		// The old scripts are cleared first, so passing null or an empty array leaves no scripts.
		beforeExecutionScriptsVec.clear();
		if (newScripts == null)
			return;
		for (int curScriptNum = 0; curScriptNum < newScripts.length; curScriptNum++){
			beforeExecutionScriptsVec.add(newScripts[curScriptNum]);
		}		
	}
	
	public void setAfterExecutionScripts(Script newScripts[]){
		afterExecutionScriptsVec.clear();
		if (newScripts == null)
			return;
		for (int curScriptNum = 0; curScriptNum < newScripts.length; curScriptNum++){
			afterExecutionScriptsVec.add(newScripts[curScriptNum]);
		}		
	}
	
	public boolean equals(Object checkObject)
	{
		if (checkObject instanceof OperationSet)
		{
			OperationSet checkSet = (OperationSet)checkObject;
			// Unless both sides have an OID, two sets are equal only when their names are non-null
			// and match; two unnamed sets are never equal.
			if (getOID() == null || checkSet.getOID() == null)
			{
				if (name != null && checkSet.name != null)
					return name.equals(checkSet.name);
				else
					return false;
			}
			else
				return super.equals(checkObject);	// Handle by looking at what we know, the OID
		}
		return false;
		
	}
	
	public Object clone()
	{
		return super.clone();
	}
}
