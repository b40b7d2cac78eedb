/*
 * Operations the export-support-info dialog offers its controller: showing statuses, closing with
 * a return code, enabling Export and reporting which status rows are selected.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ExecutionPlanStatus;

public interface ExportSupportInfoDialogIF
{

	public abstract void setStatuses(ExecutionPlanStatus[] statuses);

	public abstract void setModel(ExportSupportInfoModel model);

	public abstract void dismiss(MVCFactory.DialogReturn dialogReturn);

	public abstract void enableExportButton(boolean enabled);
	
	public abstract int[] getSelectedStatusNums();
}
