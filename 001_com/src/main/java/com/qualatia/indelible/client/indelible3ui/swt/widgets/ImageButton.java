/*
 * Draws a clickable image-and-text tile on a Canvas. A press with the first mouse button marks it
 * pressed. The matching release fires SWT.Selection only if it lands inside the control while it
 * is enabled, and click fires the same event from code. The selected, pressed and enabled states
 * only change colours in paint, and each setter redraws so a change shows at once. computeSize
 * stacks the image above the text with margins.
 */
package com.qualatia.indelible.client.indelible3ui.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A flat button drawing an image above a label. It sends SWT.Selection when clicked while
 * enabled; setSelected marks it as the current one of a group.
 */
public class ImageButton extends Canvas
{
	private static final int kMargin = 4;
	private Image image;
	private String text = "";
	private boolean selected;
	/**
	 * True only between a left-button press on this control and the next mouse up.
	 */
	private boolean pressed;

	public ImageButton(Composite parent, int style)
	{
		super(parent, style | SWT.DOUBLE_BUFFERED);
		addListener(SWT.Paint, new Listener()
		{
			public void handleEvent(Event e)
			{
				paint(e.gc);
			}
		});
		addListener(SWT.MouseDown, new Listener()
		{
			public void handleEvent(Event e)
			{
				if (e.button == 1 && isEnabled())
				{
					pressed = true;
					redraw();
				}
			}
		});
		addListener(SWT.MouseUp, new Listener()
		{
			public void handleEvent(Event e)
			{
				boolean wasPressed = pressed;
				// Cleared before the bounds test, so a release outside the control also ends the
				// pressed look without firing.
				pressed = false;
				redraw();
				Point size = getSize();
				if (wasPressed && isEnabled() && e.x >= 0 && e.y >= 0 && e.x < size.x && e.y < size.y)
					notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	public void setImage(Image image)
	{
		this.image = image;
		redraw();
	}

	public Image getImage()
	{
		return image;
	}

	public void setText(String text)
	{
		this.text = text == null ? "" : text;
		redraw();
	}

	public String getText()
	{
		return text;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
		redraw();
	}

	public boolean isSelected()
	{
		return selected;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		redraw();
	}

	/**
	 * Sends SWT.Selection as a click would.
	 */
	public void click()
	{
		if (isEnabled())
			notifyListeners(SWT.Selection, new Event());
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed)
	{
		GC gc = new GC(this);
		Point textSize = gc.textExtent(text);
		gc.dispose();
		int width = textSize.x;
		int height = textSize.y;
		if (image != null)
		{
			Rectangle imageBounds = image.getBounds();
			width = Math.max(width, imageBounds.width);
			height += imageBounds.height + kMargin;
		}
		// Example: text of 40x15 and a 32x32 image give a width of max(40,32)+16 = 56 and a height
		// of 15+32+4+8 = 59; a given hint replaces its dimension unchanged.
		return new Point(wHint == SWT.DEFAULT ? width + 4 * kMargin : wHint, hHint == SWT.DEFAULT ? height + 2 * kMargin : hHint);
	}

	private void paint(GC gc)
	{
		Rectangle area = getClientArea();
		if (selected || pressed)
		{
			// Pressed takes the shadow colour even when selected, so a press also shows on the
			// current item.
			gc.setBackground(getDisplay().getSystemColor(pressed ? SWT.COLOR_WIDGET_NORMAL_SHADOW : SWT.COLOR_LIST_SELECTION));
			gc.fillRoundRectangle(area.x, area.y, area.width - 1, area.height - 1, 6, 6);
		}
		// Disabled wins over selected for the text colour.
		gc.setForeground(getDisplay().getSystemColor(!isEnabled() ? SWT.COLOR_WIDGET_NORMAL_SHADOW
				: selected ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_WIDGET_FOREGROUND));
		int y = area.y + kMargin;
		if (image != null)
		{
			Rectangle imageBounds = image.getBounds();
			gc.drawImage(image, area.x + (area.width - imageBounds.width) / 2, y);
			y += imageBounds.height + kMargin;
		}
		Point textSize = gc.textExtent(text);
		// The text is centred horizontally and drawn transparently over any filled background.
		gc.drawText(text, area.x + (area.width - textSize.x) / 2, y, true);
	}
}
