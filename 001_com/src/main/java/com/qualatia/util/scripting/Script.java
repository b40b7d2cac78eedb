package com.qualatia.util.scripting;

import com.qualatia.util.ClientFile;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A script run before or after an operation set. Extra settings, such as the "arguments"
 * (a String[]), are kept as named properties. Stored with the sets by Java serialization.
 */
public class Script implements Serializable
{
	static final long serialVersionUID = 4122309547702817001L;

	public static final String kArgumentsPropertyName = "arguments";

	protected String name;
	protected ClientFile scriptFile;
	protected boolean abortOnError;
	protected HashMap<String, Serializable> properties = new HashMap<String, Serializable>();

	public Script(String name, ClientFile scriptFile)
	{
		this.name = name;
		this.scriptFile = scriptFile;
	}

	public String getName()
	{
		return name;
	}

	public ClientFile getScriptFile()
	{
		return scriptFile;
	}

	public boolean isAbortOnError()
	{
		return abortOnError;
	}

	public void setAbortOnError(boolean abortOnError)
	{
		this.abortOnError = abortOnError;
	}

	public synchronized Object getProperty(String propertyName)
	{
		return properties.get(propertyName);
	}

	public synchronized void setProperty(String propertyName, Serializable value)
	{
		if (value == null)
			properties.remove(propertyName);
		else
			properties.put(propertyName, value);
	}

	/**
	 * Returns the arguments, an empty array when none are set
	 */
	public String [] getArguments()
	{
		String [] arguments = (String [])getProperty(kArgumentsPropertyName);
		if (arguments == null)
			return new String[0];
		return arguments;
	}

	public String toString()
	{
		return name;
	}
}
