/*
 * Hosts a three-page pager in which page 1 holds the camera fragment, and manages the audio,
 * full-screen UI and ad state around it. On every page change it resets flags shared through
 * static fields in utils and the fragments. It also mutes or restores five audio streams, switches
 * immersive mode and hides or shows the banner. On the camera page the volume keys act as a
 * shutter: a short press takes a picture, a long press starts recording and releasing the key
 * stops it. onDestroy clears the shared state and restores the audio that the camera page
 * silenced.
 */
package app.com.secretsnap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.com.secretsnap.fragment.FirstFragment;
import app.com.secretsnap.fragment.SecondFragment;
import app.com.secretsnap.fragment.ThirdFragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

import untils.MyViewPager;
import untils.utils;

public class MainActivity extends FragmentActivity {

    public static AdView adView;
    private InterstitialAd interstitial;
    public PagerAdapter mPagerAdapter;
    public static MyViewPager pager_main;
    /**
     * Evaluated once, when the class loads; it chooses both the default camera and the argument
     * passed to SecondFragment.newInstance.
     */
    public static boolean hasTwoCameras = Camera.getNumberOfCameras() > 1;
    public static String realPath;
    boolean shortPress = false;
    /**
     * While true, get_fragment builds a new camera fragment; afterwards it keeps returning the
     * cached one.
     */
    public static boolean first_load = true;
    /**
     * The system stream volume captured at the end of onCreate; it is restored whenever the user
     * leaves the camera page and on destroy.
     */
    int value_system = 0;
    AdRequest adRequest;
    public static SecondFragment secondFragment;
    public static ThirdFragment thirdFragment;
    final int MY_PERMISSIONS_REQUEST = 1;
    /**
     * The immersive flags, computed in onCreate and applied only when the camera page is selected.
     */
    int newUiOptions;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The order matters: onRequestPermissionsResult reads the results by index 0 to 5 in
        // exactly this order.
        String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE};
        // A request goes out only if at least one permission is missing; below Android M
        // hasPermissions always reports true.
        if (!hasPermissions(this, PERMISSIONS)) {
            setPermission(PERMISSIONS);
        }
        Display currentDisplay = getWindowManager().getDefaultDisplay();
        // Screen size is published through static utils fields for other classes to read.
        utils.current_height = currentDisplay.getHeight();
        utils.current_width = currentDisplay.getWidth();

        newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // XOR toggles each flag, so a flag that is clear at start becomes set, and one that is
            // already set would be cleared.
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        pager_main = findViewById(R.id.pager_main);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        pager_main.setAdapter(mPagerAdapter);
        // Set up the AdMob banner and interstitial
        initAdMobComponent();

        pager_main.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Leaving for pages 0 or 1 hides any keyboard opened for ThirdFragment's edit
                // text, and clears select_third.
                if(position == 1 || position == 0) {
                    if(ThirdFragment.edit_text != null) {
                        ThirdFragment.hideKeyboard(MainActivity.this, ThirdFragment.edit_text);
                    }
                    if (position == 0) {
                        if (utils.select_video_camera) {
                            utils.select_video_camera = false;
                        }
                        // Page 0 unmutes the five streams and puts the system volume back to the
                        // saved value.
                        AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
                        mgr.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                        mgr.setStreamMute(AudioManager.STREAM_ALARM, false);
                        mgr.setStreamMute(AudioManager.STREAM_RING, false);
                        mgr.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                        mgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
                        mgr.setStreamVolume(AudioManager.STREAM_SYSTEM,value_system,AudioManager.FLAG_ALLOW_RINGER_MODES);
                        utils.select_first = true;

                    }
                    utils.select_third = false;
                }


                // The camera page stops any video playing in ThirdFragment and mutes five streams.
                // It sets the system volume to 0 with sound and vibration removed, hides the
                // banner and enters immersive mode.
                if (position == 1) {
                    utils.select_second = true;
                    utils.select_first = false;
                    adView.setVisibility(View.GONE);
                    if(ThirdFragment.videoview != null && ThirdFragment.videoview.isPlaying()){
                        ThirdFragment.videoview.stopPlayback();
                    }
                    AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                    mgr.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                    mgr.setStreamMute(AudioManager.STREAM_ALARM, true);
                    mgr.setStreamMute(AudioManager.STREAM_RING, true);
                    mgr.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                    mgr.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    mgr.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
                } else {
                    utils.select_second = false;
                    // Any page other than the camera page leaves immersive mode and shows the
                    // banner again.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    adView.setVisibility(View.VISIBLE);
                }
                // Page 2 shows an interstitial if one is ready and reloads ThirdFragment's image
                // when realPath is set. Like page 0, it restores the audio.
                if (position == 2) {
                    utils.select_first = false;
                    utils.select_third = true;
                    displayInterstitial();
                    if(utils.select_video_camera){
                        utils.select_video_camera = false;
                    }
                    if(!TextUtils.isEmpty(realPath)){
                        ThirdFragment.setImage();
                    }
                    AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
                    mgr.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                    mgr.setStreamMute(AudioManager.STREAM_ALARM, false);
                    mgr.setStreamMute(AudioManager.STREAM_RING, false);
                    mgr.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                    mgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    mgr.setStreamVolume(AudioManager.STREAM_SYSTEM, value_system, AudioManager.FLAG_ALLOW_RINGER_MODES);
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        if (hasTwoCameras) {
            // A device with more than one camera starts on the front camera.
            utils.select_back_front = "front";
        } else {
            utils.select_back_front = "back";
        }
        utils.select_video_camera = false;
        utils.select_first = true;
        utils.button_select = false;
        first_load = true;

        AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Captured once here, before the user can swipe to the camera page and mute it.
        value_system = mgr.getStreamVolume(AudioManager.STREAM_SYSTEM);
        Toast.makeText(this,"Please select Front Camera or Back Camera!",Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Clears the shared static state and undoes the camera page's muting, so the silence does
        // not outlast the activity.
        super.onDestroy();
        realPath = "";
        utils.video_image = false;
        utils.select_text = "";
        utils.select_draw = "";
        utils.select_water = "";
        AudioManager mgr = (AudioManager)getSystemService(AUDIO_SERVICE);
        mgr.setStreamMute(AudioManager.STREAM_SYSTEM, false);
        mgr.setStreamMute(AudioManager.STREAM_ALARM, false);
        mgr.setStreamMute(AudioManager.STREAM_RING, false);
        mgr.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
        mgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
        mgr.setStreamVolume(AudioManager.STREAM_SYSTEM, value_system, AudioManager.FLAG_ALLOW_RINGER_MODES);

    }

    public void setPermission(String[] PERMISSIONS){
        ActivityCompat.requestPermissions(this, PERMISSIONS, MY_PERMISSIONS_REQUEST);
    }

    /**
     * Returns false at the first missing permission. It returns true below Android M, or when the
     * context or the permissions array is null.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Builds a list of the denied permission names and counts them. If camera and microphone
        // are denied, the message reads "CAMERA ,MICROPHONE" with the plural wording. Any denial
        // finishes the activity. If grantResults is empty, as on a cancelled request, each check
        // short-circuits, so all six names are added and the activity finishes.
        String out_text = "";
        int per_no = 0;
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    out_text = out_text + "CAMERA";
                    per_no = per_no + 1;
                }
                if (!(grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    out_text = out_text + " ,WRITE_EXTERNAL_STORAGE";
                    per_no = per_no + 1;
                }
                if (!(grantResults.length > 0 && grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
                    out_text = out_text + " ,MICROPHONE";
                    per_no = per_no + 1;
                }
                if (!(grantResults.length > 0 && grantResults[3] == PackageManager.PERMISSION_GRANTED)) {
                    out_text = out_text + " ,READ_EXTERNAL_STORAGE";
                    per_no = per_no + 1;
                }
                if (!(grantResults.length > 0 && grantResults[4] == PackageManager.PERMISSION_GRANTED)) {
                    out_text = out_text + " ,WAKE_LOCK";
                    per_no = per_no + 1;
                }
                if (!(grantResults.length > 0 && grantResults[5] == PackageManager.PERMISSION_GRANTED)) {
                    out_text = out_text + " ,VIBRATE";
                    per_no = per_no + 1;
                }
                if(!TextUtils.isEmpty(out_text)) {
                    if(per_no == 1) {
                        Toast.makeText(this, "This App requires " + out_text + " permission!", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(this, "This App requires " + out_text + " permissions!", Toast.LENGTH_LONG).show();
                    }
                    finish();
                }
                return;
            }

        }
    }

    /**
     * The banner loads once; the interstitial loads here and again after each close, so one is
     * usually ready for page 2.
     */
    private void initAdMobComponent(){
        // Create an ad.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.interstitial_add_unit_id));
        adView = findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("").build();
        adView.loadAd(adRequest);

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                // Preload the next interstitial.
                interstitial.loadAd(adRequest);
            }

            @Override
            public void onAdLeftApplication() {
            }
        });

        interstitial.loadAd(adRequest);

    }

    /**
     * Shows nothing when no interstitial has finished loading yet.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Returning POSITION_NONE makes every notifyDataSetChanged, such as the one in Noty, discard
     * and rebuild all pages.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer,Fragment> fragmentMap = new HashMap<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Delegates to get_fragment, which decides between building a new fragment and reusing
            // the cached camera fragment.
            return get_fragment(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Pages 0 and 2 are built fresh on every call, and page 2 overwrites the static thirdFragment.
     * Page 1 is built only while first_load is true; after that the cached secondFragment is
     * returned, so a rebuild keeps the same camera fragment.
     */
    private Fragment get_fragment(int position){
        Fragment fragment = null;
        if(position == 0){
            fragment = new FirstFragment();
        }
        else if(position == 1){
            if(first_load) {
                if (hasTwoCameras) {
                    this.secondFragment = SecondFragment.newInstance(true);
                    fragment = this.secondFragment;
                } else {
                    this.secondFragment = SecondFragment.newInstance(false);
                    fragment = this.secondFragment;
                    Toast.makeText(this,"Your Device Does Not Support Front Camera!",Toast.LENGTH_LONG).show();
                }
                first_load = false;
            }else {
                fragment = secondFragment;
            }
        }
        else if(position == 2){
            this.thirdFragment = new ThirdFragment();
            fragment = this.thirdFragment;
        }

        return fragment;
    }

    /**
     * Forces the pager to rebuild its pages through the adapter.
     */
    public void Noty(){
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * This arrives only for a key that onKeyDown started tracking. Clearing shortPress stops
     * onKeyUp from also taking a picture, and recording starts on the camera page if it is not
     * already running.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            shortPress = false;
            if(pager_main.getCurrentItem() == 1 && !this.secondFragment.isRecording()) {
                this.secondFragment.video_record();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            shortPress = false;
            if(pager_main.getCurrentItem() == 1 && !this.secondFragment.isRecording()) {
                this.secondFragment.video_record();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the camera page the volume keys are consumed, so they do not change the volume.
        // startTracking is what lets onKeyLongPress fire, and only the first, non-repeated down
        // event marks a short press.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && pager_main.getCurrentItem() == 1) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Tell the framework to start tracking this event.
                event.startTracking();
                if (event.getRepeatCount() == 0) {
                    shortPress = true;
                }
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A quick press and release takes a picture. A held key lets onKeyLongPress clear
        // shortPress and start recording, and its release stops the recording. Away from the
        // camera page the keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && pager_main.getCurrentItem() == 1) {
            if(shortPress) {
                if(pager_main.getCurrentItem() == 1 && !this.secondFragment.isRecording()) {
                    this.secondFragment.takeSimplePicture();
                }
            }else if(pager_main.getCurrentItem() == 1 && this.secondFragment.isRecording()) {
                this.secondFragment.stop_recording();
            }
            shortPress = false;
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && pager_main.getCurrentItem() == 1) {
            if(shortPress) {
                if(pager_main.getCurrentItem() == 1 && !this.secondFragment.isRecording()) {
                    this.secondFragment.takeSimplePicture();
                }
            }else if(pager_main.getCurrentItem() == 1 && this.secondFragment.isRecording()) {
                this.secondFragment.stop_recording();
            }
            shortPress = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
