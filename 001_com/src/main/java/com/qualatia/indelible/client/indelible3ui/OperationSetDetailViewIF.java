/*
 * Declares the contract for the operation-set detail view. DetailView names the sub-screens, and
 * UIBackupType lists the six backup choices together with a numeric order that can be looked up.
 * The setters let a controller push model state and enabled or visible flags into the view. The
 * getters return the user's current choices for the controller to copy back into the model.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface OperationSetDetailViewIF {
	public enum DetailView {
		kHistoryView,
		kRulesView,
		kScriptsView,
		kScheduleView,
		kSourceDestinationView
	}

	public enum UIBackupType
	{
		kSimpleCopy(0),
		kCloneCopy(1),
		kVersionedCopy(2),
		kFullBackup(3),
		kIncrementalBackup(4),
		kSynchronize(5);
		
		/**
		 * Orders run from 0 to 5 in declaration order; uiBackupTypeForOrder(3) returns
		 * kFullBackup, and uiBackupTypeForOrder(6) throws IllegalArgumentException("6 is out of
		 * range").
		 */
		private final int order;
		UIBackupType(int order)
		{
			this.order = order;
		}
		
		public int getOrder()
		{
			return order;
		}
		
		public static UIBackupType uiBackupTypeForOrder(int order)
		{
			for (UIBackupType checkType:values())
			{
				if (checkType.getOrder() == order)
					return checkType;
			}
			throw new IllegalArgumentException(order+" is out of range");
		}
	};

	public void setModel(OperationSetDetailModel model);
	
	public void setBackupType(UIBackupType backupType);
	
	public UIBackupType getBackupType();

	public void setEnabledBackupType(UIBackupType uiBackupType,
			boolean enabled);

	public void showSynchronizationSourceDestinationSelector();

	public void showBackupSourceDestinationSelector();

	public void enableBackupTypeButtons(boolean editable);

	public void disableVersioned(boolean disable);

	public void setDisplayName(String operationSetName);

	public String getDisplayName();

	public void showOperationSetDetailScreen(DetailView detailView);
	
	public boolean getDoCompleteScan();
	
	public boolean getCreateNewBaseLine();

	public void showCreateNewBaseLineButton(boolean show);

	/**
	 * Returns a selection index from 0 to 2, which the controller converts into the model's
	 * missing-items flag.
	 */
	public int getSynchronizeMissingItemsAction();

	public void setSynchronizeMissingItemsAction(int missingItemsAction);

	public void updateList(boolean rebuild);
}
