/*
 * Swing tab UI that draws the selected tab's title in a bold copy of the given font and sizes that
 * tab with bold metrics. installUI must run before painting, because it sets the bold metrics that
 * paintText and calculateTabWidth pass on for the selected tab.
 */
package gui.chat;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Add on bold font on select one tab
 */
public class BoldTabbedPaneUI extends BasicTabbedPaneUI
{
    private Font boldFont = null;
    private FontMetrics boldMetrics = null;

    /**
     * Only the font name and size are taken from defaultFont; the style is forced to bold.
     */
    public BoldTabbedPaneUI(Font defaultFont)
    {
        boldFont = new Font(defaultFont.getFontName(), Font.BOLD, defaultFont.getSize());
    }

    @Override
    public void installUI(JComponent c)
    {
        super.installUI(c);
        // Bold metrics come from the installed component, so they stay null until the UI is
        // installed.
        boldMetrics = c.getFontMetrics(boldFont);
    }

    @Override
    protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics, int tabIndex, String title, Rectangle textRect,
            boolean isSelected)
    {
        if (isSelected)
        {
            super.paintText(g, tabPlacement, this.boldFont, this.boldMetrics, tabIndex, title, textRect, isSelected);
        }
        else
        {
            super.paintText(g, tabPlacement, font, metrics, tabIndex, title, textRect, isSelected);
        }
    }

    @Override
    protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics)
    {
        int w = 0;
        if (tabPane.getSelectedIndex() == tabIndex)
        {
            // The selected tab is measured with bold metrics so that the wider bold title fits.
            w = super.calculateTabWidth(tabPlacement, tabIndex, this.boldMetrics);
        }
        else
        {
            w = super.calculateTabWidth(tabPlacement, tabIndex, metrics);
        }
        // Tabs are at least 200 pixels wide. For example, a computed width of 150 is raised to
        // 200, and 240 is kept.
        if (w < 200)
            return 200;
        return w;
    }
}
