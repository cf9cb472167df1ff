/*
 * Feeds an expandable list with a device's channels as groups and each channel's parameters as
 * children, reading `mDevice.mChannels` on every call rather than keeping a copy. Group and child
 * rows are recycled: a new row is inflated only when `convertView` is null, and its two
 * `TextView`s are cached in a holder stored as the view's tag. Ids are plain positions and are
 * declared unstable.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

public class DeviceBaseExpandableListAdapter extends BaseExpandableListAdapter {

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private Device mDevice;

    public DeviceBaseExpandableListAdapter(Context context, Device device) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mDevice = device;
    }

    @Override
    public boolean isEmpty() {
        // Empty means the device has no channels, even if the list would otherwise show nothing
        // for other reasons.
        return mDevice.mChannels.size() == 0;
    }

    @Override
    public int getGroupCount() {
        return mDevice.mChannels.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mDevice.mChannels.get(groupPosition).mParameters.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mDevice.mChannels.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mDevice.mChannels.get(groupPosition).mParameters.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is just the position, so ids shift whenever channels are added or removed.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in every group, so children of different channels share ids;
        // `hasStableIds` returning false tells the list not to rely on them.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        ChannelViewHolder vh;
        // A recycled row already carries the `ChannelViewHolder` set below, so no `findViewById`
        // lookups are repeated for it.
        if (convertView != null) {
            vh = (ChannelViewHolder)convertView.getTag();
        } else {
            convertView = mLayoutInflater.inflate(R.layout.listitem_channel, parent, false);
            vh = new ChannelViewHolder();
            vh.mName = (TextView)convertView.findViewById(R.id.tvCenter);
            vh.mDescription = (TextView)convertView.findViewById(R.id.tvDescription);
            convertView.setTag(vh);
        }

        Channel channel = (Channel)getGroup(groupPosition);
        vh.mName.setText(String.format("%s", channel.mName));
        // Numbering is 1-based: the group at position 0 is labelled "[<channel string> #1]".
        vh.mDescription.setText(String.format("[%s #%d]", convertView.getContext().getResources().getString(R.string.channel), groupPosition + 1));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // `getChild` throws if either position is outside the device's current lists.
        Parameter parameter = (Parameter)getChild(groupPosition, childPosition);

        ParameterViewHolder vh;
        if (convertView != null) {
            vh = (ParameterViewHolder)convertView.getTag();
        } else {
            convertView = mLayoutInflater.inflate(R.layout.listitem_parameter, parent, false);
            vh = new ParameterViewHolder();
            vh.mName = (TextView)convertView.findViewById(R.id.tvCenter);
            vh.mDescription = (TextView)convertView.findViewById(R.id.tvDescription);
            convertView.setTag(vh);
        }

        // Shows name and unit together, e.g. name "T" with unit "C" becomes "T, C".
        vh.mName.setText(String.format("%s, %s", parameter.mName, parameter.mUnit));
        // Parameter numbering restarts at #1 inside each channel because it uses `childPosition`.
        vh.mDescription.setText(String.format("[%s #%d]", convertView.getContext().getResources().getString(R.string.parameter), childPosition + 1));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    class ChannelViewHolder {
        public TextView mName;
        public TextView mDescription;
    }

    class ParameterViewHolder {
        public TextView mName;
        public TextView mDescription;
    }

}
