/*
 * Reports the file chooser as missing when constructing a JFileChooser throws any
 * RuntimeException, and present otherwise.
 */
package app.env;

import javax.swing.JFileChooser;

public class FileChooserProbe
{

    public static boolean isFileChooserMissing()
    {
        boolean notmissing = false;

        try
        {
            new JFileChooser();
            notmissing = true;
        }
        catch ( RuntimeException e )
        {

        }
        return !notmissing;
    }
}
