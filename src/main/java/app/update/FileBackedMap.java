package app.update;

import app.logging.LogConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

/**
 * FileBackedMap implements Map of Serializable objects mapped to file storage in disk files.
 * typical reference to it looks like:
 * <br/>   FileBackedMap imageCache = FileBackedMap.getInstance( "MyStore" );
 * <br/>   Vector vv = (Vector) imageCache.loadObject( "Primary-Image" );
 *
 */

public class FileBackedMap implements Map, Serializable {

   private static Logger logger = LogConfig.getLogger( FileBackedMap.class );

   private static final String INDEX_SUFFIX = ".idx";
   private static final String DATA_SUFFIX = ".ctt";

   // name of the cache and of the files
   String name = null;
   // full path of the files, without extension
   transient String basePath = "";

   transient RandomAccessFile dataFile = null;

   transient Map index = null;
   transient WeakHashMap cache = new WeakHashMap();

   public static Map instances = new TreeMap();
   static CRC32 crc = new CRC32();

   /** Classes the index and data files may hold: the index, its entries and the cached values */
   private static final ObjectInputFilter CACHED_CLASSES = ObjectInputFilter.Config.createFilter(
      "java.util.TreeMap;app.update.FileBackedMap*;java.lang.*;javax.swing.ImageIcon*;javax.accessibility.*;!*");

   /** Maximum age in days of an entry returned by loadObject */
   private int  maxAgeDays = Integer.MAX_VALUE;   

//========================================================================
//=
//= I N T R I N S I C S  
//=
//========================================================================

   private FileBackedMap() {
   }

   /**
    * constructor
    * @param name
    */
   private FileBackedMap(String name) {
      this();
      this.name = name;
      logDebug("Creating " + this.name);
   }

   /** Obtain the instance. A name is required for referencing the filybase within the disk*/

   public static FileBackedMap getInstance(String name) {
      FileBackedMap fbmi = (FileBackedMap) instances.get(name);
      if (fbmi != null) {
         fbmi.logDebug("Reusing " + name);
         return fbmi;
      } else {
         FileBackedMap newFbmi = new FileBackedMap(name);
         instances.put(name, newFbmi);
         return newFbmi;
      }
   }

   public boolean containsKey(Object o) {

      try {
         openFiles();
         return index.containsKey(o);        
      } catch (Exception e) {
         printError(e);
      }
      return false;
   }

   /**
    * Method keySet.
    * @return Set
    */
   public Set keySet() {

      try {
         openFiles();
         return index.keySet();        
      } catch (Exception e) {
         printError(e);
      }
      return null;

   }
   
   /**
    * Method putValue.
    * @param sKey
    * @param oValue
    * @return Object
    */

   public synchronized Object putValue(String sKey, Object oValue) {

      try {
         openFiles();

         CacheEntry ce = (CacheEntry) index.get(sKey);
         if (ce == null) {
            ce = new CacheEntry();
            ce.dataPosition = dataFile.length();
            index.put(sKey, ce);
            logDebug("Adding " + sKey);
         } else {
            logDebug("Repleacing "  + sKey + ", aged " + ce.ageDays() + " days");
            ce.touch();
            ce.dataPosition = dataFile.length();
         }

         // go to the end of the data file to write the object
         // this becomes ce.dataPosition

         dataFile.seek(dataFile.length());
         new ObjectOutputStream(new RandomAccessOutputStream(dataFile)).writeObject(oValue);
         saveIndex();
      } catch (IOException ioe) {
         ioe.printStackTrace();
         if ((ioe != null) && (ioe.getMessage().indexOf("Bad file") >= 0)) {
            clear();
         }
      } catch (Exception e) {
         logDebug("PROBLEM: Cannot put " + sKey);
         printError(e);
      }
      cache.put(sKey, oValue);
      return oValue;
   }

   /**
    * Method saveIndex.
    * @throws Exception
    */

   private void saveIndex() throws Exception {
      ObjectOutputStream oos =
         new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(basePath + INDEX_SUFFIX), 8000));
      oos.writeObject(index);
      oos.flush();
      oos.close();
   }

   /**
    * Method loadObject.
    * @param sKey
    * @return Object
    */
   public synchronized Object loadObject(String sKey) {

      long nCurrentPosition = -17;
      long nRequiredPosition = nCurrentPosition;
      CacheEntry ce = null;
      Object oResult = cache.get(sKey);

      try {

         openFiles();

         ce = (CacheEntry) index.get(sKey);
         if (ce == null) {  return null;  }

         if (ce.ageDays() > maxAgeDays) {
            logDebug(sKey + " in " + name + " at " + basePath +
               " has age "  + ce.ageDays() + " days. Too old, ignored.");
            return null;
         }

         if (oResult == null) {
            nCurrentPosition = dataFile.getFilePointer();
            nRequiredPosition = ce.dataPosition;

            long nJump = nRequiredPosition - nCurrentPosition;

            if (nJump != 0) {
               if ((nJump > 0) && (nJump < Integer.MAX_VALUE)) {
                  dataFile.skipBytes((int) nJump);
               } else {
                  dataFile.seek(ce.dataPosition);
               }
            }

            ObjectInputStream ois = new ObjectInputStream(new BufferedRandomAccessInputStream(dataFile));
            ois.setObjectInputFilter(CACHED_CLASSES);
            oResult = ois.readObject();
            logDebug(sKey + " aged " + ce.ageDays() + " loaded");
         }

      } catch (InvalidClassException ice) {

         logDebug("Local class not compatible for " + sKey);
         String sError = ice.getMessage();
         if (sError != null) {  logDebug(sError); }
         return null;

      } catch (Exception e) {

         if (ce != null) {
            logDebug("PROBLEM: Cannot get " + sKey + " pos " + ce.dataPosition);
         } else {
            logDebug("R=null");
         }

         printError(e);

         return null;
      }

      Object obj = oResult;
      if (obj!=null) {
         logDebug(obj.getClass().getName());
      } else {
         logDebug("NULL!!!");
      }

      // empty arrays and collections are treated as a cache miss
      try {
         if ((Array.getLength(obj) == 0)) {
            logDebug("Zero size array ignored for " + sKey);
            return null;
         }
         return oResult;
      } catch (Exception e) {
         if (obj instanceof Collection) {
            try {
               if (((Collection) obj).size() == 0) {
                  logDebug("Zero size collection ignored for " + sKey);
                  return null;
               }
            } catch (Exception e2) {
            }
         }
      }
      return oResult;
   }

   /**
    * Method openFiles.
    * @throws Exception
    */
   void openFiles() throws Exception {

       // the cache files are kept in the temp directory
       File temp_1 = File.createTempFile("aupTemporaryFile", "b12345");
       File launchPath = temp_1.getParentFile();
       temp_1.delete();

       String basePathName = launchPath.getAbsolutePath();

         if (!basePathName.endsWith("/") 
          && !basePathName.endsWith("\\") 
          && !basePathName.endsWith(File.separator))
         {
           basePathName = basePathName + File.separator;
         }

         basePathName = basePathName + name;

         // if we just opened, dont open again.

         if ( index != null && basePathName.equals( basePath ) ) { return; }

         File iFile = new File( basePathName + INDEX_SUFFIX );
         if (!iFile.exists()) {
            // new cache
            index = new TreeMap();
            logDebug( " creating " );
         } else {
            // existing cache
            FileInputStream fis = null;
            try {
               fis = new FileInputStream( iFile );
               ObjectInputStream ois = new ObjectInputStream(fis);
               ois.setObjectInputFilter(CACHED_CLASSES);
               index = (Map) (ois.readObject());
               ois.close();
               fis.close();
            } catch (Exception e) {
               System.out.println( "Cant read " + iFile.getAbsolutePath() );
               e.printStackTrace();
               
               if (fis != null) { fis.close(); }
               index = new TreeMap();
               printError(e);
            }
         }

         File tFile = new File( basePathName + DATA_SUFFIX );
         dataFile = new RandomAccessFile( tFile, "rw" );

         basePath = basePathName;
   }

   /**
    * Method size.
    * @return int
    */
   public int size() {

      try {
         openFiles();
         return index.size();        
      } catch (Exception e) {
         printError(e);
      }
      return 0;
   }

   /**
    * Method isEmpty.
    * @return boolean
    */
   public boolean isEmpty() {

      try {
         openFiles();
         return (index.size() == 0);        
      } catch (Exception e) {
         printError(e);
      }

      return true;
   }

   /**
    * Method containsValue.
    * @param value
    * @return boolean
    */
   public boolean containsValue(Object value) {
      throw new UnsupportedOperationException( "Method containsValue() not yet implemented for " + getClass().getName() );
   }

   /**
    * Method remove.
    * @param key
    * @return Object
    */
   public synchronized Object remove(Object key) {

      try {
         openFiles();
         index.remove(key);
         cache.remove(key);
         saveIndex();        
      } catch (Exception e) {
         printError(e);
      }
      logDebug("Removed " + key);
      return null;
   }

   /**
    * Method putAll.
    * @param map
    */
   public void putAll(Map map) {
      Set s = map.keySet();
      Object key = null;
      Iterator i = s.iterator();
      while (i.hasNext()) {
         key = i.next();
         putValue(key.toString(), map.get(key));
      }
   }

   /**
    * Method clear.
    */
   public void clear() {

      try {
         openFiles();
         index.clear();
         cache.clear();
         dataFile.close();
         index = null;
         dataFile = null;
         File idx = new File(basePath + INDEX_SUFFIX);
         File ctt = new File(basePath + DATA_SUFFIX);
         if (idx.exists() || ctt.exists()) {
            idx.delete();
            ctt.delete();
            logDebug(name + " at " + basePath + " DELETED.");
         }

         // the instances table is not cleared,
         // later its name will be reused

      } catch (Exception e) {
         printError(e);
      }
      basePath = "";
   }

   /**
    * Method values.
    * @return Collection
    */
   public Collection values() {
      throw new UnsupportedOperationException( "Method values() not yet implemented for " + getClass().getName() );
   }

   /**
    * Method entrySet.
    * @return Set
    */
   public Set entrySet() {
      throw new UnsupportedOperationException( "Method entrySet() not yet implemented for " + getClass().getName() );
   }

   /**
    * Compares the specified object with this map for equality. 
    */
   public boolean equals(Object other) {
      try {
         return (name.equals(((FileBackedMap) other).name));
      } catch ( Exception e) {
         printError( e );
         return false;
      }
   }

/**
 * Fulfilment of Map contract
 */

   public Object get(Object key) {
      return loadObject(key.toString());
   }
   public Object put(Object key, Object value) {
   return putValue(key.toString(),value);  }

/**
 * lookup
 * @param sKey
 * @return Object
 */
   public Object lookup(String sKey) {
      return loadObject(sKey);
   }

   /**
    * putObject
    * @param sKey
    * @param oValue
    */
   public void putObject(String sKey, Object oValue) {
      putValue(sKey, oValue);
   }

   /**
    * Always returns null.
    * @throws ObjectStreamException
    */
   Object serialReplacement() throws ObjectStreamException {
      return null;
   }
//========================================================================
//=
//= C L A S S E S  
//=
//========================================================================


   /**
    *  Defines Objects to be placed in cache indexex . . .
    */

   class CacheEntry implements Serializable {

      long createdTime;
      long dataPosition;

      CacheEntry() {
         touch();
         dataPosition = -1;
      }

      int ageDays() {
         return (int) ((System.currentTimeMillis() - createdTime) / (86400 * 1000L));
      }

      void touch() {
         createdTime = System.currentTimeMillis();
      }
   }

   //========================================================================
   //=
   //= C U S T O M S  
   //=
   //========================================================================

   /**
    * RandomAccessFile going through a buffereed inut ADAPTER  . . . .
    */

   class BufferedRandomAccessInputStream extends InputStream {

      /**
       * Field input.
       */
      InputStream input = null;

      /**
       * Constructor for BufferedRandomAccessInputStream.
       * @param file
       */
      public BufferedRandomAccessInputStream(RandomAccessFile file) {
         input = new BufferedInputStream(new RandomAccessInputStream(file), 1000);
      }

      /**
       * Method read.
       * @return int
       * @throws IOException
       */
      public int read() throws IOException {
         return input.read();
      }

   }

   /**
    * InputStream reading from a RandomAccessFile
    */
   class RandomAccessInputStream extends InputStream {

      /**
       * Field file.
       */
      RandomAccessFile file = null;

      /**
       * Constructor for RandomAccessInputStream.
       * @param file
       */
      public RandomAccessInputStream(RandomAccessFile file) {
         super();
         this.file = file;
      }

      /**
       * Method read.
       * @return int
       * @throws IOException
       */
      public int read() throws IOException {
         return file.read();
      }

      /**
       * Method read.
       * @param b
       * @return int
       * @throws IOException
       */
      public int read(byte[] b) throws IOException {
         return read(b, 0, b.length);
      }

      /**
       * Method read.
       * @param b
       * @param off
       * @param len
       * @return int
       * @throws IOException
       */
      public int read(byte[] b, int off, int len) throws IOException {
         long nStartPos = file.getFilePointer();
         try {
            file.readFully(b, off, len);
            return len;
         } catch (Exception e) {
            file.seek(nStartPos);
            return super.read(b, off, len);
         }
      }
   }

   /**
    * Random access with outgoing serialization  . . .
    */

   class RandomAccessOutputStream extends OutputStream {

      /**
       * Field file.
       */
      RandomAccessFile file = null;

      /**
       * Constructor for RandomAccessOutputStream.
       * @param file
       */
      public RandomAccessOutputStream(RandomAccessFile file) {
         super();
         this.file = file;
      }

      /**
       * Method write.
       * @param b
       * @throws IOException
       */
      public void write(int b) throws IOException {
         file.write(b);
      }

   }

//========================================================================
//=
//= H E L P E R S  
//=
//========================================================================

   /**
    * Method logDebug.
    * @param s
    */
   public void logDebug(String s) {
      if (logger.isDebugEnabled()) {
         logger.debug(s);
      }
   }

   /**
    * Method checksum.
    * @param sPath
    * @return long
    */
   public static long checksum(String sPath) {
      crc.reset();
      crc.update(sPath.getBytes());
      return crc.getValue();
   }

//========================================================================
//=
//= T E S T I N G  
//=
//========================================================================

   /**
    * Method runDemo.
    * @param args
    */
   public static void runDemo(String[] args) {

      FileBackedMap cache = FileBackedMap.getInstance("Test");

      System.out.println("I1=" + cache.loadObject("I1"));
      System.out.println("I2=" + cache.loadObject("I2"));
      System.out.println("I3=" + cache.loadObject("I3"));

      System.out.println("must not fine " + cache.loadObject("not present"));

      cache.putValue("I1", "III1 content");
      cache.putValue("I2", "III2 content");
      cache.putValue("I3", "III3 content");
      cache.putValue("I2", "III2Replaced content");

   }

//========================================================================
//=
//= L O G G I N G  
//=
//========================================================================

   /**
    * Method printError.
    * @param e
    */
   private void printError(Exception e) {
      e.printStackTrace();
   }

   /**
    * Limits the age in days of the entries returned by loadObject.
    * Entries cached longer ago than this limit give a cache miss. */
   public void setMaxAgeDays( int days ) {
      maxAgeDays = days;
   }

   public int getMaxAgeDays(){ return maxAgeDays; }

}
