package aj.jair.music.adapters;

import aj.jair.music.R;
import aj.jair.music.model.Icon;
import aj.jair.music.utils.Utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Icon list with one radio button per row. The checked state comes from each Icon, so the adapter
 * keeps no selection of its own.
 */
public class IconChooserAdapter extends ArrayAdapter<Icon> {

	private ArrayList<Icon> mIcons;

	private LayoutInflater mInflater;

	public IconChooserAdapter(Context context, ArrayList<Icon> icons) {
		// No list is passed to ArrayAdapter; all reads go through mIcons.
		super(context, 0);

		mIcons = icons;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mIcons.size();
	}

	@Override
	public Icon getItem(int position) {
		return mIcons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unnecessary calls to findViewById() on each row.
		final MaterialViewHolder materialViewHolder;

		// When convertView is not null, we can reuse it directly, there is no need to reinflate it. We only inflate a
		// new View when the convertView supplied by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.icon_chooser_layout, null);

			// Creates a ViewHolder and store references to the children views we want to bind data to.
			materialViewHolder = new MaterialViewHolder();
			materialViewHolder.icon = (ImageView) convertView.findViewById(R.id.image);
			materialViewHolder.title = (TextView) convertView.findViewById(android.R.id.title);
			materialViewHolder.checkbox = (RadioButton) convertView.findViewById(R.id.checkbox);

			convertView.setTag(materialViewHolder);
		} else {
			// Get the ViewHolder back to get fast access to TextView.
			materialViewHolder = (MaterialViewHolder) convertView.getTag();
		}

		final Icon icon = getItem(position);

		// Bind the data efficiently with the holder.
		materialViewHolder.title.setText(icon.getIconName());
		// The bitmap is fetched from the icon id on every bind, including for recycled rows.
		materialViewHolder.icon.setImageBitmap(Utilities.getJairIcon(getContext(), icon.getIconID()));
		// Set on every bind so a recycled row does not keep the previous icon's check.
		materialViewHolder.checkbox.setChecked(icon.isSelectedIcon());

		return convertView;
	}

	static class MaterialViewHolder {
		TextView title;
		ImageView icon;
		RadioButton checkbox;
	}
}
