/*
 * Holds one update parsed by UpdateManifest.parseUpdate: its versions, release note, size,
 * checksum, address links and its icons' hyperlink strings.
 */
package app.update;

import java.util.ArrayList;
import java.util.TreeSet;

public class UpdateEntry {

   public String fromVersion;
   public String toVersion;
   public String releaseNote;

   /** address entries */
   public ArrayList addresses = new ArrayList();

   /** hyperlinks of the server icons */
   public TreeSet iconLinks = new TreeSet();

   /**
    * Stays -1 when the size attribute is missing or not an integer.
    */
   public long size = -1;

   public String checksum = null;

   public String toString() {
      return "Update from " + fromVersion + " to " + toVersion + ", size " + size + " checksum " + checksum;
   }

}
