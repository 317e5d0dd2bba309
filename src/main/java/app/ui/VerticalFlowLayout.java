package app.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

public class VerticalFlowLayout extends FlowLayout
{
    public static VerticalFlowLayout instance = new VerticalFlowLayout();

    final static int HORIZONTAL_PAD = 4;
    final static int VERTICAL_GAP = 4;

    // Calculate the preferred layout size of the panel:
    // 1. The size of the panel is a function of the size of all
    //    components.
    // 2. The size must include the vertical gap between components
    // 3. The size must include the padding space at the top/bottom of the panel

    @Override
    public Dimension preferredLayoutSize(Container target)
    {
        int count = target.getComponentCount();
        Insets insets = target.getInsets();
        int height = insets.top + insets.bottom + (HORIZONTAL_PAD * 2);
        int width = -1;

        for ( int i = 0; i < count; i++ )
        {
            Component c = target.getComponent( i );

            if ( c.isVisible() )
            {
                Dimension d = c.getPreferredSize();

                if ( width < d.width )
                    width = d.width;

                height += d.height;
            }
        }

        return new Dimension( width + insets.left + insets.right + ( HORIZONTAL_PAD * 2 ),
                height + ( count * VERTICAL_GAP ) );
    }

    // The minimum width of the panel:
    // 1. The minimum size is the same as the preferred size.
    // 2. The minimum size must include the pad space on the
    //	left/right of a component

    @Override
    public Dimension minimumLayoutSize(Container target)
    {
        return preferredLayoutSize(target);
    }

    // This is where all of the magic happens.
    //
    // 1. Determine the actual width of all the components.
    // 2. Reset the size of each component with the actual width and
    //	 the preferred height.
    // 3. Reposition the component:
    //	a) the x location is fixed with the configured pad space
    //  b) the y location is determined base on the height of
    //	   all the previous components

    @Override
    public final void layoutContainer( Container target )
    {
        int count = target.getComponentCount();
        int width = target.getWidth() - ( HORIZONTAL_PAD * 2 );
        int y = VERTICAL_GAP;

        for ( int i = 0; i < count; i++ )
        {
            Component c = target.getComponent(i);

            if ( c.isVisible() )
            {
                Dimension d = c.getPreferredSize();

                c.setSize( width, d.height );
                c.setLocation( HORIZONTAL_PAD, y );

                y += ( VERTICAL_GAP + d.height );
            }
        }
    }
}
