/*
 * Decides which files the directory comparison skips: scripts, backups and editor files by name,
 * named update jars, and anything directly inside certain folders. isExcludedPath checks a whole
 * path string case-sensitively and also drops .properties files and anything under a /CVS/
 * segment. isExcludedFile checks only the lower-cased file name and the name of the immediate
 * parent folder.
 */
package app.updater;

import java.io.File;

/** Exclude filter 
 * @see DirectoryDiff
 */ 
public class ExcludeFilter
 {   /** Exclusion test. */
     public static boolean isExcludedPath(String path)
      { 
        if (path.endsWith(".bat"))
         { return true;
         }
        if (path.endsWith(".sh"))
         { return true;
         }
        if (path.endsWith(".properties"))
         { return true;
         }  
        // A tilde anywhere in the path excludes it, even inside a directory name.
        if (path.indexOf('~') >= 0) 
         { return true;
         }
         
        // Exclude backups.
        if (path.endsWith(".bak"))  
         { return true;
         }
                            
        if (path.endsWith(".jbx"))
         { return true;
         } 
          
        if (path.indexOf("/CVS/") >= 0)
         { return true;
         } 
        return false;
      }
      
     /** Exclusion test. */
     public static boolean isExcludedFile(File file)
      { 
        // Only the file name is lower-cased, so Setup.SH is excluded here. The parent folder names
        // below must match exactly, so cvs is not treated as CVS.
        String filePath = file.getName().toLowerCase();
        if (filePath.endsWith(".bat"))
         { return true;
         }
        if (filePath.endsWith(".sh"))
         { return true;
         } 
        if (filePath.indexOf('~') >= 0) // exclude some backups
         { return true;
         }
         
        // Exclude backups.
        if (filePath.endsWith(".bak")) 
         { return true;
         }                            
        if (filePath.endsWith(".jbx"))
         { return true;
         } 
        if(filePath.equals("autoupdate.jar"))
         { return true;
         }
        if(filePath.equals("autoupdatesx.jar"))
         { return true;
         }
         
        File parent = file.getParentFile();
        if (parent!=null)
         { if (parent.getName().equals("CVS"))
            { return true;
            }  
           if (parent.getName().equals("Log"))
            { return true;
            } 
           if (parent.getName().equals("Cache"))
            { return true;
            } 
                     
           if (parent.getName().equals("jre"))
            { return true;
            }
           if (parent.getName().equals("autooutdate"))
            { return true;
            }
          }    
        return false;
      }
   
 }
