/*
 * Supplies list rows for ResolveInfo entries, each showing the owning application's label and
 * icon, loaded through the activity's package manager. Rows are recycled: a row is inflated only
 * when no old view is passed in. A holder stored in the view's tag keeps the label and icon views,
 * so the view lookups run once per inflated row.
 */
package com.hp.linkreadersdk.dialog;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.linkreadersdk.R;

import java.util.List;

public class ChooseApplicationListAdapter extends ArrayAdapter<ResolveInfo> {

    Activity context;
    int layoutId;

    public ChooseApplicationListAdapter(Activity context, int layoutId, List<ResolveInfo> items)
    {
        super(context, layoutId, items);
        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View listViewItem = convertView;
        ViewHolder viewHolder;

        // convertView is null when the list has no recycled row to offer; a reused row already
        // carries its ViewHolder in its tag.
        if (listViewItem == null)
        {
            listViewItem = inflateLayout();
            viewHolder = createViewHolder(listViewItem);
            listViewItem.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) listViewItem.getTag();
        }

        populateViewHolder(position, viewHolder);

        return listViewItem;
    }

    private View inflateLayout()
    {
        LayoutInflater inflater = context.getLayoutInflater();
        // The row is inflated without a parent, so the root layout parameters from the layout file
        // are not applied against the list.
        return inflater.inflate(layoutId, null);
    }

    private ViewHolder createViewHolder(View view)
    {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.label = (TextView) view.findViewById(R.id.text1);
        viewHolder.image = (ImageView) view.findViewById(R.id.icon);

        return viewHolder;
    }

    private void populateViewHolder(int position, ViewHolder viewHolder)
    {
        ResolveInfo app = getItem(position);
        // Label and icon come from the application that owns the activity, not from the activity
        // itself, so two activities of the same app show the same label and icon.
        viewHolder.label.setText(app.activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
        viewHolder.image.setImageDrawable(app.activityInfo.applicationInfo.loadIcon(context.getPackageManager()));
    }

    static class ViewHolder
    {
        TextView label;
        ImageView image;
    }
}
