/*
 * Locates the updater jar under the lib folder of the working directory, and derives an
 * application library location from a resource URL.
 */
package app.updater;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Get the path to 'autoupdate.jar' and to the application library.
 */
public class LibraryPaths
 {
  public static String getAutoUpdatePath()
   {
      String appFolder = System.getProperty("user.dir");
      File f = new File(appFolder+File.separator+"lib");
      return f.getAbsolutePath()+File.separator+"autoupdate.jar";
    }
    
   /** Get the path to library. 
    */ 
   public static String getLibraryPath(URL resource)
    { 
     URL base = resource;
      
      String external = base.toExternalForm();
      String path = null; 
     // A resource counts as inside a jar when its URL starts with jar: or contains .jar! after its
     // first character.
     boolean isJarInFile = (external.indexOf(".jar!") > 0)||(external.startsWith("jar:"));
     if (isJarInFile)
      { try
          { URL url = new URL(base,"/");
            path = url.getFile();
            if (path.endsWith("!/"))
             { path = path.substring(0,path.length()-2);
            }
          }
         catch (Exception x)
          { x.printStackTrace();
          }
       }
      else
       { path = external;
       }
      
     // Drops file: and the following slash, leaving opt/app/lib/app.jar. The existence check below
     // retries with a leading slash and URL decoding, which turns %20 into spaces.
     if (path.startsWith("file:"))
      { path = path.substring("file:".length()+1);
      }
     
     File lib = new File(path);
     if (!lib.exists())
      { try
         { lib = new File("/"+URLDecoder.decode(path,"UTF-8"));
         }
        catch (UnsupportedEncodingException x2)
         { lib = new File("/"+path,"UTF-8"); 
         }
      }
        
     if (!isJarInFile)
      { // not inside a jar: climb up three directory levels
         // For a loose class file, three levels are removed from the resource path, so the
         // resource must lie at least three levels deep.
         lib = lib.getParentFile().getParentFile().getParentFile();   
      }

     if (!lib.exists())
      { System.out.println("PANIC: no library "+lib.getAbsolutePath()+" as from "+ resource.toExternalForm());
      }
     
     return lib.getAbsolutePath();
   } 
     
 }
