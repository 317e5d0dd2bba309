/*
 * Describes one address or server icon; owner points back to the UpdateEntry it was parsed from.
 */
package app.update;

import java.net.URL;

public class UpdateLink {

   public URL linkUrl;

   public URL iconUrl;

   public String name;

   public UpdateEntry owner;

   public boolean isIcon = false;

   public String toString() {
      return name + " at " + linkUrl + " " + iconUrl;
   }

}
