/*
 * Lists txt files found on the device, lets the user filter them by title and opens the chosen one
 * in ActivityReading. On Android M and later, loading waits for storage permission:
 * checkStoragePermission either loads at once or requests it, and onRequestPermissionsResult loads
 * on grant. loadFiles fills allFiles, copies it into filteredFiles and binds an adapter that holds
 * that filtered list. Each search edit rebuilds filteredFiles and notifies the adapter, and
 * picking a row starts reading and finishes this screen.
 */
package com.sellevia.reader.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellevia.reader.R;
import com.sellevia.reader.app.ApplicationQReader;
import com.sellevia.widget.FeatureBarHelper;

import java.util.ArrayList;
import java.util.Formatter;

import unnamed.BookInfo;
import unnamed.FileUtils;
import unnamed.ViewHolder;

public class ActivityFileList extends ActivityBase {
    private FeatureBarHelper featureBar;
    private ListView fileList;
    private EditText searchView;

    /**
     * Full result of the last scan; it stays empty until loadFiles runs, so filtering before
     * permission is granted yields no rows.
     */
    private ArrayList<BookInfo> allFiles = new ArrayList<>();
    /**
     * The rows shown and the list openFile indexes into; the adapter holds this same list, so any
     * replacement must also go through adapter.setFiles.
     */
    private ArrayList<BookInfo> filteredFiles;
    private FileListAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs the filter after every edit to the search box.
            if (s != null && s != "") {
                filterFiles(s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key moves focus to the search box instead of reaching the default key handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                focusSearch();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_file_list);
        featureBar = (FeatureBarHelper) findViewById(R.id.featurebar);
        featureBar.setActivity(this);
        setupFeatureBar();

        searchView = (EditText) findViewById(R.id.search_view);
        searchView.addTextChangedListener(searchWatcher);

        fileList = (ListView) findViewById(R.id.file_list);

        // Runs last because loadFiles may run inside it and needs fileList to be found already.
        checkStoragePermission();
    }

    /**
     * Matches titles by substring, ignoring case, so the query "Ab" matches the title "lab notes".
     * An empty query restores the full list. allFiles stays empty until it is loaded, which happens
     * only after storage permission is in place.
     */
    private void filterFiles(String s) {
        // Clearing in place also empties the list the adapter currently holds, until setFiles
        // below hands it the new one.
        if (filteredFiles != null) {
            filteredFiles.clear();
        } else {
            filteredFiles = new ArrayList<>();
        }

        if (s == null || s.isEmpty()) {
            // A shallow copy, so later clears of filteredFiles never touch allFiles.
            filteredFiles = (ArrayList<BookInfo>) allFiles.clone();
        } else {
            for (int i = 0; i < allFiles.size(); i++) {
                if (allFiles.get(i).getTitle().toLowerCase().contains(s.toLowerCase())) {
                    filteredFiles.add(allFiles.get(i));
                }
            }
        }

        if (adapter == null) {
            adapter = new FileListAdapter(filteredFiles);
        } else {
            adapter.setFiles(filteredFiles);
        }
        adapter.notifyDataSetChanged();
    }

    private void focusSearch() {
        if (searchView != null) {
            searchView.requestFocus();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Focus starts on the list rather than the search box.
        fileList.requestFocus();
    }

    private void setupFeatureBar() {
        featureBar.setLeftText(R.string.feature_bar_search);
        featureBar.setLeftIcon(R.drawable.featurebar_search);
    }

    private void checkStoragePermission() {
        // Below Android M the permission is granted at install time, so files load straight away.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale is due, no request is made and the list stays unloaded. Request
                // code 0 here is the one onRequestPermissionsResult matches.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            0);

                }
            } else {
                loadFiles();
            }
        } else {
            loadFiles();
        }
    }

    private void openFile(int pos) {
        // pos indexes filteredFiles, which is what the adapter shows, not allFiles.
        BookInfo book = filteredFiles.get(pos);
        if (FileUtils.fileExists(book.getPath())) {
            Intent i = new Intent(ActivityFileList.this, ActivityReading.class);
            // Launch type 2 marks an open by file path only; the book grid uses type 1 with a book
            // id as well.
            i.putExtra("launch_reading_type", 2);
            i.putExtra("book_path", book.getPath());
            startActivity(i);
        } else {
            Toast.makeText(ActivityFileList.this, R.string.file_not_exists, Toast.LENGTH_SHORT).show();
        }
        // The activity finishes in both cases, including when the file is missing and only the
        // toast is shown.
        finish();
    }

    private void loadFiles() {
        String[] fileTypes = {"txt"};
        allFiles = FileUtils.getSupportFileList(this, fileTypes);
        // filteredFiles is cloned from allFiles and handed to the adapter, so the adapter and
        // filter share one list while the full scan stays untouched.
        filteredFiles = (ArrayList<BookInfo>) allFiles.clone();
        adapter = new FileListAdapter(filteredFiles);

        fileList.setAdapter(adapter);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                openFile(position);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // READ_EXTERNAL_STORAGE Permission was granted.
                    loadFiles();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    public class FileListAdapter extends BaseAdapter {
        private ArrayList<BookInfo> files;

        public FileListAdapter(ArrayList<BookInfo> files) {
            this.files = files;
        }

        public void setFiles(ArrayList<BookInfo> files) {
            this.files = files;
        }

        @Override
        public int getCount() {
            return files == null ? 0 : files.size();
        }

        @Override
        public Object getItem(int position) {
            return files == null ? null : files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = ViewHolder.obtain(ApplicationQReader.instance, R.layout.file_item, convertView, parent);
            BookInfo file = files.get(position);
            TextView title = (TextView) holder.findView(R.id.file_name);
            String fileName = file.getTitle();
            title.setText(fileName);
            String sizeText = "";
            // Under 1024 bytes the size shows in bytes, under 1024 KB as whole KB, otherwise in MB
            // with one decimal: 1536 bytes is 1.5 KB, printed as "2 KB"; 2621440 bytes is 2560 KB,
            // then "2.5 MB".
            if (file.getSize() < 1024) {
                sizeText = file.getSize() + " B";
            } else {
                double sizeInKb = file.getSize() * 1.0 / 1024;
                if (sizeInKb < 1024) {
                    String size = new Formatter().format("%.0f", sizeInKb).toString();
                    sizeText = size + " KB";
                } else {
                    String size = new Formatter().format("%.1f", sizeInKb / 1024).toString();
                    sizeText = size + " MB";
                }
            }

            TextView size = (TextView) holder.findView(R.id.file_size);
            size.setText(sizeText);

            // The row root handles clicks itself and calls openFile with the position captured
            // when this view was bound.
            holder.getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFile(position);
                }
            });

            return holder.getRootView();
        }

    }

}
