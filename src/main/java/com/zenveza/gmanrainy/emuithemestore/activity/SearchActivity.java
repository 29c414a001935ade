/*
 * Builds a search from free text plus server-provided tags and returns it to the caller. onCreate
 * fetches tags with counts, shows each as a chip "#name count", and restores an earlier search
 * from the CURRENT_SEARCH_VALUE extra: element 0 is the text, and later elements are tag names to
 * preselect. chipList mirrors chip positions; the chip listener writes a tag name at a selected
 * index and null at a deselected one. The search button returns RESULT_OK with
 * SEARCH_RESPONSE_ACTION holding the text first, then each selected tag name in chip order.
 */
package com.zenveza.gmanrainy.emuithemestore.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.adroitandroid.chipcloud.ChipCloud;
import com.adroitandroid.chipcloud.ChipListener;
import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.utils.LocaleHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    private EditText search_request_edittext;
    private ChipCloud chip_cloud;
    private Button do_search_request_button;

    /**
     * Indexed like the chips and tagList; null marks an unselected chip.
     */
    private List<String> chipList = new ArrayList<>();

    final private String TAG = "SearchActivity";

    private List<Tag> tagList = new ArrayList<>();

    private List<String> searchRequestList = new ArrayList<>();

    public static final String SEARCH_RESPONSE_ACTION = "search_response_action";
    public static final String CURRENT_SEARCH_VALUE = "current_search_value";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        search_request_edittext = findViewById(R.id.search_request_edittext);
        chip_cloud = findViewById(R.id.chip_cloud);
        do_search_request_button = findViewById(R.id.do_search_request_button);

        setListeners();

        try {
            readTagsWithCount();
            List<String> stringList = new ArrayList<>();
            for (Tag tag : tagList) {
                // A tag {"dark": 3} becomes the chip "#dark 3"; chips follow tagList order, so
                // chip index k is tagList index k.
                stringList.add("#" + tag.getName() + " " + tag.getCount());
            }
            chip_cloud.addChips(stringList.toArray(new String[0]));

            // A fixed-size list of nulls, one per chip, so set(i, …) works by index; a list from
            // Arrays.asList does not allow add or remove.
            chipList = Arrays.asList(new String[stringList.size()]);

            List<String> currentSearchValue = getIntent().getStringArrayListExtra(CURRENT_SEARCH_VALUE);
            if (currentSearchValue != null) {
                // Expects at least one element; the text goes back into the field with the cursor
                // at its end.
                if (currentSearchValue.get(0) != null) {
                    search_request_edittext.setText(currentSearchValue.get(0));
                    search_request_edittext.setSelection(currentSearchValue.get(0).length());
                }

                // Each later element selects the chip whose tag name matches it ignoring case;
                // null elements are skipped.
                for (int i = 1; i < currentSearchValue.size(); i++) {
                    for (int k = 0; k < stringList.size(); k++) {
                        if (currentSearchValue.get(i) == null)
                            continue;
                        if (currentSearchValue.get(i).equalsIgnoreCase(tagList.get(k).getName()))
                            chip_cloud.setSelectedChip(k);
                    }
                }
            } else {
                search_request_edittext.setText("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setListeners() {
        chip_cloud.setChipListener(new ChipListener() {
            @Override
            public void chipSelected(int i) {
                chipList.set(i, tagList.get(i).getName());
            }

            @Override
            public void chipDeselected(int i) {
                chipList.set(i, null);
            }
        });

        do_search_request_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchRequestList.clear();
                if (search_request_edittext.getText() != null) {
                    searchRequestList.add(search_request_edittext.getText().toString());
                } else {
                    searchRequestList.add(null);
                }
                for (String s : chipList) {
                    if (s != null) {
                        searchRequestList.add(s);
                    }
                }
                Intent returnIntent = new Intent();
                // Copied into an ArrayList because putStringArrayListExtra accepts only that type.
                returnIntent.putStringArrayListExtra(SEARCH_RESPONSE_ACTION, new ArrayList<>(searchRequestList));
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    /**
     * Expects an object with a "tags" array. Only the first key of each entry is read, and entries
     * with a count of 0 or less are dropped. A JSONException propagates to onCreate, where it is
     * printed and no chips are added.
     */
    private void readTagsWithCount() throws JSONException {
        String jsonString = Utils.getStringFromLink("http://themestore.example/projects/hwtf/info/get_tags.php");

        JSONObject jsonObject = new JSONObject(jsonString);
        JSONArray jsonArray = jsonObject.getJSONArray("tags");

        // Each entry maps a single tag name to its usage count
        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.getJSONObject(i).keys().hasNext()) {
                String name = jsonArray.getJSONObject(i).keys().next();
                if (name != null) {
                    int count = jsonArray.getJSONObject(i).getInt(name);
                    if (count > 0) {
                        Tag tag = new Tag(name, count);
                        tagList.add(tag);
                    }
                }
            }
        }
    }

    /**
     * One tag name and its count as read from the server; its position in tagList is its chip
     * index.
     */
    private class Tag {
        private String name;
        private int count;

        private Tag(String name, int count) {
            this.name = name;
            this.count = count;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the locale chosen by LocaleHelper before the activity builds its views.
        super.attachBaseContext(LocaleHelper.wrap(newBase, LocaleHelper.getLocaleForSet(newBase)));
    }
}
