/*
 * Presents a native sheet for entering a pass phrase twice plus a hint. Button presses are
 * forwarded to a PassPhraseEntryController, which reads the fields, may show the mismatch warning,
 * sets the return code and dismisses the sheet. show hides any earlier warning, displays the sheet
 * and returns whatever return code was stored when the native show call returns.
 */
package com.qualatia.indelible.client.databackup.cocoaui;

import com.qualatia.indelible.client.databackup.PassPhraseEntryController;
import com.qualatia.indelible.client.databackup.PassPhraseEntryModel;
import com.qualatia.indelible.client.databackup.PassPhraseEntryViewIF;
import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.CocoaNativeObjectBase;
import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.PassPhraseEntrySheetNativeView;

public class PassPhraseEntrySheetView implements PassPhraseEntryViewIF
{
	/**
	 * Written only through setReturnCode, which is called by the controller; it starts at 0.
	 */
	int returnCode;
	PassPhraseEntrySheetNativeView nativeView;
	PassPhraseEntryController controller;
	PassPhraseEntryModel model;

	public PassPhraseEntrySheetView(PassPhraseEntrySheetNativeView nativeView)
	{
		this.nativeView = nativeView;
		controller = new PassPhraseEntryController(this);
	}

	public int show(CocoaNativeObjectBase targetWindow)
	{
		// Clears a warning left showing from an earlier use of the same sheet.
		showPassPhraseWarning(false);
		nativeView.show(targetWindow);
		return returnCode;
	}

	public void cancelButtonPressed()
	{
		controller.cancelButtonPressed();
	}

	public void setButtonPressed()
	{
		controller.setButtonPressed();
	}

	public void dismiss()
	{
		nativeView.dismiss();
	}

	public String getPassPhrase1()
	{
		return nativeView.getPassPhrase1();
	}

	public String getPassPhrase2()
	{
		return nativeView.getPassPhrase2();
	}

	public String getHint()
	{
		return nativeView.getHint();
	}

	public void showPassPhraseWarning(boolean show)
	{
		nativeView.showPassPhraseWarning(show);
	}

	public void setReturnCode(int newReturnCode)
	{
		returnCode = newReturnCode;
	}

	public void setModel(PassPhraseEntryModel newModel)
	{
		model = newModel;
		controller.setModel(model);
	}
}
