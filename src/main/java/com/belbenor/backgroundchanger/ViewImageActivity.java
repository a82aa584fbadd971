/*
 * Shows image files from the app's image folder as full-screen, zoomable pages in a
 * cube-transition pager, and lets the user delete or share the page on screen. onCreate reads the
 * folder path, then the file-name list and starting index from the launching intent, and only then
 * builds the pager. The delete button, the share button and MainAdapter all index the same
 * imageList by the pager's current item. A deletion removes the file, then the list entry, then
 * notifies the adapter so every page is rebuilt. Depending on Constant settings, an AdMob or
 * Facebook banner may be added, and it follows the activity's lifecycle.
 */
package com.belbenor.backgroundchanger;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;

import com.belbenor.backgroundchanger.utils.Constant;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.easycodes.isticker.R;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.hisham.jazzyviewpagerlib.JazzyViewPager;
import com.hisham.jazzyviewpagerlib.OutlineContainer;
import com.sangcomz.fishbun.util.TouchImageView;

import java.io.File;
import java.util.ArrayList;

public class ViewImageActivity extends AppCompatActivity
{
    /**
     * Folder holding the images; each entry of imageList is a file name joined to it with "/".
     */
    String filepath;
    ImageView imageBack,imageDelete,imageShare;
    JazzyViewPager pagerImage;
    MainAdapter mainAdapter;
    /**
     * Page to open first, taken from the "position" extra; it stays 0 when the extra is absent.
     */
    int pos=0;
    ArrayList<String> imageList;
    LinearLayout linearAdsBanner;
    /**
     * AdMob banner, non-null only after addBannerAds has built it; onPause, onResume and onDestroy
     * forward to it when it is set.
     */
    com.google.android.gms.ads.AdView mAdView;
    /**
     * Facebook banner, set by addFBBannerAds and destroyed in onDestroy.
     */
    AdView adView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image);

        linearAdsBanner = findViewById(R.id.linearAds);
        // A banner is added only when the device is online and ads are enabled. The try blocks
        // keep an ad failure from stopping the screen from opening. An ADS_TYPE other than the two
        // checked adds no banner.
        if (Constant.isConnected(this) && Constant.ADS_STATUS){
            if (Constant.ADS_TYPE.equals("admob")){
                try {
                    addBannerAds();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else if (Constant.ADS_TYPE.equals("facebook")){
                try {
                    addFBBannerAds();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }


        // filepath and imageList must be set before setupJazziness, because setting the adapter
        // makes the pager call getCount and instantiateItem, which read both.
        filepath = Constant.getFilePath(getApplicationContext());

        Intent intent = getIntent();
        if (intent != null){
            imageList = intent.getStringArrayListExtra("imageList");
            pos = intent.getIntExtra("position",0);
        }
        imageBack= findViewById(R.id.imageBack);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imageDelete= findViewById(R.id.imageDelete);
        imageShare = findViewById(R.id.imageShare);

        pagerImage = findViewById(R.id.viewpager);
        setupJazziness();

        imageDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list has no current page to delete, so only a toast is shown.
                if (imageList.size()>0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(ViewImageActivity.this);
                    builder.setTitle("Delete image");
                    builder.setMessage("Are you sure you want to delete this image?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // The file is chosen by the pager's current item at the moment
                                    // Yes is tapped, not when the dialog opened.
                                    File file = new File(filepath+"/"+imageList.get(pagerImage.getCurrentItem()));
                                    if (file.delete()){
                                        // The list entry is removed only after the file delete
                                        // succeeds, so a failed delete leaves the pager unchanged
                                        // and shows no message. Example: the list [a, b, c]
                                        // showing b at index 1 becomes [a, c].
                                        imageList.remove(pagerImage.getCurrentItem());
                                        Toast.makeText(ViewImageActivity.this, "Image deleted susccessfully", Toast.LENGTH_SHORT).show();
                                        // Rescanning the now-missing path lets the media store
                                        // drop its entry; nothing is done when the scan completes.
                                        MediaScannerConnection.scanFile(getApplicationContext(),
                                                new String[]{file.getAbsolutePath()}, null,
                                                new MediaScannerConnection.OnScanCompletedListener() {
                                                    public void onScanCompleted(String path, Uri uri) {

                                                    }
                                                });
                                        // Because getItemPosition returns POSITION_NONE, this
                                        // rebuilds every page, so in the example above index 1 now
                                        // shows c.
                                        mainAdapter.notifyDataSetChanged();
                                    }
                                }
                            })
                            .setNegativeButton("No",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    builder.show();
                }else {
                    Toast.makeText(ViewImageActivity.this, "Image not found!", Toast.LENGTH_SHORT).show();
                }

            }
        });

        imageShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageList.size()>0){
                    // Shares the file under the current page, picked by the same index rule as
                    // delete.
                    shareImg(filepath+"/"+imageList.get(pagerImage.getCurrentItem()));
                }else {
                    Toast.makeText(ViewImageActivity.this, "Image not found!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    private void shareImg(String imagePath) {

        File file = new File(imagePath);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        // A content Uri from FileProvider is used instead of a file Uri; the authority string must
        // match the provider the app declares, or getUriForFile throws IllegalArgumentException.
        Uri photoURI = FileProvider.getUriForFile(ViewImageActivity.this, getString(R.string.file_provider_authority), file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
        shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, "Share image using");
        startActivity(shareIntent);
    }
    void addBannerAds() {
        if (Constant.isConnected(ViewImageActivity.this)) {
            // Skips when the container already has a child, so a second call cannot stack a second
            // banner.
            if (linearAdsBanner.getChildCount() <= 0) {
                mAdView = new com.google.android.gms.ads.AdView(ViewImageActivity.this);
                mAdView.setAdSize(AdSize.SMART_BANNER);
                mAdView.setAdUnitId(Constant.ADS_ADMOB_BANNER_ID);
                AdRequest adRequest = new AdRequest.Builder().build();
                linearAdsBanner.addView(mAdView);
                mAdView.loadAd(adRequest);
            }
        }
    }
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    void addFBBannerAds(){
        if (Constant.isConnected(ViewImageActivity.this)){
            // Same single-child guard as addBannerAds; both banner types share linearAdsBanner, so
            // whichever is added first stays.
            if (linearAdsBanner.getChildCount()<=0){
                adView = new AdView(ViewImageActivity.this, Constant.ADS_FACEBOOK_BANNER_ID, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                linearAdsBanner.addView(adView);
                adView.loadAd();
            }
        }
    }

    private void setupJazziness() {
        // MainAdapter is attached before setCurrentItem, so pos is applied to a pager that already
        // knows how many pages there are.
        pagerImage.setTransitionEffect(JazzyViewPager.TransitionEffect.CubeOut);
        mainAdapter = new MainAdapter();
        pagerImage.setAdapter(mainAdapter);
        // Leaves a 30-pixel gap between neighbouring pages while swiping.
        pagerImage.setPageMargin(30);
        pagerImage.setCurrentItem(pos);
    }

    /**
     * Pager adapter over imageList. Each page is an inflated layout holding a zoomable image
     * loaded by Glide, and it is registered with JazzyViewPager so the transition effect can find
     * the view for each position.
     */
    private class MainAdapter extends PagerAdapter {
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            View view = LayoutInflater.from(ViewImageActivity.this).inflate(R.layout.item_fullscreen_image, null);
            TouchImageView touchImageView = view.findViewById(R.id.touchImageView);
            final ProgressBar progressBar= view.findViewById(R.id.progressBar);
            // The spinner stays visible until Glide reports either success or failure.
            progressBar.setVisibility(View.VISIBLE);
            Glide.with(ViewImageActivity.this).load("file://" + filepath + "/" + imageList.get(position))
                    .apply(new RequestOptions().placeholder(R.color.black).error(R.color.black))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                            progressBar.setVisibility(View.GONE);
                            // Returning false lets Glide go on and set the error colour into the
                            // view; this listener only hides the spinner.
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                            progressBar.setVisibility(View.GONE);
                            // Returning false lets Glide put the loaded drawable into the view
                            // itself.
                            return false;
                        }
                    }).into(touchImageView);
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Records the page for this position so destroyItem can look it up through
            // findViewFromObject.
            pagerImage.setObjectForPosition(view, position);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object obj) {
            // Removes the view recorded for this position rather than the passed object, which
            // pairs with setObjectForPosition in instantiateItem.
            container.removeView(pagerImage.findViewFromObject(position));
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // JazzyViewPager may wrap a page in an OutlineContainer, so in that case the key
            // object is compared with the container's first child instead of the container.
            if (view instanceof OutlineContainer) {
                return ((OutlineContainer) view).getChildAt(0) == o;
            } else {
                return view == o;
            }
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE marks every page as gone on each notifyDataSetChanged, forcing all
            // pages to be recreated. Otherwise, pages kept after a delete would still show the
            // file names of their old indices.
            return POSITION_NONE;
        }

    }



}
