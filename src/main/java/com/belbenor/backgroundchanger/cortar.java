/*
 * Hosts a crop view for a bitmap handed over through a static field of NewStickerPackActivity, and
 * offers a quarter-turn rotate button. The bitmap is first scaled down so neither side exceeds
 * 2000 pixels. On confirm, the crop is rotated to match the view and saved, and vindo_de, set by
 * the caller, decides whether EraseActivity or BackgroundActivity is closed as well. The static
 * helpers write sticker images, read assets and resize bitmaps for other screens; bitImag relies
 * on contx, which is set only once this activity has been created.
 */
package com.belbenor.backgroundchanger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.easycodes.isticker.R;
import com.edmodo.cropper.CropImageView;
import com.midatec.whatsappstickers.activities.NewStickerPackActivity;
import com.midatec.whatsappstickers.whatsapp_api.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crop screen for NewStickerPackActivity.bitmapToCrop. The rotated crop is saved as a temporary
 * PNG, and its Uri is stored in NewStickerPackActivity.croppedImageUri.
 */
public class cortar extends BaseActivity {

    private CropImageView mCropImageView;
    private static Context contx;
    /**
     * Caller marker read by abrir_texto and statusCropImage: 1 closes EraseActivity, 2 closes
     * BackgroundActivity, and other values close neither.
     */
    public static int vindo_de;
    public static Activity fa;
    /**
     * Current rotation in degrees, kept in step with the view's rotation by girarImg; it is always
     * 0, 90, 180 or 270.
     */
    private int girar= 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         setContentView(R.layout.cortar);
        contx =this;
        fa = this;
        // Find the views in the layout created in xml
        mCropImageView = findViewById(R.id.mCropImageView);

        // fix some trouble with image sizes
        Bitmap bm = NewStickerPackActivity.bitmapToCrop;
        if(bm != null){
            // The longer side is scaled to 2000, and the other side keeps the aspect ratio through
            // integer division. Example: 4000x3000 becomes 2000x1500, and 3000x4000 becomes
            // 1500x2000.
            if(bm.getWidth() > 2000 || bm.getHeight() > 2000){
                if(bm.getWidth() > bm.getHeight()){
                    bm = Bitmap.createScaledBitmap(bm, 2000, 2000*bm.getHeight()/bm.getWidth(), true);
                }else{
                    bm = Bitmap.createScaledBitmap(bm, 2000*bm.getWidth()/bm.getHeight(), 2000, true);

                }
            }

            // props the image to the interface, otherwise, go back and finish cortar activity
            mCropImageView.setImageBitmap(bm);
        }else{
            // Without a bitmap there is nothing to crop, so the screen closes at once.
            finish();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_info) {
            // The info item is consumed here and does nothing.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void abrir_texto(View vw){
        // close the previous BackgroundActivity before opening a new one
        if(vindo_de==2 && BackgroundActivity.fa!=null){
            BackgroundActivity.fa.finish();
        }
        Intent e = new Intent(cortar.this, BackgroundActivity.class);
        startActivity(e);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    public void statusCropImage(View view) {
        Matrix mat = new Matrix();
        // The view's rotation is only a display property, so the same angle is applied to the
        // cropped bitmap through this matrix. Example: after two taps the view shows 180 degrees,
        // and the saved image is turned upside down.
        mat.setRotate(mCropImageView.getRotation());

        Bitmap bMap;
        bMap = Bitmap.createScaledBitmap(mCropImageView.getCroppedImage(), mCropImageView.getCroppedImage().getWidth(), mCropImageView.getCroppedImage().getHeight(), true);
        Bitmap myImg = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), mat, true);

        // save your image
        try {
            // If saving fails, croppedImageUri keeps its previous value and the screen stays open.
            NewStickerPackActivity.croppedImageUri = getImageUri(this, myImg);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if(vindo_de == 1 ){
            if(EraseActivity.fa != null){
                EraseActivity.fa.finish();
            }
        }else if(vindo_de ==2){
            if(BackgroundActivity.fa != null){
                BackgroundActivity.fa.finish();
            }
        }

        finish();

    }

    public static Uri getImageUri(Context inContext, Bitmap inImage) throws IOException {
        // Files go into a hidden .temp folder at the root of external storage. The result of mkdir
        // is ignored; if the folder is missing, createTempFile throws IOException, which
        // statusCropImage catches.
        File tempDir= new File(Environment.getExternalStorageDirectory().getAbsolutePath() +"/.temp/");
        tempDir.mkdir();
        // createTempFile puts a unique part between the "title" prefix and the .png suffix, so
        // earlier crops are not overwritten.
        File tempFile = File.createTempFile("title", ".png", tempDir);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument, so 100 has no effect here.
        inImage.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        byte[] bitmapData = bytes.toByteArray();

        //write the bytes in file
        FileOutputStream fos = new FileOutputStream(tempFile);
        fos.write(bitmapData);
        fos.flush();
        fos.close();

        return Uri.fromFile(tempFile);
    }

    public static void bitImag(Bitmap b, String nome, String nomeFinal, String format){
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Any format other than exactly "png", including null, is written as WEBP at quality
            // 50.
            if ("png".equals(format)){
                b.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            }else{
                b.compress(Bitmap.CompressFormat.WEBP, 50, bytes);
            }


            // The folder stickers_asset/nome must already exist under the app's files directory.
            // Otherwise FileOutputStream fails, the exception is only printed, and the caller gets
            // no signal.
            File f = new File(cortar.contx.getFilesDir()+"/stickers_asset/"+nome+"/"+nomeFinal);
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            fo.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when the asset cannot be opened or decoded, because the IOException is
     * swallowed.
     */
    public static Bitmap getBitmapFromAsset(Context context, String strName)
    {
        AssetManager assetManager = context.getAssets();

        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
        }
        return bitmap;
    }
    public void girarImg(View view) {
        // Each tap advances a quarter turn and wraps from 270 back to 0.
        if(girar ==270){
            mCropImageView.setRotation(0);
            girar =0;

        }else if(girar ==0){
            mCropImageView.setRotation(90);
            girar =90;
        }else if(girar ==90){
            mCropImageView.setRotation(180);
            girar =180;
        }else if(girar ==180){
            mCropImageView.setRotation(270);
            girar =270;
        }

    }

    public static Bitmap vldimg(Bitmap img){
        // t is the bitmap's pixel memory in bytes, row bytes times height. At 700000 or less the
        // image is returned unchanged. Above that, each band inflates t by a larger percentage,
        // and the result is always a square bitmap.
        float t = (img.getRowBytes() * img.getHeight());
        if ( t > 700000 && t < 800000 ) {
            // Example: t = 750000 is raised by 20 percent to 900000; r = 100*900000/700000 ≈
            // 128.57, then 512*100/128.57 ≈ 398.2, so the image becomes 398x398.
            t = (float) (t + (t * 0.20));
            float r = (100*t/700000);
            r = 512 * 100.0f / r;
            img = Bitmap.createScaledBitmap(img, (int) r, (int) r, true);
            Log.d("Novo tamanho", String.valueOf((int) r));
        }else if(t >= 800000 && t < 1000000) {
            t = (float) (t + (t * 0.30));
            float r = (100*t/700000);
            r = 512 * 100.0f / r;
            img = Bitmap.createScaledBitmap(img, (int) r, (int) r, true);
            Log.d("Novo tamanho", String.valueOf((int) r));
        } else if (t >= 1000000 && t < 1100000) {
            t = (float) (t + (t * 0.40));
            float r = (100*t/700000);
            r = 512 * 100.0f / r;
            img = Bitmap.createScaledBitmap(img, (int) r, (int) r, true);
            Log.d("Novo tamanho", String.valueOf((int) r));
        } else if (t >= 1100000 && t < 1200000) {
            t = (float) (t + (t * 0.50));
            // From this band on the divisor is 600000. Example: t = 1150000 becomes 1725000, r =
            // 287.5, then 512*100/287.5 ≈ 178.1, giving 178x178.
            float r = (100*t/600000);
            r = 512 * 100.0f / r;
            img = Bitmap.createScaledBitmap(img, (int) r, (int) r, true);
            Log.d("Novo tamanho", String.valueOf((int) r));
        } else if (t >= 1200000) {
            t = (float) (t + (t * 0.60));
            float r = (100*t/600000);
            r = 512 * 100.0f / r;
            img = Bitmap.createScaledBitmap(img, (int) r, (int) r, true);
            Log.d("Novo tamanho", String.valueOf((int) r));
        }
        return img;
    }
    /**
     * Writes the bitmap as PNG into the app-private file "myImage" and decodes it back. If the
     * decoded pixels take more than 700000 bytes, it overwrites the file with a 180x180 version.
     * It returns the file name, or null when any step throws.
     */
    public String createImageFromBitmap(Bitmap bitmap) {
        String fileName = "myImage";//no .png or .jpg needed
        try {
            // Use the compress method on the BitMap object to write image to the OutputStream

            int t = (bitmap.getRowBytes() * bitmap.getHeight());
            Log.d("Resizet", String.valueOf(t));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            t = (bitmap.getRowBytes() * bitmap.getHeight());
            Log.d("Resizet", String.valueOf(t));

            FileOutputStream fo = openFileOutput(fileName, Context.MODE_PRIVATE);
            fo.write(bytes.toByteArray());
            fo.close();

            InputStream fi = openFileInput(fileName);
            Bitmap img = BitmapFactory.decodeStream(fi);
            fi.close();

            t = (img.getRowBytes() * img.getHeight());
            // Example: a 500x500 ARGB_8888 bitmap typically uses 500*4*500 = 1000000 bytes, so it
            // is resized.
            if(t > 700000){
                img = Bitmap.createScaledBitmap(img, 180, 180, true);
                ByteArrayOutputStream resizedBytes = new ByteArrayOutputStream();
                img.compress(Bitmap.CompressFormat.PNG, 100, resizedBytes);
                t = (bitmap.getRowBytes() * bitmap.getHeight());
                Log.d("Resizet", String.valueOf(t));
                // Opening the file with MODE_PRIVATE again truncates it, so the smaller PNG
                // replaces the full-size one.
                FileOutputStream resizedOut = openFileOutput(fileName, Context.MODE_PRIVATE);
                resizedOut.write(resizedBytes.toByteArray());
                resizedOut.close();
            }

        } catch (Exception e) {
            fileName = null;
            e.printStackTrace();
        }
        return fileName;
    }

}
