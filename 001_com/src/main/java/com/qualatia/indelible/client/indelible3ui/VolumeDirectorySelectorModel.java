/*
 * Holds a selection that is either a Volume or a ClientFile directory, never both after any
 * setter, plus an editable flag. Changes are reported as property events named selected and
 * editable. Each selection setter first fires a vetoable change, so a listener that throws
 * PropertyVetoException leaves the state untouched. Only after that does the setter update the
 * fields and fire the plain change. A directory equal to its volume's root is stored as the Volume
 * instead, and reset bypasses the veto step.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.ClientFile;
import com.qualatia.util.Volume;

import java.beans.PropertyVetoException;

/**
 * The VolumeDirectorySelectorModel is a pretty simple class.  It basically just holds an object.  A non-modal dialog
 * can be opened with a view/controller pair that operates on this model.
 */
public class VolumeDirectorySelectorModel extends IndelibleChangeModel
{
    /**
     * Invariant: at most one of selectedVolume and selectedDirectory is non-null. Each setter
     * nulls the other field.
     */
    private Volume selectedVolume = null;
    private ClientFile selectedDirectory = null;
    private boolean editable = false;
	public final static String kSelectedProperty = "selected";
	public final static String kEditableProperty = "editable";

	public VolumeDirectorySelectorModel()
	{
		super();
	}

	public VolumeDirectorySelectorModel(CheckCorrectDispatchThread checker)
	{
		super(checker);
	}
	
    public void setSelected(Object eventSource, Volume newSelectedVolume) throws PropertyVetoException
    {
        // previousValue is whichever field is set, or null if neither is. Because of the
        // invariant, the two checks never compete.
        Object previousValue = null;
        if (selectedVolume != null)
            previousValue = selectedVolume;
        if (selectedDirectory != null)
            previousValue = selectedDirectory;
        // A veto propagates from here before any field changes.
        fireVetoablePropertyChange(eventSource, kSelectedProperty, previousValue, newSelectedVolume);
        // A null newSelectedVolume clears the selection completely.
        selectedDirectory = null;
        selectedVolume = newSelectedVolume;
        firePropertyChange(eventSource, kSelectedProperty, previousValue, newSelectedVolume);
    }

    public void setSelected(ClientFile newSelectedDirectory) throws PropertyVetoException
    {
    	setSelected(this, newSelectedDirectory);
    }
    public void setSelected(Object source, ClientFile newSelectedDirectory) throws PropertyVetoException
    {
    	// Example: passing a volume's root ClientFile is redirected to the Volume overload.
    	// Afterwards getSelectedVolume returns that volume and getSelectedDirectory returns null.
    	if (newSelectedDirectory != null && newSelectedDirectory.equals(newSelectedDirectory.getVolume().getRoot()))
        {
            setSelected(source, newSelectedDirectory.getVolume());
            return;
        }
        else
        {
            Object previousValue = null;
            if (selectedVolume != null)
                previousValue = selectedVolume;
            if (selectedDirectory != null)
                previousValue = selectedDirectory;
            fireVetoablePropertyChange(source, kSelectedProperty, previousValue, newSelectedDirectory);
            // Nothing changes between the veto and this call, so setSelectedNoVeto computes the
            // same previousValue that listeners just saw.
            setSelectedNoVeto(source, newSelectedDirectory);
        }
    }
    
    /**
     * Updates the selection without a veto check. It is used after a veto check has already
     * passed, and by reset.
     */
    private void setSelectedNoVeto(Object source,
    		ClientFile newSelectedDirectory)
    {
		Object previousValue = null;
		if (selectedVolume != null)
		    previousValue = selectedVolume;
		if (selectedDirectory != null)
		    previousValue = selectedDirectory;
		selectedVolume = null;
		selectedDirectory = newSelectedDirectory;
		firePropertyChange(source, kSelectedProperty, previousValue, newSelectedDirectory);
	}

	public Volume getSelectedVolume()
    {
        return selectedVolume;
    }

    public ClientFile getSelectedDirectory()
    {
        return selectedDirectory;
    }

    public Object getSelected()
	{
    	// The volume is preferred, but under the invariant either order gives the same result.
    	if (selectedVolume != null)
    		return selectedVolume;
    	return selectedDirectory;
	}

    public boolean isSelected()
    {
        return getSelectedVolume() != null || getSelectedDirectory() != null;
    }

	public boolean isEditable() 
	{
		return editable;
	}

	public void setEditable(boolean newEditable) {
		// The old flag is saved first so that the event carries both old and new values.
		boolean oldEditable = editable;
		this.editable = newEditable;
		firePropertyChange(this, kEditableProperty, oldEditable, newEditable);
	}

	/**
	 * Resets the model back to the default empty state
	 * @param eventSource Source of the reset
	 */
	public void reset(Object eventSource) {
		// A null selection clears both fields. It skips the root-to-volume redirect and cannot be
		// vetoed.
		setSelectedNoVeto(eventSource, null);
	}

}
