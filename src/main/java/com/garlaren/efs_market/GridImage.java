/*
 * A process-wide singleton holds one static list of single-entry key-to-Bitmap maps, which
 * DownloadImageTask reads as its memory cache; the list is created on first read.
 */
package com.garlaren.efs_market;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Map;

public class GridImage {
   private  static ArrayList gimages;
    private static GridImage instance ;

    private GridImage()
    {

    }

    public static synchronized GridImage getInstance()
    {
        if(instance == null)
            instance = new GridImage();

        return instance ;
    }
    /**
     * Replaces the whole shared list; passing null makes the next getgimages call start a new
     * empty one.
     */
    public void setgimages(ArrayList g)
    {
        gimages = g;
    }

    public ArrayList<Map<String, Bitmap>>  getgimages()
    {
        if(gimages==null)
            gimages= new ArrayList<Map<String, Bitmap>>();
        return gimages ;

    }

}
