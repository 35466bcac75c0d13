/*
 * Lists in-app purchase products from the anjlab billing library's SkuDetails as rows of title,
 * description and price, cheapest first. A tap reports the row's adapter position through a
 * DialogInterface.OnClickListener, with null in place of the dialog. The products are copied
 * before sorting, so the caller's list keeps its order.
 */
package aj.jair.music.adapters;

import aj.jair.music.R;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anjlab.android.iab.v3.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DonateAdapter extends RecyclerView.Adapter<DonateAdapter.DonateViewHolder> {

    private List<SkuDetails> mProductList;
    private DialogInterface.OnClickListener onClickListener;

    public DonateAdapter(List<SkuDetails> products) {
        // The copy lets sorting leave the caller's list untouched.
        mProductList = new ArrayList<>(products);
        Collections.sort(mProductList, new Comparator<SkuDetails>() {
            @Override public int compare(SkuDetails l, SkuDetails r) {
                // Ascending by priceValue. Collections.sort is stable, so products with equal
                // prices keep their input order.
                return l.priceValue.compareTo(r.priceValue);
            }
        });
    }

    @Override public DonateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DonateViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_donate_row_layout, parent, false));
    }

    @Override public void onBindViewHolder(DonateViewHolder holder, int position) {
        SkuDetails detail = mProductList.get(position);
        // Each product title must contain '('. For example, "Coffee (Music)" becomes "Coffee "
        // with the trailing space kept. With no '(' present, indexOf returns -1 and subSequence(0,
        // -1) throws StringIndexOutOfBoundsException.
        String title = detail.title;
        // Keep only the part of the product title before the opening parenthesis
        holder.title.setText(title.subSequence(0, title.indexOf('(')));
        holder.content.setText(detail.description);
        holder.price.setText(detail.priceText);
    }

    @Override public int getItemCount() {
        return mProductList.size();
    }

    /**
     * The listener is read at tap time, so it can be set after the list is shown.
     */
    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public class DonateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView title;
        private final TextView content;
        private final TextView price;

        public DonateViewHolder(View convertView) {
            super(convertView);
            convertView.setOnClickListener(this);
            title = (TextView) convertView.findViewById(android.R.id.title);
            content = (TextView) convertView.findViewById(android.R.id.content);
            price = (TextView) convertView.findViewById(android.R.id.text1);
        }

        @Override public void onClick(View view) {
            if (onClickListener != null)
                onClickListener.onClick(null, getAdapterPosition());
        }
    }
}
