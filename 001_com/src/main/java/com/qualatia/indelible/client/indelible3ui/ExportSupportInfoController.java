/*
 * Runs the export-support-info dialog: it loads the model's statuses into the view, sets the
 * Export button from the selection, and on Export stores the view's selected rows in the model
 * before closing with kDefault.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ExecutionPlanStatus;

public class ExportSupportInfoController
{
	private ExportSupportInfoDialogIF view;
	private ExportSupportInfoModel model;
	private boolean noStatuses = false;

	public ExportSupportInfoController(ExportSupportInfoDialogIF view)
	{
		this.view = view;
	}

	public void cancelButtonPressed()
	{
		view.dismiss(MVCFactory.DialogReturn.kOther);
	}

	public void exportButtonPressed()
	{
		model.setSelectedStatuses(view.getSelectedStatusNums());
		view.dismiss(MVCFactory.DialogReturn.kDefault);
	}

	public void setModel(ExportSupportInfoModel model)
	{
		this.model = model;
		ExecutionPlanStatus [] statuses = model.getStatuses();
		view.setStatuses(statuses);
		if (statuses.length > 0)
		{
			if(model.getSelectedStatuses().length < 1)
			{
				view.enableExportButton(false);
			}else {
				view.enableExportButton(true);
				noStatuses = false;
			}
		}else {
			noStatuses = true;
			view.enableExportButton(false);
		}
	}

	public void statusTableSelected()
	{
		// When there are no statuses at all, noStatuses makes the first test false, so a table
		// selection event enables Export.
		if(!noStatuses && view.getSelectedStatusNums().length <= 0){
			view.enableExportButton(false);
		}else{
			view.enableExportButton(true);
		}
		
	}
	

}
