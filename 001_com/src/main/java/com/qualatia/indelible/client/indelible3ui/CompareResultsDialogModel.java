/*
 * Wraps a compare results model for the dialog and passes the dispatch thread checker to the base
 * change model; the compare model is only read back.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.CheckCorrectDispatchThread;

public class CompareResultsDialogModel extends IndelibleChangeModel
{
	private CompareResultsModel compareModel;
	
	public CompareResultsDialogModel(
			CompareResultsModel compareModel,
			CheckCorrectDispatchThread checker)
	{
		super(checker);
		this.compareModel = compareModel;
	}

	public CompareResultsModel getCompareModel()
	{
		return compareModel;
	}
}
