/*
 * Saves and loads a single short string in a file; SignUp stores the username in username.txt and
 * ReadMessage reads it back. Errors are printed and swallowed rather than thrown.
 */
package com.telnomex.usefirebase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Traffic {


    public static void storeData(File file, String data){


        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Replaces any previous content; the bytes use the platform default charset.
            fos.write(data.getBytes());
        } catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public static String getData(File file){

        FileInputStream fis = null;
        String res = null;

        try {
            fis = new FileInputStream(file);
            StringBuffer fileContent = new StringBuffer();

            int i;
            while ((i = fis.read()) != -1) fileContent.append((char) i);

            res = fileContent.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing or unreadable file yields null rather than an empty string.
            res = null;
        } catch (IOException e) {
            e.printStackTrace();
            res = null;
        }
        finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
}
