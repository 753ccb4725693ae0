/*
 * Shows product entries in a RecyclerView two per row, each half with an image and a description
 * that opens the entry's package through Utility.openApp when tapped. setContent replaces the
 * backing list and redraws. getItemCount halves the entry count, rounding up, and onBindViewHolder
 * maps row n to entries 2n and 2n+1. It passes null when there is no right entry, so the holder
 * hides that half.
 */
package com.obtazo.uicommon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.commonandroid.R;
import com.obtazo.commonandroid.Utility;
import com.obtazo.uicommon.customcontroller.NeroAdvertisement.NeroAdvEntity;

import java.util.ArrayList;
import java.util.List;

public class NeroProductsTabletAdapter extends RecyclerView.Adapter{

    private Context context;
    /**
     * The adapter's own list, filled only by setContent; each row reads two consecutive elements
     * from it.
     */
    private List<NeroAdvEntity> data = new ArrayList<>();

    public NeroProductsTabletAdapter(Context context) {
        this.context = context;
    }

    public void setContent(List<NeroAdvEntity> nero_products) {
        // Clearing first makes a repeated call replace the entries rather than append;
        // notifyDataSetChanged then rebinds every row because the pairing of entries may shift.
        data.clear();
        data.addAll(nero_products);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.adapter_nero_tablet_products, viewGroup, false);
        return new NeroProductTabletHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Example with five entries: row 2 binds entry 4 on the left, and since 5 < 5 is false the
        // right side gets null and is hidden.
        NeroAdvEntity product = data.get(position * 2);
        ((NeroProductTabletHolder) viewHolder).bind(product, (position * 2 + 1 < data.size()) ? data.get(position * 2 + 1) : null);
    }

    @Override
    public int getItemCount() {
        // Two products per row
        return (data.size() + 1) / 2;
    }

    class NeroProductTabletHolder extends RecyclerView.ViewHolder {
        private LinearLayout llLeft, llRight;
        private ImageView ivProduct, ivProductRight;
        private TextView tvTitle, tvTitleRight;

        public NeroProductTabletHolder(View itemView) {
            super(itemView);
            llLeft = itemView.findViewById(R.id.ll_left);
            ivProduct = itemView.findViewById(R.id.iv_product);
            tvTitle = itemView.findViewById(R.id.tv_title);
            llRight = itemView.findViewById(R.id.ll_right);
            ivProductRight = itemView.findViewById(R.id.iv_product_right);
            tvTitleRight = itemView.findViewById(R.id.tv_title_right);
        }

        /**
         * Every view of both halves is set on each call because holders are recycled; the right
         * half's visibility is set in both branches so a row hidden earlier becomes visible again
         * when reused.
         */
        public void bind(final NeroAdvEntity product, final NeroAdvEntity productRight) {
            ivProduct.setImageDrawable(context.getResources().getDrawable(product.getResID()));
            tvTitle.setText(product.getDescription());
            llLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utility.openApp(context, product.getPackageName());
                }
            });
            if(productRight == null) {
                // INVISIBLE rather than GONE keeps the empty half's space in the layout.
                llRight.setVisibility(View.INVISIBLE);
            } else {
                llRight.setVisibility(View.VISIBLE);
                ivProductRight.setImageDrawable(context.getResources().getDrawable(productRight.getResID()));
                tvTitleRight.setText(productRight.getDescription());
                llRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utility.openApp(context, productRight.getPackageName());
                    }
                });
            }
        }
    }

}
