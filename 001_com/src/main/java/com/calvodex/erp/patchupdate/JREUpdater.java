/*
 * Replaces the bundled Java runtime in stages under the product home. migrateJRE extracts a JRE
 * zip into a jre_new folder, expands its pack200 archives into jars, rebuilds the class data
 * sharing archive, and can copy the current jre's cacerts into it. isJREUpdated compares two
 * version strings to decide whether an update is needed, and updateWrapper appends wrapper
 * settings that run a batch file before each JVM launch. The product home is read from system
 * properties when the class loads and is shared by the migration steps. Failures during migration,
 * wrapper update and deletion are logged rather than thrown.
 */
package com.calvodex.erp.patchupdate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

public class JREUpdater 
{

    public static final String EXPECTED_VERSION = "expected_version";
    public static final String ZIP_PATH_64 = "ZIP_PATH_64";
    public static final String COPY_SMARTCARD_CACERTS = "COPY_SMARTCARD_CACERTS";
    /**
     * Set during class initialisation, so product.home or server.home must already be defined when
     * the class is first used; otherwise it stays null for all migration paths.
     */
    private static String productHome = getProductHome();
    
    static Logger out = Logger.getLogger("O365Logger");
    
    protected static String getProductHome()
    {
        // product.home takes precedence; server.home is only a fallback, and the result can still
        // be null.
        String productHome = System.getProperty("product.home");
        if (productHome == null)
        {
            productHome = System.getProperty("server.home");
        }
        return productHome;
    }
    
    /**
     * The order matters: unpackJREFiles works on jre_new/lib filled by the unzip, and the cacerts
     * copy targets the folder the zip created. Any exception is logged and swallowed, so callers
     * cannot tell from this method whether the migration succeeded.
     */
    public static void migrateJRE(Properties prop) throws Exception {
        try {
            out.log(Level.INFO, "migrateJRE :: JRE Validation");
            // Without ZIP_PATH_64 the archive is taken from jre_64.zip in the product home.
            String path = prop.getProperty(ZIP_PATH_64, productHome + File.separator + "jre_64.zip");
            unzipJREFolder(path);
            out.log(Level.INFO, "Unzipped jre_64.zip into jre_new folder");

            unpackJREFiles();

            // Only the text true, in any letter case, enables the copy; the default is false.
            if ("true".equalsIgnoreCase(prop.getProperty(COPY_SMARTCARD_CACERTS, "false")))
            {
                copySmartCardCertificates();
            }
            
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while upgrading jre", e);
        }
    }
    
    /**
     * Returns false only when the existing version is older than the expected one. Equal strings
     * return true without parsing, and newer versions also return true. For 1.8.0_202 against
     * 1.8.0_292 both majors are 8 and 202 < 292, so the result is false.
     */
    public static boolean isJREUpdated(String existingVersion, String expectedVersion)
    {
        if (!existingVersion.equals(expectedVersion))
        {
            int existingMajorVersion = getMajorVersion(existingVersion);
            int existingMinorVersion = getMinorVersion(existingVersion);
            int expectedMajorVersion = getMajorVersion(expectedVersion);
            int expectedMinorVersion = getMinorVersion(expectedVersion);

            // Minor versions are compared only when the majors match, so 1.9.0_10 counts as
            // updated against 1.8.0_292.
            if (existingMajorVersion < expectedMajorVersion || (existingMajorVersion == expectedMajorVersion && existingMinorVersion < expectedMinorVersion))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the second dot-separated field, so 1.8.0_292 gives 8.
     */
    private static int getMajorVersion(String javaVersion) 
    {
        String[] split = javaVersion.split("\\.");
        return Integer.parseInt(split[1]);
    }

    /**
     * Takes the number after the underscore in the third field, so 1.8.0_292 gives 292. Input
     * without that shape throws, and isJREUpdated does not catch it.
     */
    private static int getMinorVersion(String javaVersion) 
    {
        String[] split = javaVersion.split("\\.");
        String minorVersion = split[2];
        return Integer.parseInt(minorVersion.split("_")[1]);
    }
    
    /**
     * Extracts every entry into jre_new under the product home and creates that folder first.
     * Entries under a top-level jre/ folder are written one level up, so jre/bin/java.exe lands at
     * jre_new/bin/java.exe.
     */
    private static void unzipJREFolder(String jreZipFile) throws Exception {
        String fileName;
        FileInputStream fis = null;
        ZipInputStream zis = null;
        String jreNewDirectory = productHome + File.separator + "jre_new";

        if (!new File(jreNewDirectory).exists()) {
            new File(jreNewDirectory).mkdirs();
        }
        // The canonical form lets the containment check below compare resolved paths rather than
        // text that may hold .. segments or links.
        String baseDirPath = new File(jreNewDirectory).getCanonicalPath();
        try
        {
            fis = new FileInputStream(jreZipFile);
            zis = new ZipInputStream(fis);
            byte[] buffer = new byte[1024];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null)
            {
                fileName = entry.getName();
                if (fileName.startsWith("jre/"))
                {
                    fileName = fileName.replace("jre/", "");
                }
                String newFile = jreNewDirectory + File.separator + fileName;
                out.log(Level.INFO, "file unzip : {0}", new String[]
                {
                    newFile
                });
                String targetPath = new File(newFile).getCanonicalPath();
                // Rejects entries that resolve outside jre_new, such as ../x.txt. The equality
                // case lets through the jre/ root entry, which resolves to jre_new itself once
                // stripped.
                if (!targetPath.equals(baseDirPath) && !targetPath.startsWith(baseDirPath + File.separator))
                {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory())
                {
                    // The stripped root entry has an empty name and maps to jre_new, which already
                    // exists.
                    if (!fileName.equals(""))
                    {
                        new File(newFile).mkdirs();
                    }
                } else
                {
                    int len;
                    FileOutputStream fos = null;
                    try
                    {
                        // Parent folders are not created here, so the archive must list directory
                        // entries before the files inside them.
                        fos = new FileOutputStream(newFile);
                        while ((len = zis.read(buffer)) > 0)
                        {
                            fos.write(buffer, 0, len);
                        }
                    } finally
                    {
                        if (fos != null)
                        {
                            fos.close();
                        }
                    }
                }
            }
        } finally
        {
            // Closing the ZipInputStream also closes fis; the separate close still closes fis when
            // the ZipInputStream was never created.
            if (zis != null)
            {
                zis.closeEntry();
                zis.close();
            }
            if (fis != null)
            {
                fis.close();
            }
        }
    
    }
    
    /**
     * Builds a single cmd.exe /c command that joins one unpack200 call per .pack.gz file under
     * jre_new/lib with &&, then runs java -Xshare:dump from the new JRE. Because of the && chain,
     * a failing step stops the steps after it, and the whole chain yields one exit code.
     */
    private static void unpackJREFiles() throws Exception
    {
        out.log(Level.INFO, "Extracting packed files from jre_new folder..");
        try
        {
            String libFolder = productHome + File.separator + "jre_new" + File.separator + "lib";
            String[] extensions = new String[]
            {
                "pack.gz"
            };
            File folderPath = new File(libFolder);
            // The true argument makes the search recursive, so archives in subfolders of lib are
            // included.
            Collection<File> files = FileUtils.listFiles(folderPath, extensions, true);
            out.log(Level.INFO, "Total files to unpack : " + files.size());
            ArrayList commandList = new ArrayList();
            commandList.add("cmd.exe");
            commandList.add("/c");
            StringBuilder command = new StringBuilder();
            // The -r option removes each input archive after unpacking, and -J -mx200M sets the
            // heap of the JVM that unpack200 runs in.
            String unpackCmd = "\"" + productHome + File.separator + "jre_new" + File.separator + "bin" + File.separator + "unpack200\" -J -mx200M -r ";
            for (File packedFile : files)
            {
                String fileName = packedFile.getName();
                String parentFolder = packedFile.getParent();
                // strip the ".pack.gz" suffix
                String jarFile = parentFolder + File.separator + fileName.substring(0, fileName.length() - 8) + ".jar";
                String inFile = packedFile.toString();
                // The separator goes only between entries, so the first unpack call has no leading
                // &&.
                if (!command.toString().equals(""))
                {
                    command.append(" && ");
                }
                command.append(unpackCmd);
                command.append("\""+inFile+"\" ");
                command.append("\""+jarFile+"\"");
            }
            // With no packed files, the command is just the -Xshare:dump call.
            if (!command.toString().equals(""))
            {
                command.append(" && ");
            }
            // Regenerates the new JRE's shared class archive once its jars exist.
            command.append("\"" + productHome + File.separator + "jre_new" + File.separator + "bin" + File.separator + "java\" -Xshare:dump");
            commandList.add(command.toString());
            out.log(Level.INFO, "Unpack cmd : " + commandList);
            ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            processBuilder.redirectErrorStream(true);
            Process proc = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line;
            // Output includes stderr and is read until the process closes it. A failed step (a
            // non-zero exit code) is logged as an error by the catch below.
            try
            {
                while ((line = reader.readLine()) != null)
                {
                    out.log(Level.INFO, line);
                }
            } finally
            {
                reader.close();
                proc.getOutputStream().close();
            }
            // waitFor is called only after the output is fully read, so a full pipe cannot keep
            // the child from finishing.
            if (proc.waitFor() != 0)
            {
                throw new IOException("Unpack cmd exited with code " + proc.exitValue());
            }

        } catch (Exception e)
        {
            out.log(Level.SEVERE, "Exception in unpackJREFiles", e);
        }
    }

    
    /**
     * Copies the current jre's cacerts to the same relative path in jre_new, so the new runtime
     * uses the current trust store.
     */
    private static void copySmartCardCertificates() throws Exception
    {
        String sourceFileLocation =  productHome + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
        String destinationFileLocation =  productHome + File.separator + "jre_new" + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";

        File sourceFile = new File(sourceFileLocation);
        File destinationFile = new File(destinationFileLocation);

        PPMUtil.copyFile(sourceFile, destinationFile);
    }
    
    /**
     * Appends wrapper prelaunch settings to the given configuration text and returns the same
     * builder. They run ADSChangeJRE.bat before each JVM launch, block with a timeout of 20, and
     * continue both on exit code 0 and on any other code. The caller must write the contents back
     * to the file.
     */
    public static StringBuilder updateWrapper(StringBuilder contents)
    {
        try {
            out.log(Level.INFO, "Updating ADS JRE Migration Changes in wrapper");
            contents.append(System.getProperty("line.separator"));
            contents.append("JRE Migration");
            contents.append(System.getProperty("line.separator"));
            contents.append("wrapper.event.jvm_prelaunch.command.argv.1=\"..\\bin\\adsf\\ADSChangeJRE.bat\"");
            contents.append(System.getProperty("line.separator"));
            contents.append("wrapper.event.jvm_prelaunch.command.block=TRUE");
            contents.append(System.getProperty("line.separator"));
            contents.append("wrapper.event.jvm_prelaunch.command.block.timeout=20");
            contents.append(System.getProperty("line.separator"));
            contents.append("wrapper.event.jvm_prelaunch.command.on_exit.0=CONTINUE");
            contents.append(System.getProperty("line.separator"));
            contents.append("wrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE");
            contents.append(System.getProperty("line.separator"));
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Exception in updateWrapper", ex);
        }
        return contents;
    }
    
    /**
     * Resolves each array entry against the product home unless it already starts with it, so
     * logs/old.txt becomes <home>/logs/old.txt, then deletes it with FileUtils.forceDelete, which
     * also removes folders with their contents. Each entry has its own catch, so a failing entry
     * is logged and the rest are still processed.
     */
    protected static void deleteFiles(JSONArray files)
    {
        try
        {
            // Reads the system properties again instead of using the static field, so a product
            // home set after class loading is used here.
            String productHome = getProductHome();
        
            for (int i = 0; i < files.length(); i++)
            {
                try
                {
                    String path = files.optString(i, null);
                    if (!path.startsWith(productHome))
                    {
                        path = productHome + File.separator + path;
                    }
                    out.log(Level.INFO, "File/folder path : " + path);

                    File file = new File(path);
                    FileUtils.forceDelete(file);
                    out.log(Level.INFO, "File/folder has been deleted : " + file);
                } catch (Exception e)
                {
                    out.log(Level.SEVERE, "Exception in deleteFiles", e);
                }
            }
        } catch (Exception e)
        {
            out.log(Level.SEVERE, "Exception in deleteFiles",e);
        }
    }
}
