/*
 * Ensures the output directory exists, creating missing parents. An existing file at that path, or
 * a failed creation, is reported as an ExpectedException naming the absolute path.
 */
package com.brinorix.metricscompiler;

import java.io.File;

public class FileUtils {

    public static void mkdirs(String outputDir) throws ExpectedException {
        File dir = new File(outputDir);
        if (dir.isDirectory())
            return;
        if (dir.isFile())
            throw new ExpectedException("Invalid '-outputdir' path, '" + dir.getAbsolutePath()
                    + "' does not match a directory");
        if (!dir.mkdirs())
            throw new ExpectedException("Invalid '-outputdir' path, could not create directory '"
                    + dir.getAbsolutePath() + "', check your write access");
    }
}
