/*
 * Previews the media item at MainActivity.realPath (image or video), lets the user drag a text
 * field up and down and draw with a finger over it, and then saves the overlay into a new file.
 * For an image, CreateFile takes a snapshot of lay_other_select's drawing cache, combines it with
 * utils.getBitmapOverlay, writes it as a JPEG under SecretSnap, and opens ShareActivity or
 * GalleryActivity depending on Share_bol. For a video, CreateVideo checks the length and writes
 * the rotated overlay as a PNG under SecretSnapModel. TranscodingBackground then runs an ffmpeg
 * command that lays that PNG over the video, and reads the result from the log. The static mode
 * flags are shared with MainActivity's pager, and Edit_Cancel re-enables swiping.
 * onActivityCreated must run first, because it binds the views, the context, the work folder and
 * the paint.
 */
package app.com.secretsnap.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import app.com.secretsnap.GalleryActivity;
import app.com.secretsnap.MainActivity;
import app.com.secretsnap.R;
import app.com.secretsnap.ShareActivity;

import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import untils.utils;

public class ThirdFragment extends Fragment {
    /**
     * Static so that the static methods setImage and draw_text can reach them; each
     * onActivityCreated rebinds them, so they point at the views of the fragment instance that was
     * created last.
     */
    static ImageView wartermark_imageView, image_preview, image_play;
    public static VideoView videoview;
    static ImageView draw_imageView;
    RelativeLayout close;
    static ImageView image_draw;
    static ImageView select_text;
    public static EditText edit_text;

    ImageView image_save;
    ImageView image_share;
    RelativeLayout lay_other_select;
    static Context context;
    String image_name;
    /**
     * Swipe_Enable is false while a text or draw mode is active, and the close button uses it to
     * choose between ending the edit and discarding the media. The button handlers set at most one
     * touch flag, and each touch listener acts only while its own flag is set.
     */
    static boolean Swipe_Enable = true, touch_warter = false, touch_edit = false, touch_draw = false;
    public static Bitmap warter_mark_bmp;

    /**
     * Last composed overlay, set by CreateFile, getOver_Bitmap and getOver_Bitmap_File; addImage
     * reads its height and size, so one of those must have run first.
     */
    Bitmap overBitmap_edit;
    /**
     * Screen-sized ARGB_8888 surface; init_draw shows this same bitmap in draw_imageView, so
     * strokes that touch_move paints on canvas appear there and stay until the bitmap is replaced.
     */
    Bitmap bitmap;
    Canvas canvas;
    Paint mPaint;
    private float mX, mY;
    /**
     * Minimum movement in pixels on either axis before touch_move extends the stroke; from
     * (100,100), a move to (102,103) is ignored, while (100,105) adds a segment because dy is 5.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private Path mPath, circlePath;
    /**
     * Offset between the raw touch point and the text field's translation, recorded at ACTION_DOWN
     * so the field keeps its position relative to the finger while dragging.
     */
    static int xDelta;
    static int yDelta;
    /**
     * Bare name of the source media file, taken by getFile_Name from realPath and used as the
     * ffmpeg input name.
     */
    String filename;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.lay_thirdfragment, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        image_preview = getView().findViewById(R.id.image_preview);
        videoview = getView().findViewById(R.id.videoview);
        edit_text = getView().findViewById(R.id.edit_text);
        select_text = getView().findViewById(R.id.select_text);
        close = getView().findViewById(R.id.close);
        lay_other_select = getView().findViewById(R.id.lay_other_select);
        image_save = getView().findViewById(R.id.image_save);
        image_draw = getView().findViewById(R.id.image_draw);
        draw_imageView = getView().findViewById(R.id.draw_imageView);
        image_play = getView().findViewById(R.id.image_play);
        image_share = getView().findViewById(R.id.image_share);
        wartermark_imageView = getView().findViewById(R.id.wartermark_imageView);
        context = getActivity();
        // App-private files folder with a trailing slash; it is passed to LoadJNI.run as the
        // working folder, and vkLogPath points at vk.log inside it, which onPostExecute reads to
        // learn the transcoding result.
        workFolder = getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/";
        vkLogPath = workFolder + "vk.log";
        media_Controller = new MediaController(context);
        image_save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
             Save_File("save");
            }
        });
        image_share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                share_post();
            }
        });
        // Enters draw mode: hides the text field if it is empty, closes the keyboard, shows the
        // drawing layer, locks the pager, tints the draw icon red and the text icon white, sets
        // touch_draw alone, then installs the drawing listener.
        image_draw.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(edit_text.getVisibility()==View.VISIBLE){
                    edit_text.setVisibility(View.VISIBLE);
                }
                if(edit_text.getText().length()==0){
                    edit_text.setVisibility(View.GONE);
                }
                hideKeyboard(getActivity(), edit_text);
                draw_imageView.setVisibility(View.VISIBLE);
                MainActivity.pager_main.setEnabledSwipe(false);
                Swipe_Enable = false;
                utils.select_draw="draw";
                image_draw.setColorFilter(getResources().getColor(R.color.red));
                select_text.setColorFilter(getResources().getColor(R.color.white));
                touch_warter = false;
                touch_edit = false;
                touch_draw = true;
                init_draw();
            }
        });
        // Enters text mode: shows the field and restores its movement method, because other
        // handlers set it to null to stop editing, then focuses the field and asks for the soft
        // keyboard. draw_text installs the drag listener that acts only while touch_edit is set.
        select_text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_text.setVisibility(View.VISIBLE);
                if (edit_text.getMovementMethod() == null) {
                    edit_text.setMovementMethod(new ArrowKeyMovementMethod());
                }
                edit_text.setCursorVisible(true);
                edit_text.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit_text, InputMethodManager.SHOW_IMPLICIT);

                if(draw_imageView.getVisibility()==View.VISIBLE){
                    draw_imageView.setVisibility(View.VISIBLE);
                }
                MainActivity.pager_main.setEnabledSwipe(false);
                Swipe_Enable = false;
                utils.select_text="text";
                select_text.setColorFilter(getResources().getColor(R.color.red));
                image_draw.setColorFilter(getResources().getColor(R.color.white));
                touch_warter = false;
                touch_edit=true;
                touch_draw=false;
                draw_text();
            }
        });
        // With an edit mode active, only the edit ends and the text and drawing stay. Otherwise
        // the media is discarded: realPath is cleared so setImage shows a black preview, the pager
        // moves to page 1 and every utils selection string is reset.
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select_text.setColorFilter(Color.WHITE);
                image_draw.setColorFilter(Color.WHITE);
                if (!Swipe_Enable) {
                    Edit_Cancel();
                } else {
                    draw_imageView.setVisibility(View.GONE);
                    edit_text.setText("");
                    edit_text.setVisibility(View.GONE);
                    MainActivity.realPath="";
                    setImage();
                    MainActivity.pager_main.setCurrentItem(1);
                    hideKeyboard(getActivity(), edit_text);
                    ((MainActivity) getActivity()).Noty();
                    utils.select_text="";
                    utils.select_draw="";
                    utils.select_water="";
                }
            }
        });
        // Tapping the field marks an edit as active, so the close button ends the edit instead of
        // discarding, and makes the field editable again.
        edit_text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Swipe_Enable = false;
                select_text.setColorFilter(getResources().getColor(R.color.red));
                if (edit_text.getMovementMethod() == null) {
                    edit_text.setMovementMethod(new ArrowKeyMovementMethod());
                }
                edit_text.setCursorVisible(true);
                edit_text.requestFocus();
            }
        });
        // Returning false from onCreateActionMode stops the text-selection action bar (cut, copy,
        // paste) from opening on the field.
        edit_text.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });


        // Red strokes 12 px wide with round joins and caps; STROKE style draws the outline of the
        // path instead of filling the area it encloses.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(getResources().getColor(R.color.red));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);

        mPath = new Path();
        circlePath = new Path();

        Display currentDisplay = getActivity().getWindowManager().getDefaultDisplay();

        // Sized to the display width and height at creation; the size is not updated later.
        bitmap = Bitmap.createBitmap(currentDisplay.getWidth(), currentDisplay.getHeight(),
                Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0, 0, mPaint);
        canvas.drawPath(mPath, mPaint);
        canvas.drawPath(circlePath, mPaint);
        // Tapping the overlay container ends text editing without removing the text: the movement
        // method and cursor go, and the keyboard closes.
        lay_other_select.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_text.setMovementMethod(null);
                edit_text.setCursorVisible(false);
                hideKeyboard(getActivity(),edit_text);

            }
        });

    }

    /**
     * Resets the icon tints and touch flags, then sets Share_bol: "save" leads to GalleryActivity
     * afterwards, any other value to ShareActivity. An image is saved synchronously and the edit
     * ends at once. A video first has its playback stopped, because CreateVideo's snapshot hides
     * the video view. Its edit ends later, in onPostExecute or when the video is too short.
     */
    public void Save_File(String str) {
        select_text.setColorFilter(Color.WHITE);
        image_draw.setColorFilter(Color.WHITE);
        touch_warter = false;
        touch_draw = false;
        touch_edit = false;
        // Any string other than "save", for example the "share" that share_post passes, sets
        // Share_bol to true.
        if(str.equals("save")){
            Share_bol=false;
        }else {
            Share_bol=true;
        }
        if (TextUtils.isEmpty(MainActivity.realPath)) {
            Toast.makeText(getActivity(), "Please Select Video Or Image By Using Camera and Gallery!", Toast.LENGTH_LONG).show();
        } else {
            edit_text.setMovementMethod(null);
            if (!utils.video_image) {
                MainActivity.pager_main.setEnabledSwipe(true);
                Swipe_Enable = true;
                CreateFile();
                Edit_Cancel();
            } else {
                if (videoview.isPlaying()) {
                    videoview.stopPlayback();
                }
                CreateVideo();
            }
        }
    }

    /**
     * While touch_edit is set, each touch restores the cursor and focus and drags the field
     * vertically only. For example, with translationY 50 and a finger down at rawY 400, yDelta is
     * 350; moving to rawY 520 gives translationY 170. Returning false lets the EditText still
     * handle the touch for cursor placement, and returning true outside text mode consumes the
     * touch so the field cannot be edited.
     */
    public static void draw_text() {
        edit_text.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if(touch_edit) {
                    if (edit_text.getMovementMethod() == null) {
                        edit_text.setMovementMethod(new ArrowKeyMovementMethod());
                    }
                    edit_text.setCursorVisible(true);
                    edit_text.requestFocus();
                    final int X = (int) event.getRawX();
                    final int Y = (int) event.getRawY();
                    // ACTION_MASK strips the pointer index bits, so second-finger down and up
                    // events match their cases instead of falling through unmatched.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            xDelta = (int) (X - edit_text.getTranslationX());
                            yDelta = (int) (Y - edit_text.getTranslationY());
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            edit_text.setTranslationY(Y - yDelta);
                            break;
                    }
                    return false;
                }
                return true;
            }
        });
    }
    /**
     * share_post tests realPath too, and Save_File tests it again before doing any work.
     */
    public void share_post(){
        if (TextUtils.isEmpty(MainActivity.realPath)) {
            Toast.makeText(getActivity(), "Please Select Video Or Image By Using Camera and Gallery!", Toast.LENGTH_LONG).show();
        } else {
            Save_File("share");
        }
    }
    /**
     * Each call replaces the listener. The bitmap it shows is never cleared here, so earlier
     * strokes remain. Every touch ends text editing and is consumed (returns true), but strokes
     * are added only while touch_draw is set.
     */
    public void init_draw() {
        draw_imageView.setImageBitmap(bitmap);
        draw_imageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                edit_text.setMovementMethod(null);
                edit_text.setCursorVisible(false);
                hideKeyboard(getActivity(), edit_text);
                if(touch_draw) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            touch_start(event.getX(), event.getY());
                            draw_imageView.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                            touch_up();
                            draw_imageView.invalidate();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            touch_move(event.getX(), event.getY());
                            draw_imageView.invalidate();
                            break;
                    }
                }
                return true;
            }
        });
    }


    /**
     * Starts a new stroke; resetting mPath keeps touch_move from redrawing the previous stroke's
     * curve.
     */
    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    /**
     * Each accepted move adds a quadratic curve whose control point is the last position and whose
     * end is the midpoint, which smooths the line. From (100,100) to (110,120), the curve ends at
     * (105,110) and mX, mY become (110,120). The whole current path is then painted onto canvas,
     * so the stroke is saved into bitmap.
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;

            circlePath.reset();
            circlePath.addCircle(mX, mY, 40, Path.Direction.CCW);
            circlePath.lineTo(mX, mY);
            canvas.drawPath(mPath, mPaint);
        }
    }

    /**
     * Clearing the paths loses nothing drawn, because touch_move has already painted each segment
     * into bitmap.
     */
    private void touch_up() {
        circlePath.reset();
        mPath.reset();
    }

    /**
     * The preview's bitmap is read only for its Config, and the cast needs image_preview to hold a
     * BitmapDrawable. The snapshot is lay_other_select's drawing cache, combined by
     * utils.getBitmapOverlay with an empty bitmap of the same size. The snapshot is also painted
     * onto the drawing canvas.
     */
    public void CreateFile() {
        Bitmap bitmap = ((BitmapDrawable) image_preview.getDrawable()).getBitmap();
        lay_other_select.setDrawingCacheEnabled(true);
        lay_other_select.buildDrawingCache();
        Bitmap overBitmap = lay_other_select.getDrawingCache();
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap newBitmap = Bitmap.createBitmap(overBitmap.getWidth(), overBitmap.getHeight(), config);
        canvas.drawBitmap(overBitmap, 0, 0, null);
        overBitmap_edit = utils.getBitmapOverlay(newBitmap, overBitmap, 0, 0);

        // mkdir returns false instead of throwing when the folder already exists, so saving goes
        // on in either case.
        File CameraFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SecretSnap");
        try {
            CameraFolder.mkdir();
        } catch (Exception e) {
        }
        File current_file = null;
        try {
            // createTempFile puts random digits between the prefix and ".jpg", so two saves in the
            // same second still get distinct names.
            current_file = File.createTempFile(getPhotoFilename(), ".jpg", CameraFolder);
        } catch (IOException exy) {
            exy.printStackTrace();
        }
        // If createTempFile failed, current_file is null, and creating the stream throws; the
        // general catch below logs it and no activity starts.
        try {
            OutputStream outFile = new FileOutputStream(current_file);
            overBitmap_edit.compress(Bitmap.CompressFormat.JPEG, 100, outFile);
            outFile.close();
            // realPath now names the saved composite, so the preview and any later save or share
            // use the result instead of the source.
            MainActivity.realPath = current_file.toString();
            image_preview.setImageURI(Uri.parse(MainActivity.realPath));
            if(Share_bol){
                Intent intent=new Intent(getActivity(), ShareActivity.class);
                intent.putExtra("share_path", MainActivity.realPath);
                if(!utils.video_image){
                    intent.putExtra("video_image", "image");
                }else{
                    intent.putExtra("video_image", "video");
                }
                startActivity(intent);
            }else {
                 Intent intent =new Intent(getActivity(),GalleryActivity.class);
                startActivity(intent);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "Photo_" followed by the date and time as yyyyMMdd_HHmmss; Locale.US keeps the digits ASCII
     * whatever the device locale is.
     */
    protected String getPhotoFilename() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String ts = sdf.format(new Date());
        return "Photo_" + ts;
    }

    /**
     * Three states: with no path, a black preview; an image shown from its URI; or a video that
     * starts playing at once. When a video finishes, playback stops and the play button appears,
     * which reloads and restarts the same path.
     */
    public static void setImage() {
        if (TextUtils.isEmpty(MainActivity.realPath)) {
            videoview.setVisibility(View.GONE);
            image_preview.setVisibility(View.VISIBLE);
            image_preview.setImageResource(R.color.black);

        } else {
            if (!utils.video_image) {
                image_play.setVisibility(View.GONE);
                videoview.setVisibility(View.GONE);
                image_preview.setVisibility(View.VISIBLE);
                image_preview.setImageURI(Uri.parse(MainActivity.realPath));
            } else {
                image_play.setVisibility(View.GONE);
                videoview.setVisibility(View.VISIBLE);
                image_preview.setVisibility(View.GONE);
                videoview.setVideoPath(MainActivity.realPath);
                videoview.start();

                videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        videoview.stopPlayback();
                        image_play.setVisibility(View.VISIBLE);
                        image_play.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                image_play.setVisibility(View.GONE);
                                videoview.setVideoPath(MainActivity.realPath);
                                videoview.start();
                            }
                        });
                    }
                });
            }
        }
    }


    /**
     * Applies the same three-state display as setImage, but only when utils.select_third is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (utils.select_third) {
            if (TextUtils.isEmpty(MainActivity.realPath)) {
                image_preview.setImageResource(R.color.black);
                videoview.setVisibility(View.GONE);
                image_preview.setVisibility(View.VISIBLE);
            } else {
                if (!utils.video_image) {
                    image_play.setVisibility(View.GONE);
                    videoview.setVisibility(View.GONE);
                    image_preview.setVisibility(View.VISIBLE);
                    image_preview.setImageURI(Uri.parse(MainActivity.realPath));
                } else {
                    image_play.setVisibility(View.GONE);
                    videoview.setVisibility(View.VISIBLE);
                    image_preview.setVisibility(View.GONE);
                    videoview.setVideoPath(MainActivity.realPath);
                    videoview.start();
                    videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            videoview.stopPlayback();
                            image_play.setVisibility(View.VISIBLE);
                            image_play.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    image_play.setVisibility(View.GONE);
                                    videoview.setVideoPath(MainActivity.realPath);
                                    videoview.start();
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * The keyboard is closed through the field's window token; a null field is skipped.
     */
    public static void hideKeyboard(Context ctx, EditText et) {
        if (null != et) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    /**
     * Output path of the last transcode, written in doInBackground and read in onPostExecute.
     */
    String workFolder = null;
    private boolean commandValidationFailedFlag = false;
    String vkLogPath = null;
    String share_path;
    public static MediaController media_Controller;
    boolean Share_bol=false;
    ProgressDialog progressDialog;
    /**
     * The video must be at least one second long. getOver_Bitmap_File must run before the task
     * starts, because it sets image_name, which doInBackground then trims to a bare name for the
     * ffmpeg command.
     */
    public void CreateVideo(){
        if(check_length()) {
                getOver_Bitmap_File();
                File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SecretSnap");
                utils.CreateDirectory(directory);
                new TranscodingBackground(getActivity()).execute();
        }else {
            Toast.makeText(getActivity(),"This Video Length is not Enough!",Toast.LENGTH_LONG).show();
            Edit_Cancel();
        }
    }
    /**
     * onPreExecute blocks the UI with a dialog that cannot be cancelled. doInBackground runs
     * ffmpeg synchronously under a partial wake lock, which keeps the CPU running if the screen
     * turns off. onPostExecute judges success only from the log file.
     */
    public class TranscodingBackground extends AsyncTask<String, Integer, Integer> {
        Activity _act;
        public TranscodingBackground(Activity act){
            _act = act;
        }
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(_act);
            progressDialog.setMessage("Saving Video...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        @Override
        protected Integer doInBackground(String... paths) {
            PowerManager powerManager = (PowerManager) _act.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
            wakeLock.acquire();

            // Reduces realPath and image_name to bare file names, because the command below builds
            // full paths from fixed /sdcard folders.
            getFile_Name();
            LoadJNI vk = new LoadJNI();
            try {
                String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                String[] complexCommand;
                // The source video is read from the folder it currently lives in
                if (!MainActivity.realPath.contains("SecretSnapModel")) {
                    // The video filter loads the PNG as a movie source and overlays it at 0:0, the
                    // top-left corner. The output is mpeg4 at 30 fps and 15496k, with audio at
                    // 48000 bit rate, 2 channels and 22050 Hz; -y overwrites any existing file.
                    complexCommand = new String[]{"ffmpeg", "-y", "-i", "/sdcard/SecretSnap/" + filename, "-strict", "experimental","-vf","movie=/sdcard/SecretSnapModel/"+image_name+" [watermark]; [in][watermark] overlay=0:0 [out]", "-r", "30", "-b", "15496k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", "/sdcard/SecretSnap/Video_"+ts+".mp4"};
                } else {
                    complexCommand = new String[]{"ffmpeg", "-y", "-i", "/sdcard/SecretSnapModel/" + filename, "-strict", "experimental","-vf","movie=/sdcard/SecretSnapModel/"+image_name+" [watermark]; [in][watermark] overlay=0:0 [out]", "-r", "30", "-b", "15496k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", "/sdcard/SecretSnap/Video_"+ts+".mp4"};
                }
                // Blocks until ffmpeg ends, with its log written into workFolder.
                vk.run(complexCommand, workFolder, getActivity().getApplicationContext());
                share_path= Environment.getExternalStorageDirectory()+"/SecretSnap/Video_"+ts+".mp4";
                // The overlay PNG is deleted only after run returns; if run throws, this line is
                // skipped and the file remains.
                utils.deleteFile(Environment.getExternalStorageDirectory().toString() + "/SecretSnapModel/" + image_name);
            }
            catch (Throwable e) {
                // Catching Throwable keeps native or JNI errors from ending the task; the result
                // stays 0, and onPostExecute decides from the log.
                Log.e("ffmpeg4android", "vk run exeption.", e);
            }
            finally {
                // Runs on every path, so the wake lock is not kept after the task ends.
                if (wakeLock.isHeld())
                    wakeLock.release();
                else {
                    Log.i("ffmpeg4android", "Wake lock is already released, doing nothing");
                }
            }
            Log.i("ffmpeg4android", "doInBackground finished");
            return 0;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
        @Override
        protected void onCancelled() {
            Log.i("ffmpeg4android", "onCancelled");
            super.onCancelled();
        }
        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("ffmpeg4android", "onPostExecute");
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    final String rc;
                    if (commandValidationFailedFlag) {
                        rc = "Command Vaidation Failed";
                    }
                    else {
                        // Three outcomes: a failure gives a toast pointing at the log; "Finished
                        // OK" makes the output the current media and opens Share or Gallery; any
                        // other return code is shown as it is. Edit_Cancel runs after every
                        // outcome.
                        rc = GeneralUtils.getReturnCodeFromLog(vkLogPath);
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (rc.equals("Transcoding Status: Failed")) {
                                Toast.makeText(getActivity(), "Check: " + vkLogPath + " for more information.", Toast.LENGTH_LONG).show();
                            }
                            else if (rc.equalsIgnoreCase("Transcoding Status: Finished OK")){
                                MainActivity.realPath=share_path;
                                if(Share_bol){
                                    // Uses the static context captured in onActivityCreated to
                                    // start the next screen.
                                    Intent intent=new Intent(context, ShareActivity.class);
                                    intent.putExtra("share_path", MainActivity.realPath);
                                    if(!utils.video_image){
                                        intent.putExtra("video_image", "image");
                                    }else{
                                        intent.putExtra("video_image","video");
                                    }
                                    context.startActivity(intent);
                                }else {
                                    Intent intent =new Intent(context,GalleryActivity.class);
                                    context.startActivity(intent);
                                }
                            }else{
                                Toast.makeText(getActivity(), rc, Toast.LENGTH_LONG).show();
                            }
                            Edit_Cancel();
                        }
                    });
                }
            });
        }
    }
    /**
     * Keeps the text after the last slash: "/x/SecretSnap/clip.mp4" becomes "clip.mp4", and a
     * string with no slash is kept whole because lastIndexOf returns -1. image_name must already
     * be set, or the call fails.
     */
    public void getFile_Name(){
        filename=MainActivity.realPath.substring(MainActivity.realPath.lastIndexOf("/")+1);
        image_name=image_name.substring(image_name.lastIndexOf("/")+1);
    }
    /**
     * The video view is made invisible only while the drawing cache is built, then shown again.
     */
    public Bitmap getOver_Bitmap() {
        videoview.setVisibility(View.INVISIBLE);
        lay_other_select.setDrawingCacheEnabled(true);
        lay_other_select.buildDrawingCache();
        Bitmap overBitmap = lay_other_select.getDrawingCache();
        Bitmap.Config config = overBitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap newBitmap = Bitmap.createBitmap(overBitmap.getWidth(), overBitmap.getHeight(), config);
        canvas.drawBitmap(overBitmap, 0, 0, null);
        overBitmap_edit = utils.getBitmapOverlay(newBitmap, overBitmap, 0, 0);
        videoview.setVisibility(View.VISIBLE);
        return  overBitmap_edit;
    }
    /**
     * Takes the same snapshot as getOver_Bitmap, then rotates it 90° when utils.select_back_front
     * is "front" and 270° otherwise, so a 1080x1920 snapshot becomes 1920x1080. PNG keeps the
     * alpha channel, which the ffmpeg overlay uses when laying the image over the video.
     */
    public void getOver_Bitmap_File() {
        videoview.setVisibility(View.INVISIBLE);
        lay_other_select.setDrawingCacheEnabled(true);
        lay_other_select.buildDrawingCache();
        Bitmap overBitmap = lay_other_select.getDrawingCache();
        Bitmap.Config config = overBitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap newBitmap = Bitmap.createBitmap(overBitmap.getWidth(), overBitmap.getHeight(), config);
        canvas.drawBitmap(overBitmap, 0, 0, null);
        overBitmap_edit = utils.getBitmapOverlay(newBitmap, overBitmap, 0, 0);

        Matrix matrix = new Matrix();
        int degrees;
        if(utils.select_back_front.equals("front")){
            degrees=90;
        }else{
            degrees=270;
        }
        matrix.postRotate(degrees);
        Bitmap bitmap_over = Bitmap.createBitmap(overBitmap_edit, 0, 0, overBitmap_edit.getWidth(), overBitmap_edit.getHeight(), matrix, true);
        videoview.setVisibility(View.VISIBLE);

        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/SecretSnapModel");
        myDir.mkdirs();
        image_name = getPhotoFilename();
        File file = null;
        try {
             file = File.createTempFile(image_name, ".png", myDir);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // createTempFile has already created an empty file; deleting it before opening the stream
        // keeps the unique name, which the stream then creates again.
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap_over.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // image_name now holds the absolute path, which getFile_Name later trims to a bare name.
        image_name=file.getAbsolutePath();
    }
    /**
     * Ends any edit mode but keeps the text field and drawing layer visible, so what was added
     * stays on the preview. It re-enables swiping, calls Noty and clears every utils selection
     * string.
     */
    public void Edit_Cancel(){
        MainActivity.pager_main.setEnabledSwipe(true);
        Swipe_Enable =true;
        edit_text.setVisibility(View.VISIBLE);
        hideKeyboard(getActivity(), edit_text);
        draw_imageView.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).Noty();
        utils.select_text="";
        utils.select_draw="";
        utils.select_water="";
    }
    /**
     * The duration metadata is a string in milliseconds. "1000" or more passes, "850" fails, and a
     * missing value makes parseLong throw. release is wrapped because it declares IOException.
     */
    public boolean check_length(){
        MediaMetadataRetriever retriever=new MediaMetadataRetriever();
        retriever.setDataSource(MainActivity.realPath);
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        long timeInmillisec = Long.parseLong(time);
        if(timeInmillisec>=1*1000){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Takes a screen-dim wake lock and runs the release runnable at once, so the lock is freed
     * straight away; the copy posted for one second later finds it no longer held and does
     * nothing.
     */
    public void sleep(){
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        wl.acquire();
        final Runnable r = new Runnable()
        {
            public void run()
            {
                if (wl.isHeld())
                    wl.release();
            }
        };
        new Handler().postDelayed(r, 1000);
        r.run();
    }
    /**
     * Copies in 1 KB chunks until read returns -1 at end of file; both streams are closed only if
     * the copy completes without an exception.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0)
        {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
    /**
     * Only asks the runtime to run finalizers and collect garbage; the runtime may ignore both
     * requests.
     */
    public void freeMemory(){
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Delegates to addImage; the declared IOException is never thrown here.
     */
    public void saveImage(File file_item) throws IOException {
        addImage(file_item);
    }

    /**
     * Numbers the outputs image1.jpg, image2.jpg and so on; it restarts at 0 for each fragment
     * instance, and an existing file with the same name is deleted first.
     */
    int n=0;
    /**
     * Decodes the file, turns it upright with GetRotatedBitmap, and scales it down to the
     * overlay's height when taller, keeping the aspect ratio. For example, 1080x2400 against an
     * overlay 1920 high gives 1080*1920/2400 = 864 wide. It then lays overBitmap_edit at 0,0,
     * copies the result into a new bitmap and writes a JPEG at quality 100.
     */
    public void addImage(File file_item) {
        File file_new = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SecretSnapModel"+ File.separator+"Images2");
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(file_item.getAbsolutePath(), bmOptions);
        bitmap=GetRotatedBitmap(bitmap);

        file_new.mkdirs();
        n++;
        String fname = "image" +Integer.toString(n)+".jpg";
        File file = new File(file_new, fname);
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
           Bitmap newbitmap=null;
            int h=bitmap.getHeight();
            int w=bitmap.getWidth();
           if(h>overBitmap_edit.getHeight()){
               while (h>overBitmap_edit.getHeight()){
                   // Integer division rounds the width down; after one pass the height equals the
                   // overlay height, which ends the loop.
                   newbitmap=Bitmap.createScaledBitmap(bitmap,w*overBitmap_edit.getHeight()/h,overBitmap_edit.getHeight(),true);
                   h=newbitmap.getHeight();
                   w=newbitmap.getWidth();
               }
           }else{
            newbitmap=bitmap;
           }
            Bitmap overBitmap = utils.getBitmapOverlay(newbitmap, overBitmap_edit, 0, 0);
            Bitmap.Config config = newbitmap.getConfig();
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }
            Bitmap newBitmap = Bitmap.createBitmap(overBitmap.getWidth(), overBitmap.getHeight(), config);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(overBitmap, 0, 0, null);
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An image whose height is at most its width is rotated 90° about its centre, and createBitmap
     * sizes the output to fit, so 1920x1080 becomes 1080x1920. The input is recycled when a new
     * bitmap is made, so callers must use only the returned one. On OutOfMemoryError the input is
     * returned unrotated.
     */
    public static synchronized Bitmap GetRotatedBitmap(Bitmap bitmap) {
        int degrees=0;
        if (bitmap.getHeight() > bitmap.getWidth()){
            degrees=0;
        }else{
            degrees=90;
        }
        if (degrees != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) bitmap.getWidth() / 2,
                    (float) bitmap.getHeight() / 2);
            try {
                Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), m, true);
                if (bitmap != b2) {
                    bitmap.recycle();
                    bitmap = b2;
                }
            } catch (OutOfMemoryError ex) {
            }
        }
        return bitmap;
    }

}
