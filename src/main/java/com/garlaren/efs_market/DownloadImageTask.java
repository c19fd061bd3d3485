/*
 * Loads one image for an ImageView in each task, keyed by the first execute argument. On a worker
 * thread it checks the shared GridImage memory list first, then the DBHandler item table with its
 * stored version, and otherwise downloads a JPEG or PNG from the web service host and stores it
 * back as Base64 JPEG text. onPreExecute shows a loading drawable, cancels work meant for a screen
 * that is no longer current and schedules a cancel after four seconds. onPostExecute applies the
 * result only if the view's tag still equals the tag seen at construction.
 */
package com.garlaren.efs_market;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    Integer Width= 250;
    Integer Heigth= 250;
    Boolean NewDown=false;
    Context context;
    Integer screenid;
    /**
     * The view's tag at construction; onPostExecute compares against it so that a view reused for
     * another item is not overwritten by a late result.
     */
    String HolderID;
    String version;
    /**
     * Drawable resource shown when loading fails; 0 means the view is left as it is.
     */
    Integer nullimage=0;
    /**
     * Selects the adds/ folder on the server and skips the current-screen check in doInBackground.
     */
    Boolean isadd=false;
    /**
     * Refers back to this task so the delayed Runnable in onPreExecute can cancel it.
     */
    AsyncTask<String, Void, Bitmap> updateTask = null;
    TextView Logotxt=null;
    String Logostr="";
    Globals g = Globals.getInstance();
    public DownloadImageTask(ImageView bmImage,Integer wi,Integer he,Boolean isnewdown,Context contx,Integer srcid,String ver) {
        this.bmImage = bmImage;
        this.HolderID = (String) bmImage.getTag();
        this.Width=wi;
        this.Heigth=he;
        this.version=ver;
        this.NewDown=isnewdown;
        this.context=contx;
        this.screenid=srcid;
        this.updateTask=this;

    }


    public DownloadImageTask(ImageView bmImage,Integer wi,Integer he,Boolean isnewdown,Context contx,Integer srcid,String ver,Boolean addimg) {
        this.bmImage = bmImage;
        this.HolderID = (String) bmImage.getTag();
        this.Width=wi;
        this.Heigth=he;
        this.version=ver;
        this.NewDown=isnewdown;
        this.context=contx;
        this.screenid=srcid;
        this.isadd=addimg;
        this.updateTask=this;

    }

    public DownloadImageTask(ImageView bmImage,Integer wi,Integer he,Boolean isnewdown,Context contx,Integer srcid,String ver,Integer nullimg) {
        this.bmImage = bmImage;
        this.HolderID = (String) bmImage.getTag();
        this.Width=wi;
        this.Heigth=he;
        this.version=ver;
        this.NewDown=isnewdown;
        this.context=contx;
        this.screenid=srcid;
        this.nullimage=nullimg;
        this.updateTask=this;

    }

    public DownloadImageTask(ImageView bmImage,Integer wi,Integer he,Boolean isnewdown,Context contx,Integer srcid,String ver,Integer nullimg,TextView logo,String logorstr) {
        this.bmImage = bmImage;
        this.HolderID = (String) bmImage.getTag();
        this.Width=wi;
        this.Heigth=he;
        this.version=ver;
        this.NewDown=isnewdown;
        this.context=contx;
        this.screenid=srcid;
        this.nullimage=nullimg;
        this.Logotxt=logo;
        this.Logostr=logorstr;
        this.updateTask=this;

    }


    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap mIcon11 = null;
        Globals g = Globals.getInstance();
        GridImage gi = GridImage.getInstance();
        DBHandler db;

        // find from memory first
        if(!NewDown) {

            // A hit here returns at once, with no screen check and no version comparison, so a
            // picture already in memory is reused even when the version has changed.
            ArrayList<Map<String, Bitmap>> cgi = gi.getgimages();
            for (Map<String, Bitmap> gm : cgi
                    ) {

                if(gm.containsKey(urls[0]))
                {
                    mIcon11 = gm.get(urls[0]);
                    return (mIcon11);
                }

            }
        }


        // Work goes on only for ads images, tasks with no screen id, or tasks whose screen equals
        // the one recorded in Globals; otherwise the still-null bitmap is returned.
        if (isadd || screenid==null || g.getdscreenid()==screenid) {

            // onPreExecute or the four-second timer may already have cancelled the task, and
            // stopping here skips the database and network work.
            if(isCancelled()) {

                return  null;
            }
            db = new DBHandler(context);
            db.getWritableDatabase();
            String[] itm =db.getitem(urls[0]);
            // A stored row is used unless NewDown asks for a fresh download.
            if (itm != null && NewDown == false) {
                // A null version means the caller does not track versions, so any stored picture
                // is accepted.
                if (version == null) {
                    mIcon11 = getBitmap(itm[0]);
                } else if (itm[1] == null) {
                    {
                        // The stored row has no version yet, so it is rewritten with the caller's
                        // version and the same picture data instead of being downloaded again.
                        String drstr = itm[0];
                        db.deleteitem(urls[0]);
                        db.addItem(urls[0], drstr, version);
                        mIcon11 = getBitmap(drstr);
                    }
                } else if (itm[1].equals(version)) {
                    mIcon11 = getBitmap(itm[0]);

                } else {
                    // stored version is outdated, download again
                    String urldisplay = "http://" + g.getWsIp() + "/rockimg/"+ (isadd? "adds/":"") +"_" + urls[0];
                    try {
                        InputStream in = new URL(urldisplay + ".jpg").openStream();
                        mIcon11 = BitmapFactory.decodeStream(in);
                        String keepVer = "";
                        if (version != null)
                            keepVer = version;
                        String res = getBase64String(mIcon11);

                        // getBase64String returns error when encoding fails, and in that case the
                        // old row is kept.
                        if (!res.startsWith("error")) {
                            db.deleteitem(urls[0]);

                            db.addItem(urls[0], res, keepVer);
                        }
                    } catch (Exception e) {
                    }
                }

            } else {
                // With no network there is nothing to load, so the task returns null and the
                // fallback in onPostExecute applies.
                if (g.isNetworkAvailable(context)) {
                    String urldisplay = "http://" + g.getWsIp() + "/rockimg/" + (isadd ? "adds/" : "") + "_" + urls[0];
                    try {
                        InputStream in = new URL(urldisplay + ".jpg").openStream();
                        mIcon11 = BitmapFactory.decodeStream(in);
                        String keepVer = "";
                        if (version != null)
                            keepVer = version;
                        String res = getBase64String(mIcon11);
                        // A forced download replaces the stored row; without NewDown this branch
                        // means no row existed.
                        if (NewDown)
                            db.deleteitem(urls[0]);

                        if (!res.startsWith("error"))
                            db.addItem(urls[0], res, keepVer);
                    } catch (Exception e) {
                        // fall back to png
                        try {
                            // When opening or reading the .jpg name throws, the same key is
                            // retried with .png.
                            InputStream in = new URL(urldisplay + ".png").openStream();
                            mIcon11 = BitmapFactory.decodeStream(in);
                            String keepVer = "";
                            if (version != null)
                                keepVer = version;
                            String res = getBase64String(mIcon11);
                            if (NewDown)
                                db.deleteitem(urls[0]);

                            if (!res.startsWith("error"))
                                db.addItem(urls[0], res, keepVer);

                        } catch (Exception ex) {

                        }

                    }
                } else
                    return null;
            }
            // drop cached entry when the bottom corners are black
            if (mIcon11 != null) {
                // Compares the bottom-left and bottom-right pixels with opaque black. When both
                // match, the stored row is deleted so the next load downloads again, but this
                // bitmap is still returned and kept in memory.
                Boolean isbalck=false;
                int h = mIcon11.getHeight();
                int w = mIcon11.getWidth()-1;
                int sp=mIcon11.getPixel(0,h-1);
                int se=mIcon11.getPixel(w,h-1);
                if(sp==Color.BLACK && se==Color.BLACK  ) {
                    isbalck=true;
                    db.deleteitem(urls[0]);
                    Log.d("Black located",urls[0]);


                }

            }
            // A new single-entry map is appended on every load that found a picture. A failed
            // load is not kept, so the next lookup tries again.
            Map<String, Bitmap> gb = new HashMap<>();
            gb.put(urls[0], mIcon11);
            if (mIcon11 != null)
                gi.getgimages().add(gb);
        }
        return mIcon11;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A task for a screen other than the current one is cancelled before it starts.
        if(screenid!=null && g.getdscreenid()!=screenid)
        {
            this.cancel(true);
        }
        bmImage.setImageResource(R.drawable.ic_loading); // image loading
        // The Handler runs on the thread that called onPreExecute. After 4000 ms it cancels the
        // task; a task cancelled before it finishes gets onCancelled instead of onPostExecute,
        // which leaves the loading image in place.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTask.cancel(true);
            }
        }, 4000);

    }

    @Override
    protected void onPostExecute(Bitmap result) {
        try {
            // Any label from an earlier attempt is hidden and cleared before the result is
            // applied.
            if(Logotxt!=null) {
                Logotxt.setVisibility(View.GONE);

                Logotxt.setText("");
            }
        } catch(Exception e)
        {

        }

        // A changed tag means the view now shows another item, so this result is dropped.
        if(bmImage.getTag()!=null && !bmImage.getTag().toString().equals(HolderID))
            return;
        if(result!=null && bmImage!=null) {
            bmImage.setImageBitmap(result);
            bmImage.setVisibility(View.VISIBLE);
        }
        else  if(nullimage!=0) {
            if(Logotxt!=null)
            {
                try {
                    Logotxt.setVisibility(View.VISIBLE);
                    Logotxt.setText(Logostr);
                    bmImage.setVisibility(View.INVISIBLE);
                }catch(Exception ex){

                }

            }
            else
                bmImage.setImageResource(nullimage); // Empty image

        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Re-encodes any downloaded format as JPEG at quality 100, so PNG transparency is lost. It
     * returns error on any failure, including a null bitmap.
     */
    private String getBase64String(Bitmap bitmap)
    {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byte_arr = stream.toByteArray();
            return Base64.encodeToString(byte_arr, Base64.NO_WRAP);
        }
        catch(Exception c)
        {
            return "error";
        }
    }
    /**
     * Returns null when the text is not valid Base64 or the bytes are not a decodable image.
     */
    private Bitmap getBitmap(String b64)
    {
        try {
            byte[] encodeByte = Base64.decode(b64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        }
        catch(Exception c)
        {
            return null;
        }
    }

}
