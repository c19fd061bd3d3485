/*
 * Lets a shopper search the current market for an item and, when it is missing, send a request
 * made of a brand, a description and an optional photo. Typing in the search box swaps the help
 * panel for a result grid; the keyboard's search action starts `dolvsearch`, which fetches matches
 * and fills that grid. A photo comes from the camera (`takepicture`, which works through a chain
 * of permission requests) or from the gallery; `onActivityResult` loads it, rotates it from its
 * EXIF tag, halves it and passes it to `uploadform`. `senddesc` and `uploadform` show the same
 * form, and both hand it to `SendRequest`. `pictureImagePath` must be set before the camera
 * starts, and `myintent` holds a gallery result while the storage permission is pending.
 */
package com.garlaren.efs_market;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Activity whose fields hold the widgets found in `onCreate` and the state that the dialogs,
 * activity results and permission callbacks share.
 */
public class requestitem extends AppCompatActivity {
        /**
         * Set in `onCreate` from `Globals.getInstance()`. Every preference read, market lookup,
         * message box and network call on this screen goes through it.
         */
        Globals g  ;
    TextView details,footer,ask,orr;
    LinearLayout lpic ;
    EditText search ;
    TableRow butons;
    ImageView img, _back ;
    GridView grd ;
    /**
     * Decided once in `onCreate` from the "lang" preference. It picks the layout and every string
     * the user sees.
     */
    boolean isArabic =false ;
    /**
     * `txts` is reused as scratch text for each message shown; `oks` is the button label passed to
     * every message box.
     */
    String txts  = "", oks  ;
    /**
     * These double as permission request codes: camera permission uses `TAKE_PICTURE`, gallery
     * storage uses `ACTIVITY_SELECT_IMAGE`, and storage writing for the camera uses the literal 3.
     * `onActivityResult` and `onRequestPermissionsResult` branch on them.
     */
    final int TAKE_PICTURE  = 1 ,ACTIVITY_SELECT_IMAGE =2 ;
    /**
     * Holds the gallery result while READ_EXTERNAL_STORAGE is being requested, so the permission
     * callback can pass it on to `setimage` once access is granted.
     */
    Intent myintent =null ;
    /**
     * Written by `takepicture` just before the camera starts; `onActivityResult` reads the
     * captured file back from this path.
     */
    private String pictureImagePath = "";
    /**
     * When Arabic is chosen, a second `setContentView` replaces the English layout. All the
     * `findViewById` calls that follow then run against the Arabic layout, so both layouts must
     * carry the same ids.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requestitem);

        // Retrieve the language preference to determine the initial layout
        g = Globals.getInstance() ;
        // Only the exact value "arabic" selects Arabic; any other stored value gives English.
        isArabic = g.GetPref("lang",this).equals("arabic");
        if (isArabic)
            setContentView(R.layout.activity_requestitem_ar);

        // Initialize UI elements
        ask = (TextView) findViewById(R.id.text);
        orr =  (TextView) findViewById(R.id.orr);
        footer = (TextView) findViewById(R.id.footer);
        lpic =  (LinearLayout) findViewById(R.id.lpic);
        details  = (TextView) findViewById(R.id.details);
        search =  (EditText) findViewById(R.id.edittextbutton);
        butons = (TableRow) findViewById(R.id.famrow);
        img = (ImageView) findViewById(R.id.img);
        _back = (ImageView) findViewById(R.id._back);
        grd  = (GridView) findViewById(R.id.searchgrd) ;
        // Define common strings for "OK" button and details text for both languages
         oks =  isArabic ? "حسناً" : "Ok";
         // Uses the current market's FUL_NAM without a null check, so a current market must
         // already be set when this screen opens.
         txts = "If you are not able to find your product in \n"
                + g.getcurrentmark().get("FUL_NAM").toString()
                + "\nWrited it down to check if its available in our database.\n\n"
                + "If not found, you can send us the item description or simply send us the picture \n\n"
                + g.getcurrentmark().get("FUL_NAM").toString() + " will try to find it in your next request." ;
            if (isArabic) {
                 txts = "إذا كنت لا تجد السلعة التي تريدها في\n"
                        + g.getcurrentmark().get("FUL_NAM").toString()
                        + "\n أكتبها لنحاول إيجادها في قاعدة البيانات الخاصة بنا\n\n"
                        + "وإذا لم نجدها يرجى إرسال تفاصيل أو صورة السلعة";
        }
        // Set text in the UI elements
        details.setText(txts);
        // Only `afterTextChanged` does anything: every edit, including clearing the box, asks
        // `ctrlVisibility` to choose between the result grid and the help panel.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                ctrlVisibility(search.getId());
            }
        });
        // On the keyboard's search action, the keyboard is hidden and `dolvsearch` runs with the
        // untrimmed text. Any other action returns false, so the default handling still runs.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(search.getWindowToken(),0);
                    String x = search.getText().toString() ;
                    dolvsearch dv = new dolvsearch(requestitem.this , x) ;
                            dv.execute();
                    return true;
                }
                return false;
            }
        });
        // Set click listener for the "Back" button
        _back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigate back when the back button is clicked
                onBackPressed();
            }
        });
    }


    /**
     * -500 is the mode value that `ctrlVisibility` treats as "open the photo source chooser".
     */
    public void takepic(View view){
         ctrlVisibility(-500);
    }

    /**
     * Sends a text-only request. It uses the same form layout as `uploadform` but hides the
     * picture, and passes a single space in place of the image data.
     */
    public void senddesc (View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View mview = getLayoutInflater().inflate(R.layout.requestitemviewer,null);
        final Button sav = (Button) mview.findViewById(R.id.sav) ;
        final TextView  _pic =  (TextView) mview.findViewById(R.id.text) ;
        final  Button can = (Button) mview.findViewById(R.id.can ) ;
        final EditText desc  = (EditText) mview.findViewById(R.id.desc) ;
        final EditText bra  = (EditText) mview.findViewById(R.id.bra) ;
        sav.setText(isArabic ? "أرسل الطلب" : "Send Request" );
        can.setText(isArabic ? "إلغاء الأمر" : "Cancel" );
        _pic.setText(isArabic ? "تفاصيل السلعة" :"Item Details");
        desc.setHint(isArabic ? "إسم السلعة أو التفاصيل" : "Description" );
        bra.setHint( isArabic ? "العلامة التجارية" : "Brand");
        ImageView img = (ImageView) mview.findViewById(R.id.pic) ;
            builder.setView(mview);
            img.setVisibility(View.GONE);
            final AlertDialog dialog = builder.create();
            dialog.show();
            sav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String  f,m,d ;
                     f = " " ;
                     // Empty fields become a single space, which trims back to "". So x and y are
                     // empty when a field was left blank or holds only spaces. z is `" ".trim()`,
                     // which is always "", so the check rests on brand and description alone.
                     // Example: brand "" and description "  milk " give y = "milk", the check
                     // passes, and d is sent untrimmed.
                     m = bra.getText().toString().equals("") ?  " " : bra.getText().toString() ;
                     d = desc.getText().toString().equals("") ? " " : desc.getText().toString() ;
                     String  x = m.trim() , y  = d.trim() , z  = f.trim() ;

                    if (x.equals("") && y.equals("") && z.equals(""))
                        {
                            txts =  isArabic ? "إن طلبك غير صحيح! يجب إدخال التفاصبل" : "This request is not valid! You have to include some details.";
                            g.Msgbox(txts,R.drawable.error,oks,requestitem.this);
                            return;
                        }
                    // The form dialog is not dismissed here. On success, `SendRequest` finishes
                    // the whole activity; on failure, the form stays open so the user can try
                    // again.
                    SendRequest sr = new SendRequest(requestitem.this ,f,m,d) ;
                            sr.execute();
                }


            });
            can.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        dialog.dismiss();
                }
            });
            // Pressing Done on the brand field, the last input, sends the form.
            bra.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if (i == EditorInfo.IME_ACTION_DONE  ){
                            sav.performClick();
                        return  true ;
                    }
                    return false ;
                }
            });
    }


    /**
     * Only RESULT_OK is handled, so a cancelled camera or gallery screen changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == TAKE_PICTURE) {

                // The camera was given `EXTRA_OUTPUT`, so the full-size photo is in the file at
                // `pictureImagePath` and the returned intent is not read.
                File file = new File(pictureImagePath);
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                    try {
                        // Only the 90, 180 and 270 degree tags add a rotation; any other tag
                        // leaves the identity matrix. Any exception keeps the bitmap unrotated.
                        ExifInterface exif = new ExifInterface(pictureImagePath);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                        Matrix matrix = new Matrix();
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            matrix.postRotate(90);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            matrix.postRotate(180);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            matrix.postRotate(270);
                        }

                        // Copies the bitmap through the matrix; with the identity matrix this is a
                        // plain copy, and `true` turns on filtering for rotated output.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    } catch (Exception ignored) {
                    }

                    // Halving comes after rotation. Example: 4000x3000 with the 90 degree tag
                    // becomes 3000x4000, then 1500x2000 before the form opens.
                    uploadform(scaleBitmap(bitmap,bitmap.getWidth() / 2, bitmap.getHeight() / 2));
                }

            } else if (requestCode == ACTIVITY_SELECT_IMAGE) {

                // From Android M, the picked image is loaded only if storage read access is held.
                // Otherwise the result is parked in `myintent` and the permission is requested
                // under the same request code, and `onRequestPermissionsResult` resumes the load.
                // Below M the result is not loaded; the app's details settings screen opens
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        setimage(data );
                        return;
                    } else {
                        String[] PERMISSIONS = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
                        myintent = data ;
                        ActivityCompat.requestPermissions(this, PERMISSIONS, ACTIVITY_SELECT_IMAGE);
                        return;
                    }
                } else {
                    Intent i = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + "com.garlaren.efs_market"));
                    startActivity(i);
                }
            }
        }
    }
    /**
     * Shows the request form with the photo. Compression and encoding wait until Send is pressed,
     * so cancelling costs nothing.
     */
    void uploadform(final Bitmap bitmap){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View mview = getLayoutInflater().inflate(R.layout.requestitemviewer,null);
        final Button sav = (Button) mview.findViewById(R.id.sav) ;
        final TextView  _pic =  (TextView) mview.findViewById(R.id.text) ;
        final  Button can = (Button) mview.findViewById(R.id.can ) ;
        final EditText desc  = (EditText) mview.findViewById(R.id.desc) ;
        final EditText bra  = (EditText) mview.findViewById(R.id.bra) ;
        sav.setText(isArabic ? "أرسل الطلب" : "Send Request" );
        can.setText(isArabic ? "إلغاء الأمر" : "Cancel" );
        _pic.setText(isArabic ? "تفاصيل السلعة" :"Item Details");
        desc.setHint(isArabic ? "إسم السلعة أو التفاصيل" : "Description" );
        bra.setHint( isArabic ? "العلامة التجارية" : "Brand");
        ImageView img = (ImageView) mview.findViewById(R.id.pic) ;
            builder.setView(mview);
            img.setImageBitmap(bitmap);
            final AlertDialog dialog = builder.create();
            dialog.show();
            sav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ByteArrayOutputStream baos=new  ByteArrayOutputStream();
                    // JPEG at quality 30. `Base64.DEFAULT` wraps the text into lines with newline
                    // characters.
                    bitmap.compress(Bitmap.CompressFormat.JPEG,30, baos);
                    byte [] b=baos.toByteArray();
                    String  f    = Base64.encodeToString(b, Base64.DEFAULT);
                    String  m,d ;
                    m = bra.getText().toString().equals("") ?  " " : bra.getText().toString() ;
                    d = desc.getText().toString().equals("") ? " " : desc.getText().toString() ;
                    // z is the untrimmed Base64 text. Once any bytes are encoded the emptiness
                    // check passes, so a photo alone makes a valid request even with brand and
                    // description blank.
                    f  = f.equals("") ? " " : f ;
                    String  x = m.trim() , y  = d.trim() , z  = f ;

                    if (x.equals("") && y.equals("") && z.equals(""))
                    {
                        txts =  isArabic ? "إن طلبك غير صحيح! يجب إدخال التفاصيل" : "This request is not valid! You have to include some details.";
                        g.Msgbox(txts,R.drawable.error,oks,requestitem.this);
                        return;
                    }
                    SendRequest sr = new SendRequest(requestitem.this ,f,m,d) ;
                    sr.execute();
                }


            });
            can.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                            dialog.dismiss();
                }
            });
        bra.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE  ){
                    sav.performClick();
                    return  true ;
                }
                return false ;
            }
        });
    }

    /**
     * Resolves the picked URI to a file path through the MediaStore DATA column. The cursor is
     * neither null-checked nor checked for a row, so the provider must return one. Unlike the
     * camera path, this one halves before rotating. Example: 2000x1500 becomes 1000x750, then
     * 750x1000 with the 90 degree tag.
     */
    void setimage(Intent  data){
        Uri selectedImage = data.getData();
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();

        Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
        bitmap  = scaleBitmap(bitmap ,bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        try {
            ExifInterface exif = new ExifInterface(picturePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception ignored) {
        }

        uploadform(bitmap);
    }

    /**
     * Back works in steps. First it clears a non-empty, visible search and restores the panel.
     * Next, if the help text is hidden, it shows it again. Only when the help text is showing does
     * back close the screen. `increasedscreenid` runs on every press, before any branch.
     */
    @Override
    public void onBackPressed() {

        g.increasedscreenid()  ;
        if (! search.getText().toString().equals("") && search.isShown()){
            search.setText("");
            ctrlVisibility(0);
            return ;
        }


        if (!  ask.isShown()){
                ctrlVisibility(0);
        }else
            finish();

    }

    /**
     * `index` is a mode switch. The search box's id pairs the grid with the help panel; -500 opens
     * the photo source chooser; 0 restores the starting layout. Other values do nothing.
     */
    void ctrlVisibility(Integer index){
        if (index == search.getId()){
            Integer x = View.GONE ;

            // Text made only of spaces trims to length 0, so the grid hides and the help panel
            // returns.
            if (search.getText().toString().trim().length() > 0) {
                x = View.VISIBLE ;
                grd.setVisibility(x);
            }else
                grd.setVisibility(x);

            // The help widgets always take the opposite visibility of the grid.
            x = x == View.GONE ? View.VISIBLE : View.GONE ;
            img.setVisibility(x);
            ask.setVisibility(x);
            details.setVisibility(x);
            footer.setVisibility(x);
            orr.setVisibility(x);
            butons.setVisibility(x);

        }
        // Builds the camera/gallery chooser. For each option, its label, frame and icon all call
        // `takeimage` with the same letter, so a tap anywhere on an option works.
        if (index == -500){
            final AlertDialog.Builder b = new AlertDialog.Builder(this);
            final View mview = getLayoutInflater().inflate(R.layout.askimages,null);
            TextView title ,camera,gallery  ;
            final LinearLayout lpic ,lgal  ;
            final ImageView icamera ,igal ;
            title = (TextView) mview.findViewById(R.id.text) ;
            camera = (TextView) mview.findViewById(R.id.tcamera) ;
            gallery = (TextView) mview.findViewById(R.id.tgal) ;
            camera.setText(isArabic ? "التقاط صورة\nمن الكاميرا" : "Take Picture\nFrom Camera" ) ;
            gallery.setText(isArabic ? "إختيار من\nالصور السابقة" : "Choose\nFrom Gallery" );
            lpic =  (LinearLayout) mview.findViewById(R.id.pictframe) ;
            lgal =  (LinearLayout) mview.findViewById(R.id.fgal) ;
            icamera =  (ImageView) mview.findViewById(R.id.icamera) ;
            igal =  (ImageView) mview.findViewById(R.id.igal) ;
            title.setText(isArabic ? "طريقة  إختيار الصورة" : "Select the way to collect the image:");
            b.setView(mview);
            final AlertDialog dialog = b.create();
            dialog.show();
            gallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        takeimage("g",dialog);
                }
            });
            lgal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    takeimage("g",dialog);
                }
            });
            igal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    takeimage("g",dialog);
                }
            });
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    takeimage("c",dialog);
                }
            });
            lpic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    takeimage("c",dialog);
                }
            });
            icamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    takeimage("c",dialog);
                }
            });
            Object [] o = {title ,dialog} ;
            camera.setTag(o);

        }
        // Shows the search box and the help panel and hides the grid; the search text is left as
        // it is.
        if (index == 0){
            Integer x = View.VISIBLE ;
            search.setVisibility(x);
            img.setVisibility(x);
            ask.setVisibility(x);
            details.setVisibility(x);
            footer.setVisibility(x);
            orr.setVisibility(x);
            butons.setVisibility(x);
            x = View.GONE ;
            grd.setVisibility(x);
        }

    }

    /**
     * "c" goes to `takepicture`, "g" opens the system picker for images on external storage, and
     * any other letter only closes the dialog.
     */
    void takeimage(String x , AlertDialog c){
            // Every choice dismisses the source dialog.
            if (x.equals("c")){
                    c.dismiss();
                    takepicture();
            }else  if (x.equals("g")){
                c.dismiss();
                Intent gal = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                gal.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
               startActivityForResult(gal, ACTIVITY_SELECT_IMAGE);
            }else
                    c.dismiss();
    }
    /**
     * For the camera, a grant calls `takepicture` again, which may then ask for storage under code
     * 3. A grant for code 3 calls `takepicture` once more, so the camera opens only after both
     * permissions are held. For the gallery, a grant loads the parked `myintent`, or asks the user
     * to retry when nothing is parked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case TAKE_PICTURE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    takepicture();

                } else {
                    txts = isArabic ? "تم رفض إستعمال الكاميرا! لا نستطيع أخذ الصورة." : "Permission to Access Camera has been denied. Unable to take picture!";
                    Toast.makeText(this, txts, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case ACTIVITY_SELECT_IMAGE:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (myintent != null)
                        setimage(myintent);
                        else{
                            txts = isArabic ? "لقد تم السماح لدخول  ذاكرة الهاتف" : "Permission granted! Please retry operation." ;
                            Toast.makeText(this, txts, Toast.LENGTH_SHORT).show();
                        }
                } else {
                    txts = isArabic ? "تم رفض السماح لدخول ذاكرة الهاتف، لا نستطيع الإكمال" : "Permission to Access Storage has been denied. Unable to continue!";
                    Toast.makeText(this, txts, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // The last case, so falling out of the switch ends the method the same way a return
            // would.
            case 3:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takepicture();
                } else {
                    txts = isArabic ? "تم رفض السماح لدخول ذاكرة الهاتف، لا نستطيع الإكمال" : "Permission to access the pitures in folder has been denied. Unable to take picture!";
                    Toast.makeText(this, txts, Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Below M, the app's settings screen opens instead of the camera. From M on, each missing
     * permission is requested in turn, camera first and then storage writing. Each answer comes
     * back through `onRequestPermissionsResult`, which calls this method again until the camera
     * can start.
     */
    void takepicture() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Intent i = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + "com.garlaren.efs_market"));
                startActivity(i);
            } else {
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            TAKE_PICTURE);
                } else {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                3);
                    } else {
                        // `Locale.US` keeps the digits ASCII whatever the device locale, so names
                        // always follow the yyyyMMdd_HHmmss pattern and differ from one second to
                        // the next.
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                        String imageFileName = "EasyShopRequest" + timeStamp + ".jpg";

                        File storageDir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES);
                        String filePath = Environment.getExternalStorageDirectory() + "/mydirectory";
                        File dir = new File(filePath);

                        // Stored in the field before the camera starts, because `onActivityResult`
                        // receives no path and rebuilds the `File` from this value.
                        pictureImagePath = storageDir.getAbsolutePath() + "/" + imageFileName;
                        File file = new File(pictureImagePath);
                        // The authority must match a provider declared for the app, and the file
                        // must lie under one of its configured paths. Otherwise `getUriForFile`
                        // throws `IllegalArgumentException`, which the catch turns into the
                        // "Unable to open camera" toast.
                        Uri outputFileUri = FileProvider.getUriForFile(this,
                                "com.garlaren.efs_market.provider", file);

                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                        startActivityForResult(cameraIntent, TAKE_PICTURE);
                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Unable to open camera", Toast.LENGTH_SHORT).show();
        }

    }


        /**
         * Uploads one request: a progress dialog shows in `onPreExecute`, the post runs in the
         * background, and `onPostExecute` reports the outcome. The image argument is Base64 text,
         * or a single space for text-only requests.
         */
        class SendRequest extends AsyncTask<Void,Void ,Void> {
            private final ProgressDialog progressDialog;
            Globals g = Globals.getInstance() ;
            String desc ,myimage ,bran;
            public SendRequest(Context context,String image, String brandname, String desc) {
                // Reads the language preference again rather than using `isArabic`; both come from
                // the same "lang" value.
                progressDialog = customloading.ctor(context,g.GetPref("lang" , requestitem.this).equals("arabic") ?  "إرسال الطلب" : "Sending Request");
                this.desc = desc ;
                this.bran = brandname ;
                myimage  = image ;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();

            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The request is one string of key:value pairs joined by semicolons; in the
                    // typed values ':' travels as "@@" and ';' as ','. desc is reused to hold the
                    // server reply.
                    desc = g.WRITEDATAW("uploadimage", "insertdata", "useid:" + g.GetPref("id", requestitem.this) + ";"
                            + "desc:" + desc.replace(":", "@@").replace(";", ",") + ";brand:" + bran.replace(":", "@@").replace(";", ",") + ";username:" + g.GetPref("fullname", requestitem.this) + ";"
                            + "markid:" + g.getcurrentmark().get("ID").toString() + ";markname:" + g.getcurrentmark().get("FUL_NAM").toString() + ";timdif:"
                            + g.getmindiff(),requestitem.this ,myimage);
                }catch (Exception e){
                    // Errors are caught and turned into text in `desc` rather than thrown, so
                    // `onPostExecute` judges them through the same reply check as a server answer.
                    desc  = "Error Appeared: " + String.valueOf(e.getMessage()) ;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void avoid) {
                super.onPostExecute(avoid);
                progressDialog.dismiss();
                // A numeric reply counts as success. Its message box button finishes the activity,
                // which also drops the form dialog.
                if (g.isnumeric(desc)){
                    txts = isArabic ? "لقد تم تحميل الصورة بنجاح\nسيتم تنفيذ طلبك بأسرع وقت ممكن.\nشكراً" : "You have successfully uploaded the image.\nYour request will be executed as soon as possible. Thank You." ;
                    // Close the activity when the message box button is clicked
                    g.Msgbox(txts, R.drawable.savevec, oks, requestitem.this , true).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestitem.this.finish();
                        }
                    });
                }else{
                    txts =   isArabic ? "حصل خطأ أثناء تحميل تفاصيل الطلب، يرجى المحاولة من جديد\nشكراً" : "Something wrong appeared while trying to upload data\nPlease try again. Thank You." ;
                    g.Msgbox(txts,R.drawable.error,oks,requestitem.this) ;
                }
            }
        }

        /**
         * Runs one item search for the current market and puts the rows in the grid. The
         * constructor also calls `increasedscreenid`.
         */
        class dolvsearch extends AsyncTask<Void, Void, Void> {
            private final ProgressDialog progressDialog;
            ArrayList<Map<String, String>> data = null ;
            Globals g =  Globals.getInstance();
            String criterea   ;

            public dolvsearch(Context context,String c) {
                progressDialog = customloading.ctor(context,g.GetPref("lang" , requestitem.this).equals("arabic") ?  "جاري البحث" : "Search Available Items");
                criterea  = c ;
                g.increasedscreenid() ;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... args) {
                data = new ArrayList<Map<String, String>>();
                try {
                    // Unlike `onCreate`, this checks that a current market exists and is not
                    // empty, sending a single space as the market id otherwise.
                    String s  = g.getcurrentmark() != null && g.getcurrentmark().size() > 0  ? g.getcurrentmark().get("ID").toString()  : " " ;
                      // The search text goes into the key:value string without the "@@" and comma
                      // substitution that `SendRequest` applies.
                      data = g.GETDATA("searchforitem","getdata", "desc:" +criterea + ";mark:" + s , requestitem.this);

                } catch (Exception ignored) {

                }

                return null;
            }
            @Override
            protected void onPostExecute(Void args) {
                super.onPostExecute(args);
                progressDialog.dismiss();
                // `data` starts as an empty list, so a caught exception still reaches the adapter
                // and shows an empty grid. Only a null returned by `GETDATA` leaves the grid
                // untouched.
                if (data == null)
                    return;
                // The adapter is cleared before the new one is set, so the grid drops the old rows
                // first.
                grd.setAdapter(null);
                        grd.setAdapter(new requestitemadapter(requestitem.this ,data ,requestitem.this ));

            }

        }


     /**
      * Draws the source onto a new ARGB_8888 bitmap through a scale matrix, so the width and
      * height ratios may differ. Example: 1000x800 scaled to 500x400 gives factors 0.5 and 0.5.
      * `Bitmap.createBitmap` throws on a zero size, so halving a 1-pixel-wide source here throws.
      */
     public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        Bitmap output = Bitmap.createBitmap(wantedWidth, wantedHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Matrix m = new Matrix();
        m.setScale((float) wantedWidth / bitmap.getWidth(), (float) wantedHeight / bitmap.getHeight());
        canvas.drawBitmap(bitmap, m, new Paint());
        return output;
    }

}
