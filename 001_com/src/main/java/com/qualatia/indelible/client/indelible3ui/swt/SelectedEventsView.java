/*
 * Offers four event triggers (startup, destination mount, source mount and shutdown) as a radio
 * group. A user choice calls the matching SelectedEventsController method, and setSelectedEvent
 * shows a chosen event back. The destination-mount choice can be greyed out through
 * enableDestinationMountEvent.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.SelectedEventsController;
import com.qualatia.indelible.client.indelible3ui.SelectedEventsModel;
import com.qualatia.indelible.client.indelible3ui.SelectedEventsViewIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * One radio button per EventType, in the enum's order.
 */
public class SelectedEventsView extends Composite implements SelectedEventsViewIF
{
	private SelectedEventsController controller;
	private Button startup, destinationMount, sourceMount, shutdown;

	public SelectedEventsView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		controller = new SelectedEventsController(this);
		startup = radio(Internationalization.__("When the computer starts up"));
		// SWT sends Selection to the radio being turned off as well as to the one turned on, so
		// each listener checks getSelection and only the newly chosen button reaches the
		// controller.
		startup.addListener(SWT.Selection, e -> { if (startup.getSelection()) controller.systemStartupButtonPressed(); });
		destinationMount = radio(Internationalization.__("When the destination volume is mounted"));
		destinationMount.addListener(SWT.Selection, e -> { if (destinationMount.getSelection()) controller.destinationVolumeAppearanceButtonPressed(); });
		sourceMount = radio(Internationalization.__("When a source volume is mounted"));
		sourceMount.addListener(SWT.Selection, e -> { if (sourceMount.getSelection()) controller.sourceVolumeAppearanceButtonPressed(); });
		shutdown = radio(Internationalization.__("When the computer shuts down"));
		shutdown.addListener(SWT.Selection, e -> { if (shutdown.getSelection()) controller.systemShutdownButtonPressed(); });
	}

	private Button radio(String text)
	{
		// All four radios share this composite, so SWT keeps at most one of them selected when the
		// user clicks.
		Button button = new Button(this, SWT.RADIO);
		button.setText(text);
		return button;
	}

	public void setModel(SelectedEventsModel model)
	{
		controller.setModel(model);
	}

	public void setSelectedEvent(EventType eventType)
	{
		// Disposal is judged by startup alone.
		if (startup.isDisposed())
			return;
		// Exactly one radio ends up selected for any of the four listed EventType values; any
		// other value, such as null, clears all four. Setting the selection from code fires no
		// Selection event, so the controller is not called back.
		startup.setSelection(eventType == EventType.kSystemStartupEvent);
		destinationMount.setSelection(eventType == EventType.kDestinationVolumeMountedEvent);
		sourceMount.setSelection(eventType == EventType.kSourceVolumeMountedEvent);
		shutdown.setSelection(eventType == EventType.kSystemShutdownEvent);
	}

	public void enableDestinationMountEvent(boolean enable)
	{
		if (!destinationMount.isDisposed())
			destinationMount.setEnabled(enable);
	}
}
