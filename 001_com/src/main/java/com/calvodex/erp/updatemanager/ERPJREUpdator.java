/*
 * Adjusts the command that launches PPM during a JRE update by adding a 512 MB heap limit and
 * putting the jTDS jar from the lib folder on its classpath.
 */
package com.calvodex.erp.updatemanager;

import com.adventnet.persistence.JREUpdator;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ERPJREUpdator extends JREUpdator {

    private Logger logger = Logger.getLogger(ERPJREUpdator.class.getName());

    @Override
    protected void appendAdditionalOptionsToInvokePPM(List<String> commandList, Properties p) { 
        
        logger.log(Level.INFO, "in ERPJREUpdator");
        commandList.add(1, "-Xmx512m");

        // Index 3 is read after the insert at index 1, so it refers to the entry that was at index
        // 2 before.
        String classPath = commandList.get(3);

        String JTDSJarPath = p.getProperty("home") + File.separator + "lib" + File.separator + "jtds-1.3.1.jar";
        // Appended with File.pathSeparator.
        classPath = classPath + File.pathSeparator + JTDSJarPath;

        commandList.set(3, classPath);
    }

}
