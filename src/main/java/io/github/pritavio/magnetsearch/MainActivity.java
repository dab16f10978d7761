/*
 * The screen starts with the btkitty source and switches to alicili if that source's check reports
 * it invalid. A search clears the list, puts the ad model first, hides the footer and asks the
 * current source. Results are appended on the UI thread, and the footer stays while fewer results
 * than the source's record count are shown. Clicking the footer asks the source for more, a tapped
 * result opens DetailActivity with the source index, and a keyword sent back from it runs a new
 * search.
 */
package io.github.pritavio.magnetsearch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.github.pritavio.magnetsearch.model.AdModel;
import io.github.pritavio.magnetsearch.search.BTAdapterCheckListener;
import io.github.pritavio.magnetsearch.search.ISearchAdapter;
import io.github.pritavio.magnetsearch.search.OnSearchResultListener;
import io.github.pritavio.magnetsearch.search.SearchResult;
import io.github.pritavio.magnetsearch.search.alicili.AliciliAdapter;
import io.github.pritavio.magnetsearch.search.btkitty.BtKittyAdapter;
import io.github.pritavio.magnetsearch.viewadapter.SearchResultAdapter;

import java.util.List;

/**
 * The search screen: drives the current source in a hidden WebView and lists its results.
 */
public class MainActivity extends AppCompatActivity {
    Toolbar toolbar;
    EditText keywordEdit;
    WebView webView;
    RecyclerView recyclerView;
    TextView footerView;

    SearchResultAdapter adapter;
    AdModel adModel;

    /**
     * Replaced on the UI thread when the check fails, so a search started before the check answers
     * uses btkitty.
     */
    ISearchAdapter searchAdapter;
    /**
     * Handed to DetailActivity as "SearchAdapter": 0 is btkitty, 1 alicili.
     */
    int searchAdapterIndex = 0;

    /**
     * One listener serves every search and every later page; results are appended, so only
     * search() clears the list.
     */
    private final OnSearchResultListener searchListener = new OnSearchResultListener() {
        @Override
        public void onSuccess(final List<SearchResult> results) {
            // called on the WebView's own thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: record count 50, ad plus 20 results gives 20 < 50, so the footer
                    // stays to fetch more; at 50 it is removed.
                    List<Object> list = adapter.getSearchResultList();
                    list.addAll(results);
                    // the first entry is the ad
                    if (list.size() - 1 < searchAdapter.getRecordCount()) {
                        adapter.setFooterView(footerView);
                    } else {
                        adapter.setFooterView(null);
                    }
                    // The list was changed in place, so the adapter must be told.
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onError(final String err) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, err, Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        keywordEdit = (EditText) findViewById(R.id.keyword);
        webView = (WebView) findViewById(R.id.webview);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        adModel = new AdModel(this);
        adapter = new SearchResultAdapter(this);
        adapter.setOnItemClickListener(new SearchResultAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder, SearchResult searchResult, int position) {
                Intent intent = new Intent(MainActivity.this, DetailActivity.class);
                intent.putExtra("SearchResult", searchResult);
                intent.putExtra("SearchAdapter", searchAdapterIndex);
                startActivityForResult(intent, 0);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Inflated with the RecyclerView as parent only for layout params and not attached; the
        // adapter shows it when setFooterView is given it.
        footerView = (TextView) getLayoutInflater().inflate(R.layout.search_footer, recyclerView, false);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer is set only after results arrive, so this runs on the source that
                // produced them.
                searchAdapter.next();
            }
        });

        searchAdapter = new BtKittyAdapter(webView);
        // The callback may come from another thread, so the switch is posted to the UI thread;
        // index 1 tells DetailActivity which parser applies.
        BtKittyAdapter.check(new BTAdapterCheckListener() {
            @Override
            public void onChecked(boolean valid) {
                if (!valid) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchAdapter = new AliciliAdapter(webView);
                            searchAdapterIndex = 1;
                        }
                    });
                }
            }
        });

        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(keywordEdit.getText().toString().trim());
            }
        });
    }

    void search(String keyword) {
        // The click handler trims, but onActivityResult passes the keyword as returned; an empty
        // keyword leaves the list untouched.
        if (keyword.isEmpty()) {
            Toast.makeText(this, "请输入关键词", Toast.LENGTH_SHORT).show();
            return;
        }
        List<Object> list = adapter.getSearchResultList();
        list.clear();
        // The ad entry goes first, which is why the footer check subtracts one.
        list.add(adModel);
        // Hidden until the first results decide whether more exist.
        adapter.setFooterView(null);
        adapter.notifyDataSetChanged();
        searchAdapter.search(keyword, searchListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a related search picked on the detail screen
        String keyword = data == null ? null : data.getStringExtra("key");
        // data is null when the detail screen closes without a result; only one request (code 0)
        // is ever started, so the code is not checked.
        if (resultCode == RESULT_OK && keyword != null) {
            keywordEdit.setText(keyword);
            search(keyword);
        }
    }
}
