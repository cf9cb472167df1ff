/*
 * Describes one measured quantity of a channel: a GUID, display name, symbol, unit, number of
 * decimals and a list of thresholds, plus a back-reference to the owning Channel. It checks values
 * against its thresholds and formats values with its unit. As a Statisticable it stands for itself
 * alone: points come from SQLProvider, while title and filename build on the owner's.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class Parameter implements Serializable, Statisticable
{
	public String mGUID;
	public String mName;
	public String mSymbol;
	public String mUnit;
	public short mDecimal;
	public ArrayList<Threshold> mThresholds;
	public Channel mOwner;

	/**
	 * Gives a new random GUID, empty strings and an empty threshold list, so only mOwner starts
	 * null; the full constructor runs this first and then overwrites every field it takes.
	 */
	public Parameter()
	{
		mGUID = UUID.randomUUID().toString();
		mName = "";
		mSymbol = "";
		mUnit = "";
		mDecimal = 0;
		mThresholds = new ArrayList<>();
	}

	public Parameter(Channel owner, String GUID, String name, String symbol, String unit, short decimal)
	{
		this();
		mOwner = owner;
		mGUID = GUID;
		mName = name;
		mSymbol = symbol;
		mUnit = unit;
		mDecimal = decimal;
	}

	/**
	 * Stops at the first threshold that reports a violation; with no thresholds the result is
	 * false.
	 */
	public boolean isThresholdViolated(float value)
	{
		boolean violated = false;

		for (Threshold threshold : mThresholds)
		{
			violated = threshold.isThresholdViolated(value);
			if (violated)
			{
				break;
			}
		}

		return violated;
	}

	public String[] getThresholdsStringArray(Context context)
	{
		ArrayList<String> result = new ArrayList<>();
		for (Threshold threshold : mThresholds)
		{
			result.add(threshold.description(context));
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Index of the owning channel within its own owner's channel list; needs both owner links set,
	 * and gives -1 if the channel is not in that list.
	 */
	public int getChannelIndex()
	{
		return mOwner.mOwner.mChannels.indexOf(mOwner);
	}

	public String formatValue(float value)
	{
		// Builds the format in two steps: with mDecimal 2 this yields "%.2f %s", so 3.14159 with
		// unit "%" prints as "3.14 %".
		String format = String.format("%%.%df %%s", mDecimal);

		return String.format(format, value, mUnit);
	}

	public String formatValue(double value)
	{
		String format = String.format("%%.%df %%s", mDecimal);

		return String.format(format, value, mUnit);
	}

	/**
	 * True as soon as one threshold has mActive set; false for an empty list.
	 */
	public boolean IsAnyThresholdActive()
	{
		for (int t = 0; t < mThresholds.size(); t++)
		{
			if (mThresholds.get(t).mActive)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public ArrayList<Parameter> getParameters()
	{
		// The statistics of a single parameter cover just this parameter.
		ArrayList<Parameter> result = new ArrayList<>();
		result.add(this);
		return result;
	}

	@Override
	public ArrayList<StatisticPoint> getPoints(Context context, long beginDate, long endDate, String sort)
	{
		// A new SQLProvider is made for each call, bound to the given context.
		SQLProvider sqlProvider = new SQLProvider(context);
		return sqlProvider.selectStatisticPoints(this, beginDate, endDate, sort);
	}

	@Override
	public String getTitle()
	{
		// Gives "<channel title> / <name>, <unit>".
		return String.format("%s / %s, %s", mOwner.getTitle(), mName, mUnit);
	}

	@Override
	public String getFilename()
	{
		return mOwner.getFilename();
	}
}
