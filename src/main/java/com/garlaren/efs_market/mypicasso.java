/*
 * Sets an ImageView's picture from a local database cache or, failing that, downloads it with
 * Picasso and stores it. doInBackground looks for a cached base64 JPEG whose stored version
 * matches the given version, and deletes any entry that does not match. onPostExecute either shows
 * the decoded bitmap or, when online, starts a download. A successful download is encoded and
 * saved with its version, and a failed one is added to the Globals invalid-images list so later
 * attempts skip it.
 */
package com.garlaren.efs_market;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class mypicasso   extends AsyncTask<String, Void, Bitmap> {
    ImageView img;
    String imagename;
    Context context;
    boolean isadd;
    Integer screenid;
    String version;
    Globals g;
    boolean fromlv=false;
    boolean newdownload;
    DBHandler db;
    Drawable defimg;
    public mypicasso(ImageView img, String imagename, Context context,boolean isadd,Integer screenid,String version,boolean newdownload)
    {
        this.img=img;
        this.imagename=imagename;
        this.context=context;
        this.isadd=isadd;
        this.screenid=screenid;
        this.version=version;
        this.newdownload=newdownload;
        db = new DBHandler(context);
        db.getWritableDatabase();
        defimg=img.getDrawable();
    }
    /**
     * Returns "error" on failure, which onSuccess checks before writing to the cache.
     */
    private String getBase64String(Bitmap bitmapPic) {
        // encode the bitmap as a base64 JPEG string
        try {
            final int COMPRESSION_QUALITY = 100;
            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            bitmapPic.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY,
                    byteArrayBitmapStream);
            byte[] b = byteArrayBitmapStream.toByteArray();
            return Base64.encodeToString(b, Base64.NO_WRAP);
        }
        catch (Exception ex){
            return "error";
        }
    }
    /**
     * A failed decode gives null, so onPostExecute falls through to a download.
     */
    private Bitmap getBitmap(String encodedImage) {
        // decode a base64 string into a bitmap
        try {
            byte[] decodedString = Base64.decode(encodedImage,Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }catch (Exception ex){
            return null;
        }
    }
    @Override
    protected Bitmap doInBackground(String... params) {
       g=Globals.getInstance();
        // When the screen that started this task is no longer current, the invalid-images list is
        // cleared and nothing is shown.
        if (screenid!=null)
            if (g.getdscreenid()!=screenid) {
                g.getinvalidimages().clear();
                return null;
            }
        if (!newdownload) {
            // Element 0 holds the encoded image and element 1 its version; only an exact version
            // match counts as a hit.
            String[] img = db.getitem(imagename);
            if (img != null)
                if (img[1] != null)
                if (img[1].equals(version))
                    return getBitmap(img[0]);
        }
        db.deleteitem(imagename);
        return null;
    }
    @Override
    protected void onPostExecute(Bitmap result) {

        try {
            // The remote name adds an adds/ folder when isadd is set and an underscore before the
            // image name, with ".jpg" added at load time.
            String fullPath = "https://images.example/efsmmg/" + (isadd ? "adds/" : "") + "_" + imagename;
            if (result != null) {
                img.setImageBitmap(result);
            } else {
                if (!g.isNetworkAvailable(context))
                    return;
                // Images that failed before are not requested again.
                if (g.dtselecttop(g.getinvalidimages(), "key:" + imagename).size() > 0)
                    return;
                Picasso.with(context).load(fullPath + ".jpg").noFade().into(img, new Callback() {
                    @Override
                    public void onSuccess() {
                        BitmapDrawable drawable =  (BitmapDrawable )img.getDrawable();
                        final Bitmap bitmap = drawable.getBitmap();
                        String str=getBase64String(bitmap);
                        if (!str.startsWith("error"))
                        db.addItem(imagename,str,version);
                     }

                    @Override
                    public void onError() {
                        // The image is added only when it is not already listed, so repeated
                        // failures do not create duplicate entries.
                        if (g.getinvalidimages() != null)
                            if (g.dtselect(g.getinvalidimages(), "key:" + imagename).size() > 0)
                                return;
                        Map<String, String> item = new HashMap<String, String>();
                        item.put("key", imagename);
                        g.getinvalidimages().add(item);
                    }});
            }
        }catch (Exception ex){};
    }
}
