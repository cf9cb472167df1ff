/*
 * Feeds a list view with four fixed rows describing a device's state: measures, status, battery
 * level and memory usage, chosen by row position. getCount reports four rows only when a
 * DeviceInformation was supplied and zero otherwise, so getView is only asked for rows while that
 * data exists. getView reuses row views through a ViewHolder kept in each view's tag. It fills
 * each row's name, value and, for most rows, text color from the DeviceInformation, Device and
 * Context given to the constructor.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class InformationBaseAdapter extends BaseAdapter
{
	/**
	 * Row positions compared against getView's position argument; they must stay 0 to 3 to match
	 * the fixed count of four in getCount.
	 */
	public static final int INDEX_MEASURES = 0;
	public static final int INDEX_STATUS = 1;
	public static final int INDEX_BATTERY = 2;
	public static final int INDEX_MEMORY_USAGE = 3;
	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups; ivImage is
	 * looked up but never filled here.
	 */
	class ViewHolder
	{
		public TextView tvName;
		public TextView tvValue;
		public ImageView ivImage;
	}

	private DeviceInformation mDeviceInformation;
	private Device mDevice;
	private Context mContext;

	private LayoutInflater mLayoutInflater;

	public InformationBaseAdapter(
			Context context,
			DeviceInformation deviceInformation,
			Device device)
	{
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
		mDeviceInformation = deviceInformation;
		mDevice = device;
	}

	@Override
	public int getCount()
	{
		int count = 0;
		if (mDeviceInformation != null)
		{
			// One row per INDEX_ constant.
			count = 4;
		}
		return count;
	}

	@Override
	public Object getItem(int position)
	{
		// The item is just the position itself, boxed; the adapter holds no per-row objects.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A recycled view already carries its holder, attached as its tag when it was first
		// inflated in the branch below.
		if (convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();
		}
		else
		{
			convertView = mLayoutInflater.inflate(R.layout.listitem_option, parent, false);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvValue = (TextView) convertView.findViewById(R.id.tvValue);
			holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			convertView.setTag(holder);
		}

		// The branches are separate ifs on the position, so at most one of them runs per call.
		if (position == INDEX_MEASURES)
		{
			holder.tvName.setText(R.string.measures);
			holder.tvValue.setText(mDeviceInformation.getMeasuresString(mDevice));
		}
		if (position == INDEX_STATUS)
		{
			holder.tvName.setText(R.string.status);
			// A null status means nothing to report; any other string is shown in red.
			String status = mDeviceInformation.getStatusString(mContext);
			if (status != null)
			{
				holder.tvValue.setText(status);
				holder.tvValue.setTextColor(Color.RED);
			}
			else
			{
				holder.tvValue.setText("OK");
				// Restores the default text colors, borrowed from the name view, because a
				// recycled view may still be red from an earlier row.
				holder.tvValue.setTextColor(holder.tvName.getTextColors());
			}
		}
		if (position == INDEX_BATTERY)
		{
			holder.tvName.setText(R.string.battery_level);
			// No decimals, and %% prints a literal percent sign: a battery value of 87.6 shows as
			// "88 %".
			holder.tvValue.setText(String.format("%.0f %%", mDeviceInformation.mBattery));
			// Red while power is critical, otherwise the platform's dark holo green.
			holder.tvValue.setTextColor(mDeviceInformation.mPowerCritical ? Color.RED : mContext.getResources().getColor(android.R.color.holo_green_dark));
		}
		if (position == INDEX_MEMORY_USAGE)
		{
			holder.tvName.setText(R.string.device_memory_usage);
			// One decimal: 91.25 shows as "91.3 %", and because it is at least 90 it is drawn in
			// red.
			holder.tvValue.setText(String.format("%.1f %%", mDeviceInformation.mMemoryUsage));
			holder.tvValue.setTextColor(mDeviceInformation.mMemoryUsage >= 90. ? Color.RED : mContext.getResources().getColor(android.R.color.holo_green_dark));
		}

		return convertView;
	}
}
