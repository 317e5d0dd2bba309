package fileutil;

import app.logging.LogConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import app.settings2.PropertyStore;

import org.apache.log4j.Logger;

/**
* This class contains all the file utility methods required to copy file and directory, delete files etc.
*/
public class FileUtils
{
   private static Logger logger = LogConfig.getLogger(FileUtils.class);

   /**
    * Copy a file from source to destination
    * @param sourceFile the source file
    * @param destination the destination file
    */
   public static void copyFileTo(File sourceFile, File destination) throws Exception
   {
      FileUtils.copyFile(sourceFile.getAbsolutePath(), destination.getAbsolutePath());
   }
   
   /**
    * Copy a file from source to destination
    * @param source the path of source file
    * @param destination the path of destination file
    */
   public static void copyFile(String source, String destination) throws Exception
   {
      File f = new File(source);
      // A missing source is logged and the method returns normally, so callers see no exception.
      if(!f.exists())
      {
         FileUtils.logger.error("The source file does not exist.");
         return;
      }
       
      FileInputStream src = new FileInputStream(source);
      // Creates the destination file or truncates an existing one; its parent directory must
      // already exist.
      FileOutputStream dest = new FileOutputStream(destination);
      try
      {
         int len = 0;
         byte[] byTemp = new byte[1024];
         while ((len = src.read(byTemp)) != -1)
         {
            // Writes only len bytes, since the last read may fill the buffer partly.
            dest.write(byTemp, 0, len);
         }
      }
      catch(Exception e)
      {
         throw e;
      }
      finally
      {
         if (src != null)
         {
            src.close();
         }
         if (dest != null)
         {
            dest.close();
         }
      }
   }
   
   /**
    * Copy the files according to the update file list
    * @param source the path of source file
    * @param destination the path of destination file
    * @param updateListName the update file
    * @return false if the update file list is missing, otherwise true
    */
   public static boolean copyDirectoryByUpdateList(String source, String destination, String updateListName, boolean isThrowException) throws Exception
   {
      // An empty destination means the process working directory (user.dir).
      if(destination.equals(""))
      {
         destination = System.getProperty("user.dir");
      }
      
      File configFile = null;
      
      // The list file is looked up relative to the working directory. Without it nothing is copied
      // and false is returned.
      configFile = new File("updateFileDirList");
      if(!configFile.exists())
      {
         FileUtils.logger.error("Can't find the update file list");
         return false;
      }
      
      Properties prop = PropertyStore.getInstance("updateFileDirList").loadProperties();
      
      Exception exception = null;
     
      File[] file = (new File(source)).listFiles();//in SourceFolder
      
      for (int i = 0; i < file.length; i++)
      {
         File cfile = file[i];
         
         String childrenName = cfile.getName();
         // Each top-level entry's property, keyed by its name, gives the parent directory it is
         // copied into. Unlisted names go under destination. For example, lib=/opt/app sends
         // source/lib to /opt/app/lib.
         String value = prop.getProperty(childrenName, destination);
         
         if (cfile.isDirectory())
         {
            try
            {
               FileUtils.copyDirectory(cfile.toString(), value+File.separator+childrenName);
            }
            catch (Exception e)
            {
               // With isThrowException false, copying continues past failures, and the last one is
               // thrown after the loop.
               exception = e;
               FileUtils.logger.error(e);
               if (isThrowException)
               {
                  throw e;
               }
            }
         }
         else
         {
            try
            {
               FileUtils.copyFile(cfile.toString(), value+File.separator+childrenName);
            }
            catch (Exception e)
            {
               exception = e;
               FileUtils.logger.error(e);
               if (isThrowException)
               {
                  throw e;
               }
            }
         }
      }
      
      if (null != exception)
      {
         throw exception;
      }
      
      return true;
   }
   
   /**
    * Copy the directory to the destination
    * @param source the path of source directory
    * @param destination the path of destination directory
    */
   public static boolean copyDirectory(String source, String destination)
   {
      try
      {
         if (destination.equals(""))
         {
            destination = System.getProperty("user.dir");
         }
         
         File dest = new File(destination);//destination not exist 
         if (!dest.exists())
         {
            // mkdir creates only the last path level. A failure is just logged, and copying is
            // still attempted.
            if (!dest.mkdir() )
            {
               FileUtils.logger.error("Destination dirctory do not exist and create new one unsuccessfully!");
            }
         }
         
         File[] file = (new File(source)).listFiles();
         int leg = file.length;
         String name = "";
         String excludsFiles = "";
         int filesNum = 0;
         
         for (int i = 0; i < leg; i++)
         {
            if (! file[i].isDirectory())
            {
               FileUtils.copyFile(file[i].toString(), destination + "\\" + file[i].getName());
            }
            else 
            {
               // A failed subdirectory is logged and the rest of this level is still copied.
               if (!FileUtils.copyDirectory(file[i].getPath().toString(), destination+"\\"+file[i].getName().toString()))
               {
                  FileUtils.logger.warn("Copy subDirectory  error!");
               }
            }
         }
         
         return true;
      }
      catch (Exception e)
      {
         // Any exception aborts the current level and is reported as false rather than thrown.
         FileUtils.logger.error(e,e);
      }
      
      return false;
   }
   

   /**
    * 递归删除指定目录下所有文件
    * @param path 文件路径
    */
   public static void deletePath(String path,boolean deleteSelf){
      File fileOrDir = new File(path);
      
      deleteRecursively(fileOrDir, deleteSelf);
   }

   /**
    * 递归删除指定文件或目录下的所有文件。
    * @param fileOrDir
    */
   public static void deleteRecursively(File fileOrDir,boolean deleteSelf) {
      // Refuses any file-system root. The match against File.listRoots() ignores case, so "c:\"
      // matches "C:\".
      if(isRootFile(fileOrDir)){
         FileUtils.logger.error("Don't support delete root directory!Do it yourself.");
         return;
      }
      
      try {
         // Children are deleted first because File.delete() fails on a non-empty directory.
         if(fileOrDir.exists()&&fileOrDir.isDirectory()){
            String[] arr = fileOrDir.list();
            for(int i=0;i<arr.length;i++){
               File ff = new File(fileOrDir.getAbsolutePath()+"/"+arr[i]);
               
               if(!ff.exists()){
                  // An entry that vanishes between list() and this check stops the walk; the
                  // exception is caught and logged below.
                  throw new Exception("File("+ff.getAbsolutePath()+") not exist!");
               }
               
               if(ff.isFile())
                  ff.delete();
               else if(ff.isDirectory()){
                  deleteRecursively(ff,false);
               }
            }
            fileOrDir.delete();
            
         }else if(fileOrDir.exists()){
            fileOrDir.delete();
         }
         
      
      } catch (Exception e) {
         // Errors are only logged. Callers get no result and cannot tell whether anything remains.
         FileUtils.logger.error(e.getLocalizedMessage());
      }
      return;
   }

   public static boolean isRootPath(String path){
      File f = new File(path);
      return isRootFile(f);
   }
   
   public static boolean isRootFile(File f){
      File[] roots = File.listRoots();
      for(int i=0;i<roots.length;i++){
         // Absolute paths make relative input resolve against the working directory before
         // comparing.
         if(f.getAbsolutePath().equalsIgnoreCase(roots[i].getAbsolutePath())){
            return true;
         }
      }
      return false;
   }

   public static void main(String[] args){
      File[] l = File.listRoots();
      
      for(int i=0;i<l.length;i++){
         
      }
      
      // Prints true only where "c:/" resolves to a file-system root.
      System.out.println(""+isRootPath("c:/"));
   }
}
