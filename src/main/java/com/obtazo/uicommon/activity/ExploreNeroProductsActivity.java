package com.obtazo.uicommon.activity;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.commonandroid.R;
import com.obtazo.uicommon.adapter.NeroProductsTabletAdapter;
import com.obtazo.uicommon.customcontroller.NeroAdvertisement.NeroAdvEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the vendor's other products, two per row; a tap opens the product or its store page.
 * Extras: EXTRA_APP_NAME, the calling app's name (it tags the store links), and EXTRA_PRODUCTS,
 * the NeroAdvEntity.UserCase ordinals to show, in order.
 */
public class ExploreNeroProductsActivity extends BaseActivity {
    public static final String EXTRA_APP_NAME = "AppName";
    public static final String EXTRA_PRODUCTS = "products";

    private String mAppName;
    private ArrayList<Integer> mProducts;
    private NeroProductsTabletAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which runs setupView.
        mAppName = getIntent().getStringExtra(EXTRA_APP_NAME);
        // An empty or missing name falls back to the package name, so the store links still carry
        // a tag.
        if (TextUtils.isEmpty(mAppName)) {
            mAppName = getPackageName();
        }
        // Null when the extra is absent; createProducts then yields an empty list.
        mProducts = getIntent().getIntegerArrayListExtra(EXTRA_PRODUCTS);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.uicommon_activity_explore_nero_products);
    }

    @Override
    protected void setupView() {
        super.setupView();

        RecyclerView productList = findViewById(R.id.lstNeroProducts);
        productList.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new NeroProductsTabletAdapter(this);
        productList.setAdapter(mAdapter);
        mAdapter.setContent(createProducts());
    }

    /**
     * One entry per ordinal, in the intent's order; null entries are skipped.
     */
    private List<NeroAdvEntity> createProducts() {
        List<NeroAdvEntity> products = new ArrayList<>();
        if (mProducts != null) {
            for (Integer product : mProducts) {
                if (product != null) {
                    products.add(NeroAdvEntity.createNeroAdvertisement(this, NeroAdvEntity.UserCase.fromInt(product), mAppName));
                }
            }
        }
        return products;
    }
}
