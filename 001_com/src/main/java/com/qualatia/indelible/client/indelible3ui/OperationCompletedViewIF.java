/*
 * Declares the contract for an operation-completed dialog: callers set up to three messages, a
 * multiple-completions message, title, dialog type and model, then open() returns kOK or
 * kViewHistory, and dismiss takes one of those values.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface OperationCompletedViewIF
{
	public enum OperationCompletedReturn {
		kOK,
		kViewHistory};
	public OperationCompletedReturn open();
	
	public void setMessage1(String message);
	public void setMessage2(String message);
	public void setMessage3(String message);
	
	public void setMultipleCompletionsMessage(String message);
	
	public void setDialogType(MessageDialogType dialogType);
	
	public void setTitle(String title);
	
	public void setModel(OperationCompletedModel model);
	
	public void dismiss(OperationCompletedReturn returnValue);
}
