/*
 * Shows a list of captured photo and video files as cropped thumbnails, opens the share screen on
 * tap and offers deletion on long press. getView builds a row once and caches its views in a
 * ViewHolder, then on every bind starts a BitmapLoad task for that row. The task decodes the
 * thumbnail off the UI thread and sets the image and the play icon when it finishes. The adapter
 * keeps the caller's list, not a copy, so a deletion here removes the entry from the caller's list
 * as well.
 */
package adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.com.secretsnap.R;
import app.com.secretsnap.ShareActivity;

import java.io.File;
import java.util.ArrayList;

import model.ExploreItem;

public class ExploreRowAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater;
    ArrayList<ExploreItem> list_item;
    /**
     * Read once in the constructor; only the width is used, to size each thumbnail.
     */
    int screenwidth, screenheight;
    Display dis;
    /**
     * Caches a row's views plus its current load task, so a recycled row can cancel the task still
     * running for its previous item.
     */
    public class ViewHolder {
        ImageView item_img,is_video;
        RelativeLayout lay_bottom,lay_content;
        BitmapLoad load;
    }
    public ExploreRowAdapter(Context ctx, ArrayList<ExploreItem> list_item){
        this.mContext = ctx;
        this.list_item = list_item;
        dis = ((WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE)).getDefaultDisplay();
        screenwidth = dis.getWidth();
        screenheight = dis.getHeight();
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return list_item.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ExploreRowAdapter.ViewHolder holder;
        if (view == null) {
            // The two image views are created and added only when a row is new, so a reused row
            // never gains extra children.
            view = inflater.inflate(R.layout.explore_row, null);
            holder = new ExploreRowAdapter.ViewHolder();
            holder.lay_bottom = view.findViewById(R.id.lay_bottom);
            holder.lay_content = view.findViewById(R.id.lay_content);
            holder.item_img = new ImageView(mContext);
            // The thumbnail is a third of the screen wide and 30 pixels less tall; on a
            // 1080-pixel-wide screen that gives 360 by 330.
            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(screenwidth / 3, screenwidth / 3 - 30);
            holder.item_img.setLayoutParams(parms);
            holder.item_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.is_video = new ImageView(mContext);
            RelativeLayout.LayoutParams parms_video = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parms_video.addRule(RelativeLayout.CENTER_IN_PARENT);
            holder.is_video.setLayoutParams(parms_video);
            holder.is_video.setBackgroundResource(R.drawable.ic_play_video);
            holder.lay_content.addView(holder.item_img);
            holder.lay_content.addView(holder.is_video);
            view.setTag(holder);
        } else {
            holder = (ExploreRowAdapter.ViewHolder) view.getTag();
        }
        // Reset before the async load so a recycled row does not show the previous item's image or
        // play icon while the new one decodes, and cancel the row's earlier load so it cannot land
        // after this one.
        holder.is_video.setVisibility(View.GONE);
        holder.item_img.setImageDrawable(null);
        if (holder.load != null) {
            holder.load.cancel(true);
        }
        // The task takes the position and its item now, at bind time, so a later scroll cannot
        // change which file it decodes.
        holder.load = new BitmapLoad(holder, position);
        holder.load.execute();
        // The bottom layout is shown only on the last row; with 5 items, only position 4 shows it.
        // The explicit GONE is needed because a recycled row may still have it visible.
        if(position == list_item.size()-1){
            holder.lay_bottom.setVisibility(View.VISIBLE);
        }else{
            holder.lay_bottom.setVisibility(View.GONE);
        }
        // The listeners are attached again on each bind so they capture this row's current
        // position rather than a recycled one.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share = new Intent(mContext, ShareActivity.class);
                share.putExtra("share_path", list_item.get(position).getPath());
                // ShareActivity receives the file path plus "video" or "image" under the key
                // video_image.
                if(list_item.get(position).getIs_video()){
                    share.putExtra("video_image","video");
                }else{
                    share.putExtra("video_image","image");
                }
                mContext.startActivity(share);
            }
        });
        // Returning true consumes the long press, so the normal click does not also fire.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new AlertDialog.Builder(mContext)
                    .setTitle("Alert!")
                    .setCancelable(false)
                    .setMessage("Would you like to Delete This File?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The file is deleted from disk first; the list entry is
                                    // removed and the rows refreshed only if that deletion
                                    // succeeded.
                                    File file = new File(list_item.get(position).getPath());
                                    if(file.delete()) {
                                        Toast.makeText(mContext, "File Deleted Successfully!", Toast.LENGTH_LONG).show();
                                        list_item.remove(position);
                                        notifyDataSetChanged();
                                    }else{
                                        Toast.makeText(mContext, "Please Try Again!", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                    )
                    .setNegativeButton("No", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {   // Just close the window.
                        }
                    }).show();
                return true;
            }
        });
        return view;
    }

    /**
     * Decodes one row's thumbnail off the UI thread, then applies it on the UI thread in
     * onPostExecute. The holder, position and item are fixed when the task is created.
     */
    class BitmapLoad extends AsyncTask<Void, Void, String> {
        /**
         * Written on the background thread and read in onPostExecute; AsyncTask runs these two
         * steps in that order.
         */
        Bitmap bitmap;
        ExploreRowAdapter.ViewHolder holder;
        int Position;
        ExploreItem item;
        public BitmapLoad(ExploreRowAdapter.ViewHolder holder, int Position) {
            this.holder = holder;
            this.Position = Position;
            // The item is resolved here on the UI thread, so the background step never touches the
            // shared list.
            this.item = list_item.get(Position);
        }

        @Override
        protected String doInBackground(Void... strings) {
            // Videos get a MINI_KIND frame from ThumbnailUtils; images are decoded from the whole
            // file with default options, without downsampling.
            if (item.getIs_video()) {
                bitmap = ThumbnailUtils.createVideoThumbnail(item.getPath(),MediaStore.Images.Thumbnails.MINI_KIND);
            }else{
                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeFile(item.getPath(), options);
            }
            // The result value is not used; the output travels through the bitmap field.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A task cancelled by a later bind is routed by AsyncTask to onCancelled instead of
            // this method. If decoding failed, bitmap is null and the image is simply cleared.
            holder.item_img.setImageBitmap(bitmap);
            if (item.getIs_video()) {
                holder.is_video.setVisibility(View.VISIBLE);
            }else{
                holder.is_video.setVisibility(View.GONE);
            }
        }
    }
}
