/*
 * Binds the rows of a chat conversation list: each row is a Map of String fields, and getView
 * draws it in the right panel when its fro_id equals the stored id preference and in the left
 * panel otherwise, as text, an audio player or a picture. Audio and pictures go through
 * ImplementMPAudio and ImplementImage, which first check that the file name stays inside the save
 * folder, fetch the base64 content through Globals.WRITEDATAW only when the file is not already on
 * disk, store it there and then wire the row's views. Because rows are recycled, these tasks share
 * state through view tags: the media layout holds the task that last claimed it, the seek bar
 * holds the MediaPlayer, the timing text holds the file name and the play button holds its
 * play/pause state. A task whose layout tag no longer points at it leaves the row alone.
 */
package com.garlaren.efs_market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.ImageViewCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Rows are Maps whose values are cast to String under the keys audio, video, mes, fdat, fro_id,
 * fro_nam, dat, rea, rec and err; audio, video and fdat are read before getView's try, so they
 * must be present in every row.
 */
public class whatsappadapter extends BaseAdapter{
    /**
     * Static and assigned again by every constructor, so all instances use the inflater from the
     * context of the most recently built adapter.
     */
    private static LayoutInflater inflater;

    private Context context;
    /**
     * The caller's own list, not a copy, so getCount and getView follow changes made to it once
     * the list view is refreshed.
     */
    private ArrayList data;
    /**
     * Used for the preference lookups in getView and as the context handed to ImplementMPAudio.
     */
    Activity act;
    Integer id;

    public whatsappadapter(Context context, ArrayList data, Activity act) {
        super();
        this.context=context;
        this.data=data;
        this.act=act;
        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Holds the views found once per inflated row so a recycled row is rebound without
     * findViewById; right* views serve messages whose fro_id matches the id preference, left*
     * views all others.
     */
    static class ViewHolder {
        TextView lefthea,leftsub,leftyes,errs,righttime,righthea,rightsub,fdat,lefttiming,righttiming;
        ImageView rightyes,rightyes2,leftplay,rightplay,leftimg,rightimg;
        LinearLayout rightpanel,leftpanel,rightaudio,leftaudio,rightpict,leftpict,fdatll;

        SeekBar rightseekbar,leftseekbar;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the row Map; code that needs the Map reads it
        // from getArrayList.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Globals g = Globals.getInstance();
        View box;
        ViewHolder holder;

        // A row is inflated only when the list has none to recycle; the holder goes into the tag
        // so a recycled row can skip the lookups.
        if (convertView == null) {

            // Inflated with no parent, so the layout parameters of the layout's root are not
            // applied.
            box=inflater.inflate(R.layout.chatbox, null);

            holder = new ViewHolder();

            holder.righthea = box.findViewById(R.id.righthea);
            holder.rightsub = box.findViewById(R.id.rightsub);
            holder.lefthea = box.findViewById(R.id.leftthea);
            holder.leftsub = box.findViewById(R.id.lefttsubj);
            holder.rightyes=box.findViewById(R.id.rightyes1);
            holder.rightyes2=box.findViewById(R.id.rightyes2);
            holder.leftyes=box.findViewById(R.id.leftyes);
            holder.rightpanel=(LinearLayout)box.findViewById(R.id.rightpanel);
            holder.leftpanel=(LinearLayout)box.findViewById(R.id.leftpanel);

            holder.righttime=(TextView)box.findViewById(R.id.righttime);
            holder.errs=box.findViewById(R.id.err);
            holder.leftplay=(ImageView)box.findViewById(R.id.leftplay);
            holder.rightplay=(ImageView)box.findViewById(R.id.rightplay);
            holder.leftimg=(ImageView)box.findViewById(R.id.leftimg);
            holder.rightimg=(ImageView)box.findViewById(R.id.rightimg);
            holder.leftaudio=(LinearLayout)box.findViewById(R.id.leftaudio);
            holder.rightaudio=(LinearLayout)box.findViewById(R.id.rightaudio);
            holder.leftpict=(LinearLayout)box.findViewById(R.id.leftpic);
            holder.rightpict=(LinearLayout)box.findViewById(R.id.rightpic);
            holder.rightseekbar=(SeekBar)box.findViewById(R.id.rightseekBar);
            holder.leftseekbar=(SeekBar)box.findViewById(R.id.leftseekBar);
            holder.lefttiming=(TextView)box.findViewById(R.id.lefttiming);
            holder.righttiming=(TextView)box.findViewById(R.id.righttiming);
            holder.fdatll=(LinearLayout)box.findViewById(R.id.fdatll);

            holder.fdat=(TextView)box.findViewById(R.id.fdat);

            // The tag pairs the holder with the Map of the position that first bound the row; only
            // index 0 is read back, so the Map stored here goes stale once the row is recycled.
            box.setTag(new Object[]{holder,data.get(position)});

        } else{
            // A recycled row carries the Object[] tag set above, and its holder is reused as is.
            Object[] objs=(Object[])convertView.getTag();
            holder=(ViewHolder)objs[0];
            box=convertView;
        }


        // textOnly is set when the message has neither audio nor image, i.e. plain text
        int textOnly=0;
        Boolean arabic= Globals.GetPref("lang",act).equals("arabic");
        if (((String)((Map)data.get(position)).get("audio")).toString().trim().equals("") && ((String)((Map)data.get(position)).get("video")).toString().trim().equals("")){
            textOnly=1;
        }

        // hasAudio gives audio priority over the image: when both "audio" and "video" are set, only
        // the audio player is shown.
        Boolean hasAudio=!((String)((Map)data.get(position)).get("audio")).toString().trim().equals("");

        // fdat is the text of the day separator bar; it is set even when blank, and showDay
        // decides whether the bar appears.
        holder.fdat.setText(((String)((Map)data.get(position)).get("fdat")).toString());
        Boolean showDay=!((String)((Map)data.get(position)).get("fdat")).toString().trim().equals("");

        // Every optional part is hidden first because a recycled row may still show the parts of
        // another kind of message; the branches below make visible only what this message needs.
        holder.rightsub.setVisibility(View.GONE);
        holder.rightpict.setVisibility(View.GONE);
        holder.rightaudio.setVisibility(View.GONE);
        holder.leftsub.setVisibility(View.GONE);
        holder.leftpict.setVisibility(View.GONE);
        holder.leftaudio.setVisibility(View.GONE);
        holder.fdatll.setVisibility(View.GONE);

        if (showDay){
            holder.fdatll.setVisibility(View.VISIBLE);
        }

        if (arabic){
            holder.errs.setText("حصل خطأ عند الإرسال.");
        }

        // An exception anywhere in the binding below, for example a missing key, is caught and
        // ignored, and the row is returned as far as it got.
        try{
            // The message goes to the right panel when fro_id equals the id preference, and to the
            // left panel otherwise.
            String fro_id=((String)((Map)data.get(position)).get("fro_id")).toString();
            String myid=Globals.GetPref("id",act);

            // The nested tests on mes, audio and video single out only the row where all three are
            // blank; every other combination runs the same right/left rendering, which chooses
            // text or media from textOnly and hasAudio, not from mes.
            if (((String)((Map)data.get(position)).get("mes")).toString().trim().equals("")){
                if (((String)((Map)data.get(position)).get("audio")).toString().trim().equals("")){
                    if (((String)((Map)data.get(position)).get("video")).toString().trim().equals("")){

                        // A fully empty message shows nothing at all, not even its day separator.
                        holder.leftpanel.setVisibility(View.GONE);
                        holder.rightpanel.setVisibility(View.GONE);
                        holder.fdatll.setVisibility(View.GONE);
                    }else{
                        if (fro_id.equals(myid)) {
                            holder.rightpanel.setVisibility(View.VISIBLE);
                            holder.leftpanel.setVisibility(View.GONE);

                            holder.righthea.setText(((String)((Map)data.get(position)).get("fro_nam")).toString());

                            if (textOnly!=0){

                                holder.rightsub.setText(((String)((Map)data.get(position)).get("mes")).toString());
                                holder.rightsub.setVisibility(View.VISIBLE);

                            }else{
                                if (hasAudio){
                                    ImplementMPAudio(act,holder.rightaudio,holder.rightplay,((String)((Map)data.get(position)).get("audio")).toString(),holder.rightseekbar,holder.righttiming);
                                }else{
                                    ImplementImage(holder.rightpict,holder.rightimg,((String)((Map)data.get(position)).get("video")).toString());
                                }
                            }

                            // dat is the time text of the right bubble.
                            holder.righttime.setText(((String)((Map)data.get(position)).get("dat")).toString());

                            // rea and rec count as set when non-blank; read wins over received in
                            // the status test below.
                            Boolean read=!((String)((Map)data.get(position)).get("rea")).toString().trim().equals("");
                            Boolean received=!((String)((Map)data.get(position)).get("rec")).toString().trim().equals("");

                            // Both status images are reset to hidden with the ForecolorLight tint
                            // before the state is applied, because a recycled row may still carry
                            // the chatsarrive tint of another message.
                            holder.rightyes.setVisibility(View.INVISIBLE);
                            holder.rightyes2.setVisibility(View.INVISIBLE);
                            ImageViewCompat.setImageTintList(holder.rightyes, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ForecolorLight)));
                            ImageViewCompat.setImageTintList(holder.rightyes2, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ForecolorLight)));
                            holder.errs.setVisibility(View.GONE);
                            // A non-blank err shows the error text and no status image; otherwise
                            // read gives both images tinted chatsarrive, received both images in
                            // the default tint, and neither just rightyes. Example: rea blank, rec
                            // set, err blank gives two ForecolorLight images.
                            if (((String)((Map)data.get(position)).get("err")).toString().trim().equals("")){

                                if (read){
                                    holder.rightyes.setVisibility(View.VISIBLE);
                                    holder.rightyes2.setVisibility(View.VISIBLE);
                                    ImageViewCompat.setImageTintList(holder.rightyes, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.chatsarrive)));
                                    ImageViewCompat.setImageTintList(holder.rightyes2, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.chatsarrive)));

                                }else{
                                    if (received){
                                        holder.rightyes.setVisibility(View.VISIBLE);
                                        holder.rightyes2.setVisibility(View.VISIBLE);

                                    }else{
                                        holder.rightyes.setVisibility(View.VISIBLE);

                                    }
                                }
                            }else{
                                holder.errs.setVisibility(View.VISIBLE);

                            }


                        } else {
                            // The left panel has no status images or error text; its time text
                            // goes into leftyes.
                            holder.rightpanel.setVisibility(View.GONE);
                            holder.leftpanel.setVisibility(View.VISIBLE);


                            holder.lefthea.setText(((String)((Map)data.get(position)).get("fro_nam")).toString());
                            holder.leftyes.setText(((String)((Map)data.get(position)).get("dat")).toString());

                            if (textOnly!=0){

                                holder.leftsub.setText(((String)((Map)data.get(position)).get("mes")).toString());
                                holder.leftsub.setVisibility(View.VISIBLE);


                            }else{

                                if (hasAudio){
                                    ImplementMPAudio(act,holder.leftaudio,holder.leftplay,((String)((Map)data.get(position)).get("audio")).toString(),holder.leftseekbar,holder.lefttiming);
                                }else{
                                    ImplementImage(holder.leftpict,holder.leftimg,((String)((Map)data.get(position)).get("video")).toString());
                                }

                            }

                        }
                    }
                }else{

                    // Audio is non-blank in this branch, so textOnly is 0 and hasAudio true, and
                    // only the audio player is built.
                    if (fro_id.equals(myid)) {
                        holder.rightpanel.setVisibility(View.VISIBLE);
                        holder.leftpanel.setVisibility(View.GONE);

                        holder.righthea.setText(((String)((Map)data.get(position)).get("fro_nam")).toString());

                        if (textOnly!=0){

                            holder.rightsub.setText(((String)((Map)data.get(position)).get("mes")).toString());
                            holder.rightsub.setVisibility(View.VISIBLE);

                        }else{
                            if (hasAudio){
                                ImplementMPAudio(act,holder.rightaudio,holder.rightplay,((String)((Map)data.get(position)).get("audio")).toString(),holder.rightseekbar,holder.righttiming);
                            }else{
                                ImplementImage(holder.rightpict,holder.rightimg,((String)((Map)data.get(position)).get("video")).toString());
                            }
                        }

                        holder.righttime.setText(((String)((Map)data.get(position)).get("dat")).toString());

                        Boolean read=!((String)((Map)data.get(position)).get("rea")).toString().trim().equals("");
                        Boolean received=!((String)((Map)data.get(position)).get("rec")).toString().trim().equals("");

                        holder.rightyes.setVisibility(View.INVISIBLE);
                        holder.rightyes2.setVisibility(View.INVISIBLE);
                        ImageViewCompat.setImageTintList(holder.rightyes, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ForecolorLight)));
                        ImageViewCompat.setImageTintList(holder.rightyes2, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ForecolorLight)));
                        holder.errs.setVisibility(View.GONE);
                        if (((String)((Map)data.get(position)).get("err")).toString().trim().equals("")){

                            if (read){
                                holder.rightyes.setVisibility(View.VISIBLE);
                                holder.rightyes2.setVisibility(View.VISIBLE);
                                ImageViewCompat.setImageTintList(holder.rightyes, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.chatsarrive)));
                                ImageViewCompat.setImageTintList(holder.rightyes2, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.chatsarrive)));

                            }else{
                                if (received){
                                    holder.rightyes.setVisibility(View.VISIBLE);
                                    holder.rightyes2.setVisibility(View.VISIBLE);

                                }else{
                                    holder.rightyes.setVisibility(View.VISIBLE);

                                }
                            }
                        }else{
                            holder.errs.setVisibility(View.VISIBLE);

                        }


                    } else {
                        holder.rightpanel.setVisibility(View.GONE);
                        holder.leftpanel.setVisibility(View.VISIBLE);

                        holder.lefthea.setText(((String)((Map)data.get(position)).get("fro_nam")).toString());
                        holder.leftyes.setText(((String)((Map)data.get(position)).get("dat")).toString());

                        if (textOnly!=0){

                            holder.leftsub.setText(((String)((Map)data.get(position)).get("mes")).toString());
                            holder.leftsub.setVisibility(View.VISIBLE);


                        }else{

                            if (hasAudio){
                                ImplementMPAudio(act,holder.leftaudio,holder.leftplay,((String)((Map)data.get(position)).get("audio")).toString(),holder.leftseekbar,holder.lefttiming);
                            }else{
                                ImplementImage(holder.leftpict,holder.leftimg,((String)((Map)data.get(position)).get("video")).toString());
                            }

                        }

                    }
                }

            }else{
                // mes is non-blank here, yet a message that also has audio or video shows only the
                // media, because textOnly looks at audio and video alone.
                if (fro_id.equals(myid)) {

                    holder.rightpanel.setVisibility(View.VISIBLE);
                    holder.leftpanel.setVisibility(View.GONE);

                    holder.righthea.setText(((String)((Map)data.get(position)).get("fro_nam")).toString());

                    // Example: mes set with audio and video blank gives textOnly 1, so the text
                    // goes into rightsub.
                    if (textOnly!=0){

                        holder.rightsub.setText(((String)((Map)data.get(position)).get("mes")).toString());
                        holder.rightsub.setVisibility(View.VISIBLE);

                    }else{
                        if (hasAudio){
                            // For a name that resolves outside the save folder, ImplementMPAudio
                            // returns at once and the audio bar stays hidden from the reset above.
                            ImplementMPAudio(act,holder.rightaudio,holder.rightplay,((String)((Map)data.get(position)).get("audio")).toString(),holder.rightseekbar,holder.righttiming);
                        }else{
                            ImplementImage(holder.rightpict,holder.rightimg,((String)((Map)data.get(position)).get("video")).toString());
                        }
                    }

                    holder.righttime.setText(((String)((Map)data.get(position)).get("dat")).toString());

                    Boolean read=!((String)((Map)data.get(position)).get("rea")).toString().trim().equals("");
                    Boolean received=!((String)((Map)data.get(position)).get("rec")).toString().trim().equals("");

                    holder.rightyes.setVisibility(View.INVISIBLE);
                    holder.rightyes2.setVisibility(View.INVISIBLE);
                    ImageViewCompat.setImageTintList(holder.rightyes, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ForecolorLight)));
                    ImageViewCompat.setImageTintList(holder.rightyes2, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ForecolorLight)));
                    holder.errs.setVisibility(View.GONE);
                    if (((String)((Map)data.get(position)).get("err")).toString().trim().equals("")){

                        if (read){
                            holder.rightyes.setVisibility(View.VISIBLE);
                            holder.rightyes2.setVisibility(View.VISIBLE);
                            ImageViewCompat.setImageTintList(holder.rightyes, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.chatsarrive)));
                            ImageViewCompat.setImageTintList(holder.rightyes2, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.chatsarrive)));

                        }else{
                            if (received){
                                holder.rightyes.setVisibility(View.VISIBLE);
                                holder.rightyes2.setVisibility(View.VISIBLE);

                            }else{
                                holder.rightyes.setVisibility(View.VISIBLE);

                            }
                        }
                    }else{
                        holder.errs.setVisibility(View.VISIBLE);

                    }


                } else {
                    holder.rightpanel.setVisibility(View.GONE);
                    holder.leftpanel.setVisibility(View.VISIBLE);

                    holder.lefthea.setText(((String)((Map)data.get(position)).get("fro_nam")).toString());
                    holder.leftyes.setText(((String)((Map)data.get(position)).get("dat")).toString());

                    // Same text-or-media choice as the right panel, using the left views.
                    if (textOnly!=0){

                        holder.leftsub.setText(((String)((Map)data.get(position)).get("mes")).toString());
                        holder.leftsub.setVisibility(View.VISIBLE);


                    }else{

                        if (hasAudio){
                            ImplementMPAudio(act,holder.leftaudio,holder.leftplay,((String)((Map)data.get(position)).get("audio")).toString(),holder.leftseekbar,holder.lefttiming);
                        }else{
                            ImplementImage(holder.leftpict,holder.leftimg,((String)((Map)data.get(position)).get("video")).toString());
                        }

                    }

                }
            }


        }catch (Exception e) {
            e.getMessage();
        }
        // The row is returned even when binding stopped part way through.
        return box;
    }


    /**
     * Shows a row's audio bar and, once the file is on disk, attaches a MediaPlayer to its play
     * button and seek bar. The steps run in AsyncTask order: onPreExecute on the UI thread claims
     * the bar and checks for the file, doInBackground fetches base64 only when the file is
     * missing, and onPostExecute saves it and wires the player on the UI thread.
     */
    public void ImplementMPAudio(final Activity activity, final LinearLayout audioLL, final ImageView playimg, final String filename, final SeekBar skb, final TextView duration){

        // A name that resolves outside the save folder gets nothing, and the bar stays as getView
        // left it, hidden.
        if (!isInSaveFolder(Globals.getInstance().GetSaveEnvironment(), filename)) {
            return;
        }

        AsyncTask<Void, Void, String> syncer = new AsyncTask<Void, Void, String>() {

            // These fields are written in one task step and read in a later one; AsyncTask runs
            // the steps in order, and no locking is used.
            Activity act;
            String base64;
            Boolean error = false;
            Globals g = Globals.getInstance();
            Boolean FileExists=true;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                act=activity;

                audioLL.setVisibility(View.VISIBLE);
                // The bar is this task's until the row is bound again (see onPostExecute).
                audioLL.setTag(this);

                // The existence check runs on the UI thread before the fetch, so doInBackground
                // only reads the flag.
                File file=new File(g.GetSaveEnvironment()+filename);
                FileExists=file.exists();

            }

            @Override
            protected String doInBackground(Void... arg0) {
                try {
                    // An existing file is played as it is; nothing is fetched.
                    if (FileExists==false){
                        base64 = g.WRITEDATAW("getaudiofile64", "service1", "name:"+filename, null);
                    }
                }
                catch (Exception e)
                {
                    // A failed fetch sets error, so onPostExecute skips both saving and wiring,
                    // and the bar stays visible with whatever controls it already had.
                    error = true;
                    base64 =e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result)
            {
                try {
                    if (error == false) {

                        if (!error) {
                            if (FileExists==false){
                                // Saving comes before the ownership check, so a note fetched for a
                                // row that was reused meanwhile is still on disk for its next
                                // bind.
                                saveaudio(base64,filename);
                            }

                            // A row bound again meanwhile (recycled, or now without this bar)
                            // belongs to a newer message: its controls are left alone.
                            if (audioLL.getTag() != this || audioLL.getVisibility() != View.VISIBLE)
                                return;
                            // The same note bound again keeps its player (and its playback); the
                            // player of another note that an earlier bind left here is released.
                            if (filename.equals(duration.getTag()) && skb.getTag() instanceof MediaPlayer)
                                return;
                            if (skb.getTag() instanceof MediaPlayer)
                                ((MediaPlayer) skb.getTag()).release();
                            // MediaPlayer.create prepares the player synchronously and returns
                            // null when it cannot; a null then fails at getDuration and ends in
                            // the catch below.
                            final MediaPlayer player = MediaPlayer.create(act, Uri.parse(g.GetSaveEnvironment()+filename));
                            // The player is kept in the seek bar's tag so a later bind can find
                            // and release it, and the update runnable can tell that it was
                            // replaced.
                            skb.setTag(player);
                            duration.setTag(filename);
                            // Seek bar units are milliseconds, matching getDuration and
                            // getCurrentPosition; a note of 12500 ms gives a max of 12500.
                            skb.setMax(player.getDuration());
                            duration.setText(g.GetDuration(player.getDuration()));

                            // Created on the UI thread, where onPostExecute runs, so the runnable
                            // it posts may touch the views.
                            final Handler mSeekbarUpdateHandler = new Handler();
                            Runnable mUpdateSeekbar = new Runnable() {
                                @Override
                                public void run() {
                                    // A player released by a later bind stops updating.
                                    if (skb.getTag() != player)
                                        return;
                                    skb.setProgress(player.getCurrentPosition());
                                    // This runnable reposts itself every 50 ms while playing; the
                                    // pause click and the end of the clip remove it.
                                    mSeekbarUpdateHandler.postDelayed(this, 50);
                                    duration.setText(g.GetDuration(player.getCurrentPosition()));

                                    // When progress reaches the duration, the clip is treated as
                                    // finished: the bar goes back to 0, the full length is shown
                                    // again and the button returns to play.
                                    if (skb.getProgress() == player.getDuration()) {

                                        skb.setMax(player.getDuration());
                                        duration.setText(g.GetDuration(player.getDuration()));
                                        skb.setProgress(0);

                                        playimg.setImageResource(R.drawable.ic_play);
                                        playimg.setTag(true);
                                        // Removes the post made just above, which ends the update
                                        // loop.
                                        mSeekbarUpdateHandler.removeCallbacks(this);

                                    }
                                }
                            };

                            skb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Only user drags seek the player; the runnable's own
                                    // setProgress calls arrive with fromUser false and are
                                    // ignored.
                                    if (player != null && fromUser) {
                                        player.seekTo(progress);
                                        duration.setText(g.GetDuration(progress));
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                }
                            });

                            // tag true: the next click starts playback
                            playimg.setTag(true);
                            playimg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if ((Boolean) playimg.getTag()) {

                                        playimg.setImageResource(R.drawable.ic_pause);
                                        // A delay of 0 queues the first update on the handler, to
                                        // run after this click returns.
                                        mSeekbarUpdateHandler.postDelayed(mUpdateSeekbar,0);
                                        player.start();


                                    } else {
                                        playimg.setImageResource(R.drawable.ic_play);
                                        mSeekbarUpdateHandler.removeCallbacks(mUpdateSeekbar);
                                        player.pause();

                                    }
                                    // The state flips after the action, so the next click does the
                                    // opposite; the end-of-clip branch sets it back to true
                                    // directly.
                                    playimg.setTag(!(Boolean) (playimg.getTag()));
                                }
                            });


                        }
                    }
                }catch (Exception e){
                    // Any failure while saving or wiring the player is only logged.
                    Log.d("RocuozError",e.getMessage());
                }
            }

        };

        // From API 11 on, execute() runs tasks one at a time, so the thread pool lets several rows
        // load at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            syncer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            syncer.execute();
    }
    /**
     * Shows a row's picture panel, opens the picture in a viewer app when tapped, and loads it
     * from the save folder with Picasso, first fetching it and storing it as JPEG when it is
     * missing. The same task steps and panel-tag ownership check as in ImplementMPAudio apply.
     */
    public void ImplementImage(final LinearLayout imglyt, final ImageView img, final String filename){

        if (!isInSaveFolder(Globals.getInstance().GetSaveEnvironment(), filename)) {
            return;
        }

        AsyncTask<Void, Void, String> syncer = new AsyncTask<Void, Void, String>() {

            Activity act;
            String base64;
            File file;

            Boolean error = false;
            Globals g = Globals.getInstance();
            Boolean FileExists=true;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                imglyt.setVisibility(View.VISIBLE);
                // The panel is this task's until the row is bound again (see onPostExecute).
                imglyt.setTag(this);

                // file is kept for the click listener, which builds a content Uri from it through
                // the FileProvider authority.
                file = new File(g.GetSaveEnvironment()+filename);
                FileExists=file.exists();

                // The listener is replaced on every bind, so a recycled picture opens the file of
                // the message it now shows.
                img.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        try {
                            Uri path = FileProvider.getUriForFile(arg0.getContext(),
                                    "com.garlaren.efs_market.provider", file);

                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, path);
                            // Lets the viewing app read this one content Uri, which it needs to
                            // open a FileProvider file.
                            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            arg0.getContext().startActivity(viewIntent);
                        }catch (Exception e){e.getMessage();}
                    }
                });
            }

            @Override
            protected String doInBackground(Void... arg0) {
                try {

                    if (FileExists==false){
                        // The request carries only the file name; the reply is decoded as base64
                        // image data.
                        base64 = g.WRITEDATAW("getwhatsappimage64", "service1", "name:"+filename, null);
                    }
                }
                catch (Exception e)
                {
                    error = true;
                    base64 =e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result)
            {
                try {
                    if (error == false) {

                        if (!error) {

                            if (FileExists==false){
                                // The reply is stored recompressed as JPEG at quality 60, so the
                                // file on disk can differ from what was sent. If decoding fails,
                                // getBitmap returns null, savebitmap throws, the catch logs it and
                                // no picture is loaded.
                                Bitmap bitmap1=getBitmap(base64);
                                savebitmap(bitmap1, g.GetSaveEnvironment()+filename);

                            }else{
                                Bitmap bitmap = BitmapFactory.decodeFile(g.GetSaveEnvironment()+filename);

                            }

                            // A row bound again meanwhile shows a newer message's picture.
                            if (imglyt.getTag() != this || imglyt.getVisibility() != View.VISIBLE)
                                return;
                            // Picasso reads the saved file itself, scaled to the view's laid-out
                            // size and center-cropped, in RGB_565, which uses half the memory per
                            // pixel of ARGB_8888.
                            Picasso
                                    .with(context)
                                    .load("file://"+g.GetSaveEnvironment()+filename)
                                    .config(Bitmap.Config.RGB_565)
                                    .fit()
                                    .centerCrop()
                                    .placeholder(R.drawable.ic_loading)
                                    .error(R.drawable.error)
                                    .into(img);
                        }
                    }
                }catch (Exception e){
                    Log.d("RocuozError",e.getMessage());
                }
            }

        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            syncer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            syncer.execute();
    }


    /**
     * Resolves both paths with getCanonicalFile, which removes .. segments and follows links, and
     * accepts the name only if the result lies under the folder; base + "a" names a file inside
     * the folder, so its parent is the folder itself. The separator added to the prefix keeps
     * /x/save2/f from matching /x/save. Example: base /x/save/ with ../f gives /x/f and fails,
     * while sub/f gives /x/save/sub/f and passes. A null name or an I/O error gives false.
     */
    private static boolean isInSaveFolder(String base, String filename) {
        if (filename == null) {
            return false;
        }
        try {
            File dir = new File(base + "a").getCanonicalFile().getParentFile();
            File target = new File(base + filename).getCanonicalFile();
            String prefix = dir.getPath().endsWith(File.separator) ? dir.getPath() : dir.getPath() + File.separator;
            return target.getPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the decoded base64 as the file's bytes, checking the name again since it comes from
     * the row data. Failures, including a null base64, are logged and not passed to the caller, so
     * onPostExecute goes on to create the player.
     */
    private void saveaudio(String base64,String filename){
        try {
            Globals g=Globals.getInstance();
            if (!isInSaveFolder(g.GetSaveEnvironment(), filename)) {
                throw new IOException("Invalid file name");
            }

            byte[] audioBytes;

            // Decoded first, so bad base64 leaves no empty file (and no open stream) behind.
            audioBytes = Base64.decode(base64.getBytes(), Base64.DEFAULT);
            FileOutputStream fos = new FileOutputStream(g.GetSaveEnvironment()+filename);
            fos.write(audioBytes);
            fos.close();
        }catch (Exception e){
            Log.d("RoucozError","Error Saving Audio file "+e.getMessage());
        }
    }

    /**
     * Returns null both when the text is not valid base64 and when the bytes are not an image
     * BitmapFactory can decode.
     */
    private Bitmap getBitmap(String base64){

        try{
            byte[] decodedBytes = Base64.decode(base64,Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        }catch (Exception e){
            return null;
        }
    }
    /**
     * Compresses to JPEG at quality 60 in memory, then writes the bytes to path, creating the file
     * if needed. It takes a full path and does no folder check itself; ImplementImage checks the
     * name before its task starts, and a null bm throws.
     */
    private void savebitmap(Bitmap bm,String path) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 60, bytes);

        File f = new File(path);
        f.createNewFile();

        FileOutputStream fo = new FileOutputStream(f);
        fo.write(bytes.toByteArray());
        fo.close();
    }

    /**
     * Stretches bm to exactly newWidth by newHeight, without keeping the aspect ratio, by drawing
     * it through a scale matrix onto a new ARGB_8888 bitmap; bm itself is unchanged. Example:
     * 200x100 to 100x100 scales x by 0.5 and y by 1.0.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight){
        Bitmap newbm = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(newbm);
        Matrix sx = new Matrix();
        sx.setScale(newWidth / (float)bm.getWidth(), newHeight / (float)bm.getHeight());
        c.drawBitmap(bm, sx, new Paint());
        return newbm;
    }

    /**
     * Returns the list the adapter reads from, not a copy; changes to it show once the list is
     * refreshed.
     */
    public ArrayList<Object> getArrayList() {
        return data;
    }

}
