/*
 * Feeds a ListView with the statistic settings held in one StatisticParameters object, one row per
 * setting, each row a name and a formatted value in the listitem_option layout. getCount shows
 * rows only when the parameters are present. getView picks a row's content purely from its
 * position, so the INDEX constants and its branches must stay in step. Rows are recycled through a
 * ViewHolder kept in the row's tag.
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

import java.text.SimpleDateFormat;

/**
 * Six fixed rows of the statistic settings, in the positions DeviceActivity's clicks expect:
 * clock, period, cyclic or linear, writing on, writing in sleep mode, memory usage. A value the
 * family lacks (null) shows as absent.
 */
public class StatisticBaseAdapter extends BaseAdapter
{
	/**
	 * Row positions matching getCount's six rows; each getView branch tests one of them, so
	 * renumbering one means checking the others.
	 */
	public static final int INDEX_DATETIME = 0;
	public static final int INDEX_PERIOD = 1;
	public static final int INDEX_STATISTIC_TYPE = 2;
	public static final int INDEX_WRITE_ON = 3;
	public static final int INDEX_WRITE_IN_SLEEP_MODE = 4;
	public static final int INDEX_MEMORY_USAGE = 5;
	/**
	 * Caches a row's three child views so a recycled row skips findViewById; it is stored in the
	 * row's tag.
	 */
	class ViewHolder
	{
		public TextView tvName;
		public TextView tvValue;
		public ImageView ivImage;
	}

	private StatisticParameters mStatisticParameters;
	private Context mContext;

	private LayoutInflater mLayoutInflater;

	public StatisticBaseAdapter(
			Context context,
			StatisticParameters statisticParameters)
	{
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
		mStatisticParameters = statisticParameters;
	}

	@Override
	public int getCount()
	{
		// Zero rows when no parameters were given, so getView never reads fields of a null object.
		return mStatisticParameters != null ? 6 : 0;
	}

	@Override
	public Object getItem(int position)
	{
		// The item is just its position, boxed as an Integer; rows are told apart by index, not by
		// data.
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
		// Reset on every call because only the memory row changes the colour, and a recycled row
		// that once showed red or green would otherwise keep it.
		holder.tvValue.setTextColor(Color.BLACK);

		// Each nullable field shows this text in place of a value.
		String absent = mContext.getString(R.string.absent_value);
		if (position == INDEX_DATETIME)
		{
			holder.tvName.setText(R.string.device_datetime);
			holder.tvValue.setText(mStatisticParameters.mDatetime == null ? absent
					: new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(mStatisticParameters.mDatetime));
		}
		if (position == INDEX_PERIOD)
		{
			holder.tvName.setText(R.string.device_period);
			holder.tvValue.setText(mStatisticParameters.mPeriod == null ? absent
					: mContext.getString(R.string.seconds_format, mStatisticParameters.mPeriod));
		}
		if (position == INDEX_STATISTIC_TYPE)
		{
			holder.tvName.setText(R.string.statistic_type);
			if (mStatisticParameters.mStatisticType == null)
				holder.tvValue.setText(absent);
			else
				holder.tvValue.setText(mStatisticParameters.mStatisticType == StatisticParameters.StatisticType.CYCLIC
						? R.string.statistic_type_cyclic : R.string.statistic_type_linear);
		}
		if (position == INDEX_WRITE_ON)
		{
			holder.tvName.setText(R.string.write_on);
			holder.tvValue.setText(yesNo(mStatisticParameters.mWriteOn, absent));
		}
		if (position == INDEX_WRITE_IN_SLEEP_MODE)
		{
			holder.tvName.setText(R.string.write_in_sleep_mode);
			holder.tvValue.setText(yesNo(mStatisticParameters.mWriteInSleepMode, absent));
		}
		if (position == INDEX_MEMORY_USAGE)
		{
			holder.tvName.setText(R.string.device_memory_usage);
			// For example, 92.34 shows as "92.3 %" in red; the doubled percent sign prints one
			// literal %, and any value under 90 is dark green.
			holder.tvValue.setText(String.format("%.1f %%", mStatisticParameters.mMemoryUsage));
			holder.tvValue.setTextColor(mStatisticParameters.mMemoryUsage >= 90. ? Color.RED : mContext.getResources().getColor(android.R.color.holo_green_dark));
		}

		return convertView;
	}

	/**
	 * Maps a nullable flag to the yes, no or absent text.
	 */
	private String yesNo(Boolean value, String absent)
	{
		if (value == null)
			return absent;
		return mContext.getString(value ? R.string.yes : R.string.no);
	}
}
