/*
 * Turns an update XML stream into an announcement, a list of UpdateEntry objects and a shared,
 * sorted set of icon links. parse3 calls the inherited parse, which reads the whole stream, builds
 * the DOM and calls parseDocument. parseDocument takes the first "updates" element and hands each
 * direct "update" child to parseUpdate, which in turn passes "address" children to parseAddress.
 * Most failures are logged or swallowed rather than thrown, so callers can get a partly filled
 * manifest. logUpdates prints the result at debug level.
 */
package app.update;

import app.logging.LogConfig;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  UpdateManifest models update data
 * after parsing it from the xml above.
 *
 */

public class UpdateManifest extends XmlDocumentReader {

   public String announcement = "";

   /** update entries */

   public ArrayList updates = new ArrayList();

   private static Logger logger = LogConfig.getLogger(UpdateManifest.class);

//========================================================================
//=
//= I N T R I N S I C S  
//=
//========================================================================


   public static UpdateManifest parse3( InputStream xmlSource ){

      UpdateManifest um = new UpdateManifest();

      try {
         // An exception from reading, building or parseDocument stops parsing; um keeps whatever
         // entries were added before it.
         um.parse(xmlSource);
      } catch (Exception ignored) {
         logger.warn( ignored.getMessage() );
      }

      return um;
   }

//========================================================================
//=
//= S T R U C T U R E  
//=
//========================================================================

   /** server icons */
   public TreeSet icons = new TreeSet( new Comparator(){
      public int compare(Object o1, Object o2) {
         UpdateLink ul1 = (UpdateLink) o1;
         UpdateLink ul2 = (UpdateLink) o2;
         // Icons are ordered and deduplicated by the text of iconUrl, so an icon whose url matches
         // one already added, even from another update, is dropped. parseUpdate only adds icons
         // whose iconUrl was built.
         return((ul1.iconUrl).toExternalForm()).compareTo(ul2.iconUrl.toExternalForm() );
      }
   } ) ;

   /**
    * Method parseDocument.
    * @param doc
    * @throws Exception
    */
   public void parseDocument( Document doc )
   throws Exception
   {
      if(doc==null) {return;}

      // Without an "updates" element header is null; getValue copes with that, but
      // header.getChildNodes() then throws out of parseDocument.
      Node header = doc.getElementsByTagName( "updates" ).item( 0 );

      // Path "announcement/#text" walks to the announcement child, then to its text node, and
      // returns that node's value.
      announcement = getValue(header , "announcement/#text");
      if (announcement!=null) {  announcement = announcement.trim();  }

      NodeList nl = header.getChildNodes();

      for (int i = 0; i < nl.getLength(); i++) {
         Node n = nl.item(i);

         if ( n.getNodeName().equals("update" )) {
            parseUpdate(n);
        }
      }

   }

//========================================================================
//=
//= U P D A T E  
//=
//========================================================================

   void parseUpdate(Node update) {
      try {
         UpdateEntry ue = new UpdateEntry();

         // A path token starting with "&" reads the named attribute of the update element itself.
         ue.fromVersion = getValue(update, "&from");
         ue.toVersion = getValue(update, "&to");
         // A missing or non-numeric size gives -1; the word "unbounded" gives Integer.MAX_VALUE.
         ue.size = getInt(update, "&size", -1);
         ue.checksum = getValue(update, "&checksum");

         ue.releaseNote = getValue(update , "releaseNote/#text");
         if (ue.releaseNote!=null) {  ue.releaseNote = ue.releaseNote.trim();  }

         // parse icons for servers

         NodeList iconList = update.getChildNodes();
         for (int i = 0; i < iconList.getLength(); i++) {
            Node icon = iconList.item(i);

            if ( icon.getNodeName().equals("icon") ) {

               UpdateLink iconLink = new UpdateLink();
               try {
                  // A missing url attribute makes getValue return null, so the URL constructor
                  // throws and continue skips this icon.
                  iconLink.iconUrl = new URL(getValue( icon , "&url" ));
               }
               catch(Exception e) {
                  // icons without a valid url are skipped
                  continue;
               }
               try {
                  iconLink.linkUrl = new URL(getValue( icon , "&hyperlink" ));
               }
               catch(Exception e) {
                  // unrequired item in xml, not an issue
               }
               iconLink.isIcon = true;
               iconLink.owner = ue;

               // Only the hyperlink text goes into iconLinks, so equal hyperlinks collapse in the
               // TreeSet.
               if (iconLink.linkUrl != null) {
                  ue.iconLinks.add(iconLink.linkUrl.toExternalForm());
               }

               icons.add( iconLink );
            }
         }

         // The entry is listed before its addresses are read; parseAddress fills ue in place. An
         // exception earlier in this try leaves the entry out.
         updates.add(ue);

         NodeList nl = update.getChildNodes();

         for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);

            if (n.getNodeName().equals("address")) {
                parseAddress(ue, n);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }


//========================================================================
//=
//= E L E M E N T S  
//=
//========================================================================

   public void parseAddress(UpdateEntry ue,  Node address) {
      // invalid addresses are skipped

      UpdateLink link = new UpdateLink();
      try {
         link.name = getValue( address, "#text" );
         link.linkUrl = new URL(getValue( address, "&url" ));
         // An address with no text or only blank text is named after the host of its url.
         if (link.name==null || link.name.trim().length()==0) {
            link.name = link.linkUrl.getHost();
         }
         String icon = getValue( address, "&icon" );
         // A relative icon value is resolved against linkUrl; if it fails, the link is still kept
         // without an icon.
         if (icon!=null) {  link.iconUrl = new URL(link.linkUrl, icon); }
      } catch(Exception e) { }

      // linkUrl stays null only when the url attribute was missing or malformed, and then the
      // address is skipped.
      if (link.linkUrl!=null) {
         link.owner = ue;
         ue.addresses.add(link);
       }
     }

   public void logUpdates() {

      if ( logger.isDebugEnabled() ) {
         logger.debug( "Announcement: " +  announcement);

         logger.debug( "Updates");
         for (int i=0; i<updates.size(); i++) {
            UpdateEntry ue = (UpdateEntry) updates.get(i);

            if ( ue.releaseNote != null ) { logger.debug("  (" + ue.releaseNote + ")" ); }
            for (int j=0; j<ue.addresses.size(); j++) {
                Object addr = ue.addresses.get(j);
                logger.debug( "        " + addr);
            }
         }
         // Icons are printed in the set's url order, not grouped by update.
         for( Object ui : icons  ){
            logger.debug( "    icon " + ui);
         }
      }
   }

}
