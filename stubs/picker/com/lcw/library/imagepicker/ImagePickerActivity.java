// Stand-in for the image picker library com.lcw.library.imagepicker, which no registry serves.
package com.lcw.library.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the pictures (.jpg, .jpeg, .png) and videos (.mp4) of the public DCIM folder, as the
 * picker's settings ask; a tap ticks or unticks a file, up to maxCount; the button returns them.
 */
public class ImagePickerActivity extends Activity {
    private final ArrayList<String> files = new ArrayList<String>();
    private final ArrayList<String> selectItems = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ImagePicker picker = ImagePicker.getInstance();
        setTitle(picker.title);
        // Only the files directly inside the public DCIM folder are listed, sorted by path,
        // whereas the library finds pictures and videos through Android's media store, wherever
        // they are kept.
        File[] found = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        if (found != null) {
            Arrays.sort(found);
            for (File file : found) {
                String name = file.getName().toLowerCase();
                if (picker.showImage && name.matches(".*\\.(jpg|jpeg|png)") || picker.showVideo && name.endsWith(".mp4")) {
                    files.add(file.getAbsolutePath());
                }
            }
        }

        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, 0, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String path = files.get(position);
                LinearLayout row = new LinearLayout(getContext());
                ImageView thumbnail = new ImageView(getContext());
                if (picker.imageLoader != null) {
                    picker.imageLoader.loadImage(thumbnail, path);
                }
                row.addView(thumbnail, 160, 160);
                CheckBox name = new CheckBox(getContext());
                name.setText(new File(path).getName());
                name.setChecked(selectItems.contains(path));
                name.setClickable(false);
                name.setFocusable(false);
                row.addView(name);
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = files.get(position);
                if (!selectItems.remove(path) && selectItems.size() < picker.maxCount) {
                    selectItems.add(path);
                }
                ((ArrayAdapter<?>) parent.getAdapter()).notifyDataSetChanged();
            }
        });

        Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText("确定");
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("selectItems", selectItems));
                finish();
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(done);
        root.addView(list);
        setContentView(root);
    }
}
