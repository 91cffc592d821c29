/*
 * Shows a screen with three choices: front camera, back camera and gallery. A camera choice builds
 * a SecondFragment on a background thread and stores it in MainActivity's static field. Then, on
 * the UI thread, it calls Noty, moves the main pager to page 1 and records the choice in the
 * static fields of utils. The gallery choice starts GalleryActivity. Views are looked up in
 * onActivityCreated, so they exist only after onCreateView has inflated the layout.
 */
package app.com.secretsnap.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.com.secretsnap.GalleryActivity;
import app.com.secretsnap.MainActivity;
import app.com.secretsnap.R;

import untils.utils;

public class FirstFragment extends Fragment {
    RelativeLayout lay_front_camera, lay_back_camera, lay_gallery;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lay_firstfragment, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // getView() is non-null here because onCreateView returned the inflated layout before this
        // callback runs.
        lay_front_camera = getView().findViewById(R.id.lay_front_camera);
        lay_back_camera = getView().findViewById(R.id.lay_back_camera);

        lay_gallery = getView().findViewById(R.id.lay_gallery);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        lay_front_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The static hasTwoCameras flag decides the front option; without it the user gets
                // a toast and the pager stays where it is.
                if (MainActivity.hasTwoCameras) {
                    new set_front().execute();

                } else {
                    Toast.makeText(getActivity(), "Your Device Does Not Support Front Camera!", Toast.LENGTH_LONG).show();
                }
            }
        });

        lay_back_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new set_back().execute();

            }
        });


        lay_gallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                startActivity(intent);

            }
        });
    }


    /**
     * Handles a front-camera choice; its steps run in order: doInBackground stores the fragment,
     * then onPostExecute updates the pager and utils.
     */
    class set_front extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            // This is stored in a static field, so MainActivity can reach the new instance without
            // holding a reference to this fragment.
            MainActivity.secondFragment = SecondFragment.newInstance(true);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // onPostExecute already runs on the UI thread, so Activity.runOnUiThread runs this
            // block at once rather than queuing it.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ((MainActivity) getActivity()).Noty();
                    MainActivity.pager_main.setCurrentItem(1);
                    // Shared static state, readable by other classes, which records which camera
                    // was picked.
                    utils.select_back_front = "front";
                    // Setting this lets MyViewPager pass touches through while utils.select_first
                    // is true, so swiping is only unlocked after a camera choice.
                    utils.button_select = true;
                }
            });
        }

    }

    /**
     * Same flow as set_front, but it passes false to newInstance and records "back".
     */
    class set_back extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            MainActivity.secondFragment = SecondFragment.newInstance(false);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ((MainActivity) getActivity()).Noty();
                    MainActivity.pager_main.setCurrentItem(1);
                    utils.select_back_front = "back";
                    utils.button_select = true;
                }
            });
            MainActivity.pager_main.setCurrentItem(1);

        }

    }


}
