/*
 * Lets the user pick one of seven bundled background images from a grid and returns the chosen
 * drawable resource id to the caller. The adapter serves the ids. A tap puts the id in the result
 * Intent under EXTRA_PRO_BACKGROUND_RESOURCE_ID with RESULT_OK and finishes. Leaving without a tap
 * sets no result, so the caller receives RESULT_CANCELED.
 */
package com.meldenex.carwrapper.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.meldenex.carwrapper.R;

public class ProBackgroundActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    public static final String EXTRA_PRO_BACKGROUND_RESOURCE_ID = "com.meldenex.carwrapper.android.EXTRA_PRO_BACKGROUND_RESOURCE_ID";

    /**
     * Shared by the grid and onItemClick, so a clicked position maps to the same array entry that
     * was displayed.
     */
    private ProBackgroundAdapter proBackgroundAdapter = new ProBackgroundAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pro_background);

        GridView gridView = findViewById(R.id.gridView_proBackgrounds);

        gridView.setAdapter(proBackgroundAdapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent result = new Intent();

        result.putExtra(EXTRA_PRO_BACKGROUND_RESOURCE_ID, proBackgroundAdapter.getItem(position).intValue());

        setResult(RESULT_OK, result);

        finish();
    }

    private static class ProBackgroundAdapter extends BaseAdapter {
        private static final int[] items = new int[] {
                R.drawable.pro1,
                R.drawable.pro2,
                R.drawable.pro3,
                R.drawable.pro4,
                R.drawable.pro5,
                R.drawable.pro6,
                R.drawable.pro7
        };

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Integer getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // The drawable id doubles as the row id, which stays stable because the array never
            // changes.
            return getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // The grid recycles cells that keep their ViewHolder in the tag, so the ImageView
            // lookup runs once per inflated cell.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pro_background, parent, false);

                viewHolder = new ViewHolder(convertView);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Each cell is sized to a third of the grid's current width and height; for example, a
            // 900 by 1500 grid gives 300 by 500 cells. The size is set on every bind, whether or
            // not the view was recycled.
            viewHolder.getImageViewProBackground().getLayoutParams().width = parent.getWidth() / 3;
            viewHolder.getImageViewProBackground().getLayoutParams().height = parent.getHeight() / 3;

            viewHolder.getImageViewProBackground().setImageDrawable(ContextCompat.getDrawable(parent.getContext(), getItem(position)));

            return convertView;
        }

        private static class ViewHolder {
            private final ImageView imageView_proBackground;

            private ViewHolder(View view) {
                imageView_proBackground = view.findViewById(R.id.imageView_proBackground);
            }

            private ImageView getImageViewProBackground() {
                return imageView_proBackground;
            }
        }
    }
}
