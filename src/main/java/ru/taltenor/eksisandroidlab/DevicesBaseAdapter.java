/*
 * Binds the device list to rows of listitem_device, showing each entry's serial, name and type
 * string, plus a button that opens the rename dialog of the owning DevicesActivity. The list is
 * held by reference, and DevicesActivity builds a new adapter after each reload rather than
 * changing this one. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The context given to the constructor must be a DevicesActivity, because the rename button casts
 * it to call renameDeviceDialog.
 */
public class DevicesBaseAdapter
        extends BaseAdapter
{
    // attributes

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<Device> mDevices;

    // constructor and override

    class ViewHolder
    {
        /**
         * Caches the row's child views so findViewById runs only when a row is first inflated.
         */
        public TextView mSerial;
        public TextView mName;
        public TextView mDescription;
        public ImageButton mRename;
    }

    public DevicesBaseAdapter(Context _context, ArrayList<Device> _devices)
    {
        mContext = _context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mDevices = _devices;
    }

    @Override
    public int getCount()
    {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Positions double as ids because entries carry no stable id here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Device device = (Device) getItem(position);

        ViewHolder holder;

        if (convertView != null)
        {
            // A recycled view always carries a holder, because each newly inflated row gets its
            // tag set below.
            holder = (ViewHolder) convertView.getTag();
        } else
        {
            convertView = mLayoutInflater.inflate(R.layout.listitem_device, parent, false);
            holder = new ViewHolder();
            holder.mSerial = (TextView) convertView.findViewById(R.id.tvCorner);
            holder.mName = (TextView) convertView.findViewById(R.id.tvCenter);
            holder.mDescription = (TextView) convertView.findViewById(R.id.tvDescription);
            holder.mRename = (ImageButton) convertView.findViewById(R.id.ibRenameDevice);

            convertView.setTag(holder);
        }

        // rebound on every call so a recycled row renames its current device
        View.OnClickListener imageButtonOnClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((DevicesActivity) mContext).renameDeviceDialog(device);
            }
        };
        holder.mRename.setOnClickListener(imageButtonOnClick);

        holder.mSerial.setText(String.format("%s", device.mSerial));
        holder.mName.setText(String.format("%s", device.mName));
        holder.mDescription.setText(String.format("[%s]", device.getTypeString(convertView.getContext())));

        return convertView;
    }
}
