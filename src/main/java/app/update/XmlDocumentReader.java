package app.update;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This is a base class for the conversion of a well-formatted XML into an application representation
 * of the whole or part of it into hierarchical Java Objects.
 *
 */

public abstract class XmlDocumentReader {


//========================================================================
//=
//= A B S T R A C T
//=  
//========================================================================

   /**
    * This method is intended to be implemented by derived types to perform move of data from the
    * xml document to the hierarchical bean. The getValue() and findNode() is used by the derived
    * class implementation of this method to find values within the xml dom tree for
    * assigning objects and primitive typesin it.
    * @param doc the parsed document
    * @exception Exception
    */
   public abstract void parseDocument( Document doc ) throws Exception;

   transient Node cachedNode = null;

   public static int unboundedSize = Integer.MAX_VALUE;

//========================================================================
//=
//= I N T R I N S I C S  
//=
//========================================================================

   /** Resolves a '/' separated path of child names; a token starting with '&amp;' reads an attribute. Returns null if nothing is found. */

   public String getValue( Node n, String path ) {

      if ( n == null ) { return null; }
      Node childNode = n;
      StringTokenizer st = new StringTokenizer( path , "/" );
      while( st.hasMoreTokens() ) {
         if (childNode==null) {  return null;       }
         String token = st.nextToken();
         if (token.startsWith( "&" )) {  return getAttribute( childNode , token.substring( 1 ) ); }
         childNode = getChild( childNode, token );
      }

      if (childNode != null) {  return childNode.getNodeValue();  }
      return null;
   }

   /**
    * Returns the value at path, or the value at the fallback path if the first one is missing.  */
   public String getValueOrFallback( Node n, String path,  String fallback ) throws Exception{
      String redirection = null;
      try {     redirection = getValue( n, path ); } catch(Exception e) {}
      if( redirection !=null){ return redirection; }
      return getValue( n, fallback );
   }

   public Node getChild(Node baseNode, String sName) {
      if (baseNode ==null) {  return null; }
      Node oeChild = baseNode.getFirstChild();
      while (oeChild!=null) {
         if (nameMatches(oeChild, sName)) {  return oeChild; }
         oeChild = oeChild.getNextSibling();
      }
      return null;
   }

   /**
    *  Depth-first search for the first node matching names from position on; the result is kept in cachedNode.
    */
    public Node findNodeRecursive(Node baseNode, String[] names, int position) {
      if (cachedNode!=null){  return  cachedNode; }
      if (position == names.length) {
         cachedNode = baseNode;
         return cachedNode;
      }
      if (baseNode==null) { return null; }

      Node oeChild = baseNode.getFirstChild();
      while(oeChild!=null) {
         if (nameMatches(oeChild, names[position])) {
            findNodeRecursive(oeChild, names, position+1);
         }
         oeChild = oeChild.getNextSibling();
      }
      return cachedNode;
   }

   public Node findNode(Node baseNode, String path) {
      if (baseNode==null) {  return null;  }
      cachedNode = null;
      StringTokenizer st = new StringTokenizer( path , "/" );
      String[] sNames = new String[st.countTokens()];
      for (int i=0; st.hasMoreTokens(); i++) {
         String sName = st.nextToken();
         sNames[i]=sName;
      }

      findNodeRecursive(baseNode, sNames, 0);
      return cachedNode;
   }

//========================================================================
//=
//= H E L P E R S  
//=
//========================================================================

    private String getAttribute( Node n , String sName ) {
      NamedNodeMap nnm = n.getAttributes();
       for (int i = 0; i < nnm.getLength(); i++) {
         Node attribute= nnm.item(i);
         if (nameMatches(attribute, sName)) {
            return attribute.getNodeValue();
         }
      }
      return null;
    }

   /**
    * this method is used by the other lookups
    * ( value, getAttribute ) to compare node names
    */
   public boolean nameMatches(Node oe, String sName) {
      return oe.getNodeName().equals(sName);
   }

   public static final String stripPrefix ( String input ) {
       int i = input.indexOf( ':' );
       if (i>0) {  input = input.substring(i+1); }
       return input;
   }

//========================================================================
//=
//= W R A P P E R S  
//=
//========================================================================

   public int getInt(Node n , String path, int nDefault) {
      try {
         String valueString = getValue ( n , path );
         if (valueString==null) {  return nDefault;  }
         if (valueString.equals("unbounded")){ return unboundedSize; }
             // in any case throws NumberFormatException :
          return Integer.parseInt( valueString.trim() );
         } catch (Exception e) {
         e.printStackTrace();
         return nDefault;
      }
   }


   public String getValueOrDefault(Node n, String sName, String sDefault)
   {
      try {
         String sValue = getValue ( n , sName );
         if (sValue==null) {  return sDefault;  }
         return sValue;
      } catch (Exception e) {
         e.printStackTrace();
         return sDefault;
      }
   }

//========================================================================
//=
//= P A R S E R
//=  
//========================================================================

    public void parse( InputStream bis ) throws Exception {
      byte[] xml = readAll(bis);
      parseDocument( buildDocument( xml ) );
   }

   protected byte[] readAll( InputStream bis  )
   throws Exception
   {
      int chunkSize = 8000;
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      byte[] xmlChunk = new byte[chunkSize];

      for(;;) {
         int justRead = bis.read(xmlChunk);
         if (justRead<=0) {break;}
         os.write( xmlChunk , 0 , justRead );
      }

      os.flush();
      os.close();
      return os.toByteArray();
   }

   protected org.w3c.dom.Document buildDocument( byte[] ba ) throws Exception {

      ByteArrayInputStream bais = new ByteArrayInputStream(ba);
      Document doc = null;

      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = null;
      try {

         docBuilderFactory.setValidating( false );
         docBuilderFactory.setIgnoringComments( true );
         docBuilderFactory.setNamespaceAware( true );
         // external entities and DTDs are not loaded
         docBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
         docBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
         docBuilderFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );

         docBuilder =
            docBuilderFactory.newDocumentBuilder();

         doc = docBuilder.parse(bais);

         return doc;

      } catch (Exception e) {
         throw new Exception("The VPN-X update package for this platform is not ready.", e);
      }
    }

}
