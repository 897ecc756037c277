/*
 * Menu entry that shows wrapped text and scrolls it toward a target one pixel per update. onEnter
 * rebuilds the text and resets both offsets to 0, so the text must be entered before scrollDown,
 * getScrollFraction or paint use it; onExit drops the text again. Offsets stay at 0 or below, and
 * paint draws the text shifted up by them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollPanel extends MenuEntry
{
	private int panelWidth = 44 * 4;
	private int textOffset;
	/**
	 * scrollOffset is the drawn shift and scrollTarget the shift that update moves it toward, one
	 * pixel per call.
	 */
	private int scrollOffset;
	private int scrollTarget;
	private ImageText grid;

	public ScrollPanel(ImageText title, int textOffset, int width) {
		super(title);
		this.panelWidth = width;
		this.textOffset = textOffset;
	}

	public final void onEnter()
	{
		reset();
	}
	
	private void reset() 
	{
		super.onEnter();
		grid = new ImageText(textOffset);
		
		// Wraps to five sixths of the width, so 176 gives a width of 147.
		ImageText.wrapText(grid, panelWidth - panelWidth / 6);
		scrollOffset = 0;
		scrollTarget = 0;
	}

	public final void onExit()
	{
		super.onExit();

		if (grid != null)
		{
			grid = null;
		}
	}

	public final void update()
	{
		super.update();

		if (scrollOffset < scrollTarget)
			scrollOffset++;

		if (scrollOffset > scrollTarget)
			scrollOffset--;
	}

	public final void scrollUp()
	{
		int delta = 40;
		scrollTarget = Math.min(0,  scrollOffset+delta);
	}

	/**
	 * With 30 lines the limit is 30*14*2/3 = 280, so the target stops at -280.
	 */
	public final void scrollDown()
	{
		int maxScroll = grid.lineCount*14*2/3;
		int delta = 40;
		scrollTarget = Math.max(-maxScroll, scrollOffset-delta);
	}

	public final float getScrollFraction()
	{
		int maxScroll = grid.lineCount*14*2/3;
		int target = scrollTarget;

		// Gives 0 at the top and 1 at the lower limit; with no lines maxScroll is 0 and the float
		// division gives NaN.
		return (float)target / (float)(-maxScroll);
	}
	
	public final void paint( Graphics g, int w, int h, int x, int y)
	{
		grid.draw(g, x, y + scrollOffset, ImageText.ALIGN_LEFT);
	}
	
	public final String toString()
	{
		return super.toString();
	}
}
