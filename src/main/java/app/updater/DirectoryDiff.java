/*
 * Command-line tool that walks two directory trees in parallel and prints on the console which
 * same-named files differ. compareDirectories pairs children by name and kind. compareEntries
 * recurses into subdirectories, sends jar and zip files to an entry-by-entry comparison and sends
 * other files to a byte comparison. Files rejected by ExcludeFilter on either side are skipped.
 * All output goes through report, whose counter is reset for each compared entry, and the zip
 * comparison shares one buffer field, so calls on one instance must not overlap; compare holds the
 * instance lock.
 */
package app.updater;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Java standalone application that compares two application distributions.
 * Display the difference (files not equal) on the console.
 *An extremely simple file content comparison is carried out.
 */
public class DirectoryDiff
{
      /** Main entry point. No GUI.
          Output all difference on the console.
       */
      public static void main( String[] args )   
       {
         // Comparison runs only when exactly two arguments name existing directories; the usage
         // line is printed only for a wrong argument count.
         try
          { if (args.length==2)
             { 
              File sourceDirectory = new File( args[0] ); // old version
              File targetDirectory = new File( args[1] ); // new version
              
              if (sourceDirectory.exists() &&targetDirectory.exists()
                  &&sourceDirectory.isDirectory()&&targetDirectory.isDirectory())
               {  DirectoryDiff diff = new DirectoryDiff( sourceDirectory, targetDirectory );
                  diff.compare();
               }
             }
            else
             { System.out.println( "required parameters: old_version_folder new_version_folder output.jar" );
             }
          }
         catch (Exception x)
          { x.printStackTrace();}
          
         // Pauses five seconds before exiting whatever happened above; an interrupt ends the pause
         // early.
         try{ Thread.sleep(5000);}catch(InterruptedException x){} 
       }
 
      final File sourceDir;
      final File targetDir;  
      final File outputDir;
      final String sourcePath;
      final String targetPath;
      /**
       * Absolute paths are captured at construction, and this constructor leaves the output
       * directory null.
       */
      public DirectoryDiff(File sourceDirectory, File targetDirectory)
       {
         sourceDir = sourceDirectory;
         targetDir = targetDirectory;
         outputDir = null;
         
         sourcePath = sourceDir.getAbsolutePath();
         targetPath = targetDir.getAbsolutePath();
       }
             
      /**
       * Returns false after printing the stack trace if any step throws; true means the walk
       * finished, not that the trees are equal.
       */
      public synchronized boolean compare()
       {  
          try
          { compareDirectories( sourceDir, targetDir );
            return true;
           } 
          catch (Exception x)    
           { x.printStackTrace();
             return false;
           }
       }
      
      /**
       * Counts report calls since the last reset; report uses it to limit console output.
       */
      int messageCount = 0;
      
      void compareDirectories(File sourceDirectory, File targetDirectory)
       throws Exception  
       { 
         // Each missing directory is reported on its own before comparison of this pair stops.
         if (!sourceDirectory.exists())
          { report( sourceDirectory.getAbsolutePath()+" is missing.");
          }
         if (!targetDirectory.exists())
          { report( targetDirectory.getAbsolutePath()+" is missing.");
          }
         if (!targetDirectory.exists()||!sourceDirectory.exists())
          { return;
          }  
         
         if(!sourceDirectory.isDirectory()||!targetDirectory.isDirectory())
          { System.err.println("The old or new directory is not realy directory, please check.");
          }
         File sourceFiles[] = sourceDirectory.listFiles(); 
         File targetFiles[] = targetDirectory.listFiles();   

         // Each source child is checked against every target child. Only names present on both
         // sides with the same file-or-directory kind are compared, so a file that exists on only
         // one side is not reported here.
         for (int i=0; i<sourceFiles.length; i++) 
          { for (int j=0; j<targetFiles.length; j++)
             { if ( sourceFiles[i].getName().equals( targetFiles[j].getName() )
                    &&(sourceFiles[i].isDirectory()==targetFiles[j].isDirectory())
                    &&!ExcludeFilter.isExcludedFile(sourceFiles[i])
                    &&!ExcludeFilter.isExcludedFile(targetFiles[j])
                  )
                { compareEntries( sourceFiles[i], targetFiles[j] );
                }
             }
          }
       }
      
      void compareEntries(File sourceFile, File targetFile)
        throws Exception
       {
         report( "comparing " + sourceFile.getAbsolutePath() );
         // Resetting here gives each compared entry its own allowance of six full messages in
         // report.
         messageCount = 0;
         if(sourceFile.isDirectory()!=targetFile.isDirectory()) 
          { System.err.println("The old or new directory is not realy directory, please check.");
          }
         if ( sourceFile.isDirectory() )
          { compareDirectories( sourceFile, targetFile );  
          }
         else
          { String fileName = sourceFile.getName().toLowerCase();
            // Archives are detected by lower-cased extension, so App.JAR also goes to the zip
            // comparison.
            if (fileName.endsWith(".jar")||fileName.endsWith(".zip"))
             { compareZipFiles(sourceFile,targetFile);
             }
            else
             { compareFiles( sourceFile, targetFile );
             }
          }
        }
       
        void compareFiles( File sourceFile, File targetFile )
            throws Exception
         { 
           if (ExcludeFilter.isExcludedFile(sourceFile))
            { return;
            }
           if (ExcludeFilter.isExcludedFile(targetFile))
            { return;
            }
           if (!sourceFile.exists())
            { report(sourceFile.getAbsolutePath()+" is missing.");   
            }
           if (!targetFile.exists())
            { report(targetFile.getAbsolutePath()+" is missing.");  
            }
           if (!targetFile.exists()||!sourceFile.exists())
            { return;
            }
           // Different sizes end the check with one message; equal sizes lead to a byte-by-byte
           // read.
           try 
            { if (targetFile.length()!=sourceFile.length())
               { report("    other size "+sourceFile.getAbsolutePath()); 
                 return;
               }
              // Now lets check the content in a by byte manner, Quick ant dirty
              long length = targetFile.length();
              BufferedInputStream inp = new BufferedInputStream(new FileInputStream(targetFile)); 
              BufferedInputStream old = new BufferedInputStream(new FileInputStream(sourceFile)); 
           
              // Each differing byte position produces a report call, so output is limited only by
              // report's counter.
              for (long i=0L; i<length; i++)
               { if (inp.read()!=old.read())
                  { report("    same length, but different content for "+sourceFile.getAbsolutePath());  
                  }
               }  
              inp.close();
              old.close();
             }
            catch (IOException x)
             { x.printStackTrace();
             }    
         }
     
     /** Compare all the entries*/
     void compareZipFiles(File sourceFile, File targetFile)
          throws Exception
       {
          if (ExcludeFilter.isExcludedFile(sourceFile))
           { return;
           }
          if (ExcludeFilter.isExcludedFile(targetFile))
           { return;
           }
          if (!sourceFile.exists())
           { report(sourceFile.getAbsolutePath()+" is missing.");   
           }
          if (!targetFile.exists())
           { report(targetFile.getAbsolutePath()+" is missing.");
           }
          if (!targetFile.exists()||!sourceFile.exists())
           { return;  
           }
           messageCount = 0;
            
          // Running both directions reports entries missing from either archive; entries present
          // in both have their content compared in each pass.
          compareZipEntries(sourceFile, targetFile );  // enumerate old entries
          compareZipEntries(targetFile, sourceFile );   // enumerate new entries
       }

     void compareZipEntries(File sourceFile, File targetFile)
          throws Exception
       {
          if (ExcludeFilter.isExcludedFile(sourceFile))
           { return;
           }
          if (ExcludeFilter.isExcludedFile(targetFile))
           { return;
           }
          ZipInputStream zis = new ZipInputStream( new BufferedInputStream( new FileInputStream( sourceFile ) ) );
          
          while (true)
           { ZipEntry sourceZipEntry = zis.getNextEntry();
             if (sourceZipEntry==null) break; // no more entries to check
             
             // The target archive is reopened and scanned from its start for each source entry, so
             // the work grows with the product of the two entry counts.
             ZipInputStream toc = new ZipInputStream( new BufferedInputStream( new FileInputStream( targetFile ) ) );
              
             while (true)
              { ZipEntry targetZipEntry = toc.getNextEntry();
                if (targetZipEntry==null)
                 { // old entry not found in the new archive
                   report(sourceZipEntry.getName()+" is not found in "+targetFile.getAbsolutePath());  
                   toc.close();
                   break;
                 }
                 
                if (targetZipEntry.getName().equals(sourceZipEntry.getName()))
                 { // ok, old entry found
                   // compare the content
                   int diff = 0;
                   // The shared buffer is cleared before each entry is collected, and the source
                   // bytes are copied out with toByteArray before the buffer is reused for the
                   // target entry.
                   buffer.reset();
                   while (true)
                    { int x = zis.read();
                      if (x<0) break;
                      // collect the entry content
                      buffer.write(x);
                    }
                   
                   buffer.close();
                   byte[] originalContent = buffer.toByteArray();
                   
                   buffer.reset();
                   while (true)
                    { int x = toc.read();
                      if (x<0) break;
                     // collect the entry content
                      buffer.write(x);
                    }
                   buffer.close();
                   
                   // now compare byte arrays
                   if (!Arrays.equals( originalContent,buffer.toByteArray()))
                    { report("Unequal content");
                    }
                   else if (diff!=0)
                    { report("Equal content.");
                    }
                   
                   toc.close();
                   break;
                 }  
              }
           }
          zis.close();
       } 

     /**
      * Scratch storage reused by compareZipEntries; because it is shared, calls must not overlap.
      */
     ByteArrayOutputStream buffer = new ByteArrayOutputStream();
     
     /**
      * Returns true at the first of length positions where the two streams yield different values;
      * an IOException yields false.
      */
     boolean streamsDiffer(InputStream in1, InputStream in2, long length)
      { try
          { for (long i=0L; i<length;i++)
             { if (in1.read()!=in2.read())
                { return true;
                }
             }
            return false;
          }
         catch (IOException x)
          { x.printStackTrace();
            return false;
          }
      }   
     
     /** Console message.*/ 
     void report(String message)
      { messageCount++;
        // Messages one to six print in full, messages seven to nineteen print one plus sign each,
        // the twentieth prints and more, and later ones print nothing until the counter is reset.
        if (messageCount<7)
         { System.out.println(message);
         }
        else 
         { if (messageCount<20)System.out.print('+');
           if (messageCount==20) {System.out.println(" and more ");}
         }
      }

 
}
