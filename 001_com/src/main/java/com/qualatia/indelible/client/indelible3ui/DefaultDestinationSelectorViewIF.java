/*
 * Declares the calls a default-destination selector view takes: its model, a result flag and
 * dismissal.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface DefaultDestinationSelectorViewIF 
{

	public abstract void setModel(DefaultDestinationSelectorModel defaultDestinationSelectorModel);

	public abstract void setReturnVal(boolean defaultDestinationInitialized);

	public abstract void dismiss();

}
