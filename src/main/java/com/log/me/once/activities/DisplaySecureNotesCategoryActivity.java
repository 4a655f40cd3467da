package com.log.me.once.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.log.me.once.R;
import com.log.me.once.adapters.SecureNoteCategoryAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Note category picker opened for result by AddSecureNotesActivity. Lists the categories of the
 * note_category.json asset in file order; a tap returns RESULT_OK with the category's "title"
 * and "id" (-1 for no category). Back returns RESULT_CANCELED.
 */
public class DisplaySecureNotesCategoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private final HashMap<Integer, String> hashCategoryName = new HashMap<>();
    private final ArrayList<Integer> listCategory = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_secure_notes_category);
        loadCategory();
        ListView lvCategory = findViewById(R.id.lv_secure_note_category);
        lvCategory.setAdapter(new SecureNoteCategoryAdapter(this, hashCategoryName, listCategory));
        lvCategory.setOnItemClickListener(this);
        ImageView imgBack = findViewById(R.id.img_back_note_category);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra("title", hashCategoryName.get(listCategory.get(position)));
        intent.putExtra("id", (int) listCategory.get(position));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Fills hashCategoryName (id to title) and listCategory (ids in file order) from the asset,
     * as AddSecureNotesActivity does.
     */
    private void loadCategory() {
        try {
            InputStream is = getAssets().open("note_category.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            JSONArray jsonArrayCategory = new JSONObject(new String(buffer, "UTF-8")).getJSONArray("category");
            for (int i = 0; i < jsonArrayCategory.length(); i++) {
                JSONObject jsonObject = jsonArrayCategory.getJSONObject(i);
                hashCategoryName.put(jsonObject.getInt("id"), jsonObject.getString("title"));
                listCategory.add(jsonObject.getInt("id"));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
