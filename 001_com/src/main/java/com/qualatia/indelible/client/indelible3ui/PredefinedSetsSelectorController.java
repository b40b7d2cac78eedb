/*
 * Moves data between the predefined set selector dialog and PredefinedSetsSelectorModel. setModel
 * must run before any handler: it listens to the model's changed property and queues a first load
 * on the UI thread. Every load or selection first copies the view's selected indices into the
 * model, because the model's add checks read only that stored selection. Pressing Add saves the
 * chosen sets, closes the dialog and selects the last saved set in the main view. disconnect drops
 * the listener so the model no longer updates this view.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class PredefinedSetsSelectorController {
	private PredefinedSetsSelectorDialogIF view;
	private PredefinedSetsSelectorModel model;
	private PropertyChangeListener changedListener;
	
	public PredefinedSetsSelectorController(PredefinedSetsSelectorDialogIF view)
	{
		this.view = view;
	}

	public void reset()
	{
		
	}

	public void setModel(PredefinedSetsSelectorModel model)
	{
		this.model = model;
		changedListener = new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt) 
			{
				loadSetNames();
			}
		};
		model.addPropertyChangeListener("changed", changedListener);
		// The first fill runs later on the UI thread, while the description below is cleared at
		// once.
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{
			@Override
			public void runTrapped()
			{
				loadSetNames();
			}
		});
		view.setPredefinedSetDescription("");
	}
	
	void loadSetNames()
	{
		int [] indices = view.getPredefinedBackupSelectedIndices();
		model.setSelectedPredefinedSetsIndices(indices);
		PredefinedOperationSetInfo[] predefinedSetNames = model.getPredefinedSetNames();
		view.setPredefinedSetInfo(predefinedSetNames);
		view.setDefaultDestinationClientFile(model.getDefaultDestinationRoot());
		view.enableAddButton(model.canAddSelectedSetToBackups());
	}
	
	public void addButtonPressed()
	{
		view.enableAddButton(false);
		int lastSetIndex = model.addSelectedPredefinedSets();
		view.dismiss(true);
		// The model returns -1 when no set was saved, and the main view's selection is then left
		// unchanged.
		if (lastSetIndex >= 0)
			MVCFactory.getMVCFactory().getMainViewModel().getOperationSetInfoModel().setSelectedSet(lastSetIndex);
	}
	
	public void cancelButtonPressed()
	{
		view.dismiss(false);
	}

	public void predefinedBackupSelected()
	{
		int [] indices = view.getPredefinedBackupSelectedIndices();
		model.setSelectedPredefinedSetsIndices(indices);
		view.enableAddButton(model.canAddSelectedSetToBackups());
		// With exactly one index that set's long description is shown; any other count shows the
		// multiple-sets message.
		if (indices.length == 1)
			view.setPredefinedSetDescription(model.getDescriptionForSetAtIndex(indices[0]));
		else
			view.setPredefinedSetDescription(Internationalization.__("Multiple sets are selected"));
	}

	public void disconnect() {
		if (changedListener != null)
		{
			model.removePropertyChangeListener("changed", changedListener);
			changedListener = null;
		}
	}
}
