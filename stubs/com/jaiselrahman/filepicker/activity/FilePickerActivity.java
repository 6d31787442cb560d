// Stand-in for the file picker library's activity (the library is not served by any registry
// here): lists the files under the external storage folder that end in one of the configured
// suffixes; a tap finishes with RESULT_OK and the file's Uri, back with RESULT_CANCELED.
package com.jaiselrahman.filepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaiselrahman.filepicker.config.Configurations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilePickerActivity extends Activity {
    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configurations configs = (Configurations) getIntent().getSerializableExtra("CONFIGS");
        collect(Environment.getExternalStorageDirectory(), configs);
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(files.get(position))));
            finish();
        });
        setContentView(list);
    }

    private void collect(File dir, Configurations configs) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, configs);
            } else if (matches(child, configs)) {
                files.add(child);
            }
        }
    }

    private static boolean matches(File file, Configurations configs) {
        if (configs.isSkipZeroSizeFiles() && file.length() == 0) {
            return false;
        }
        String[] suffixes = configs.getSuffixes();
        for (String suffix : suffixes) {
            if (file.getName().toLowerCase().endsWith("." + suffix.toLowerCase())) {
                return true;
            }
        }
        return suffixes.length == 0;
    }
}
