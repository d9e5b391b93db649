package com.zentevo.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The system calls of the runtime: the date of a logged row, and the directories and files of the media.
 */
public class Jni
{
    private static final Jni instance = new Jni();

    public static Jni getInstance()
    {
        return instance;
    }

    public String ntpGetDateTime()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public void createDir(File dir)
    {
        dir.mkdirs();
    }

    /**
     * Removes a file, or a directory with all it holds.
     */
    public void removeFileDir(File file)
    {
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                removeFileDir(children[i]);
            }
        }
        file.delete();
    }
}
