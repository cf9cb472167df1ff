/*
 * Creates, saves and loads Parameter objects for a channel, using SQLProvider for parameter rows
 * and ThresholdFactory for their thresholds. CreateParameter fills name, symbol and unit from
 * string resources for one preset kind, sets the decimals and adds two default thresholds. It then
 * sets the owner channel and inserts the parameter. SaveParameter writes the parameter and then
 * each of its thresholds. LoadParameters reads a channel's parameters and then replaces each one's
 * threshold list with thresholds loaded separately for it.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.util.ArrayList;

public class ParameterFactory
{
	/**
	 * Preset kinds CreateParameter understands; each one selects its own name, symbol and unit
	 * resources, decimal count and pair of default thresholds.
	 */
	enum ParameterType
	{
		TEMPERATURE_CELSIUS,
		HUMIDITY_PERCENT,
		PRESSURE_MMRT,
		METHANE_PERCENT,
		OXYGEN_PERCENT,
		CARBON_DIOXIDE_PERCENT,
		CARBON_MONOXIDE_MGM3,
		AMMONIA_MGM3,
		HYDROGEN_SULPHIDE_MGM3,
		NITROGEN_DIOXIDE_MGM3,
		SULFUR_DIOXIDE_MGM3
	}

	/**
	 * The parameter is inserted before returning, so each call stores a new row with a fresh GUID.
	 */
	public static Parameter CreateParameter(Context context, Channel channel, ParameterType type)
	{
		// The no-arg constructor supplies the new GUID and the empty threshold list that the cases
		// below add to.
		Parameter parameter = new Parameter();

		// Runs on the still-empty parameter, before the switch sets any field.
		SQLProvider.CreateThresholds(context, parameter);

		// Every case sets the same fields and the owner. A kind added to the enum without a case
		// here would be inserted with empty strings, no thresholds and no owner.
		switch (type)
		{
			case TEMPERATURE_CELSIUS:
			{
				parameter.mName = context.getResources().getString(R.string.temperature_name);
				parameter.mSymbol = context.getResources().getString(R.string.temperature_symbol);
				parameter.mUnit = context.getResources().getString(R.string.celsius_unit);
				// One decimal, so formatValue prints 21.46 as "21.5" followed by the unit.
				parameter.mDecimal = 1;
				// Low threshold first, then high; list order is the order isThresholdViolated
				// checks them and getThresholdsStringArray lists them.
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_LOW));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;

			case HUMIDITY_PERCENT:
			{
				parameter.mName = context.getResources().getString(R.string.humidity_name);
				parameter.mSymbol = context.getResources().getString(R.string.humidity_symbol);
				parameter.mUnit = context.getResources().getString(R.string.percent_unit);
				// Zero decimals: 55.7 prints as "56".
				parameter.mDecimal = 0;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_LOW));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;

			case PRESSURE_MMRT:
			{
				parameter.mName = context.getResources().getString(R.string.pressure_name);
				parameter.mSymbol = context.getResources().getString(R.string.pressure_symbol);
				parameter.mUnit = context.getResources().getString(R.string.mmhg_unit);
				parameter.mDecimal = 0;
				// Pressure also gets a low and a high default threshold.
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_LOW));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;

			case METHANE_PERCENT:
			{
				parameter.mName = context.getResources().getString(R.string.methane_name);
				parameter.mSymbol = context.getResources().getString(R.string.methane_symbol);
				parameter.mUnit = context.getResources().getString(R.string.percent_unit);
				// Two decimals, so 0.256 prints as "0.26".
				parameter.mDecimal = 2;
				// Unlike temperature, humidity, pressure and oxygen, this kind is given two
				// DEFAULT_HIGH thresholds rather than a low/high pair.
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;

			case OXYGEN_PERCENT:
			{
				parameter.mName = context.getResources().getString(R.string.oxygen_name);
				parameter.mSymbol = context.getResources().getString(R.string.oxygen_symbol);
				parameter.mUnit = context.getResources().getString(R.string.percent_unit);
				parameter.mDecimal = 1;
				// Oxygen is the only gas kind given a DEFAULT_LOW threshold.
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_LOW));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;

			case CARBON_DIOXIDE_PERCENT:
			{
				parameter.mName = context.getResources().getString(R.string.carbon_dioxide_name);
				parameter.mSymbol = context.getResources().getString(R.string.carbon_dioxide_symbol);
				parameter.mUnit = context.getResources().getString(R.string.percent_unit);
				parameter.mDecimal = 2;
				// Both default thresholds are of the high type here too.
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;

			case CARBON_MONOXIDE_MGM3:
			{
				parameter.mName = context.getResources().getString(R.string.carbon_monoxide_name);
				parameter.mSymbol = context.getResources().getString(R.string.carbon_monoxide_symbol);
				parameter.mUnit = context.getResources().getString(R.string.mgm3_unit);
				// Zero decimals, as for ammonia and hydrogen sulphide.
				parameter.mDecimal = 0;
				// The remaining gas kinds below each receive the same two DEFAULT_HIGH thresholds.
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;

			case AMMONIA_MGM3:
			{
				parameter.mName = context.getResources().getString(R.string.ammonia_name);
				parameter.mSymbol = context.getResources().getString(R.string.ammonia_symbol);
				parameter.mUnit = context.getResources().getString(R.string.mgm3_unit);
				parameter.mDecimal = 0;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;

			case HYDROGEN_SULPHIDE_MGM3:
			{
				parameter.mName = context.getResources().getString(R.string.hydrogen_sulphide_name);
				parameter.mSymbol = context.getResources().getString(R.string.hydrogen_sulphide_symbol);
				parameter.mUnit = context.getResources().getString(R.string.mgm3_unit);
				parameter.mDecimal = 0;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;

			case NITROGEN_DIOXIDE_MGM3:
			{
				parameter.mName = context.getResources().getString(R.string.nitrogen_dioxide_name);
				parameter.mSymbol = context.getResources().getString(R.string.nitrogen_dioxide_symbol);
				parameter.mUnit = context.getResources().getString(R.string.mgm3_unit);
				// One decimal, as for sulfur dioxide.
				parameter.mDecimal = 1;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;

			case SULFUR_DIOXIDE_MGM3:
			{
				parameter.mName = context.getResources().getString(R.string.sulfur_dioxide_name);
				parameter.mSymbol = context.getResources().getString(R.string.sulfur_dioxide_symbol);
				parameter.mUnit = context.getResources().getString(R.string.mgm3_unit);
				parameter.mDecimal = 1;
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mThresholds.add(ThresholdFactory.CreateThreshold(context, parameter, ThresholdFactory.ThresholdType.DEFAULT_HIGH));
				parameter.mOwner = channel;
			}
			break;
		}

		// Single insert after the switch, once name, unit, thresholds and owner are all set.
		SQLProvider.InsertParameter(context, parameter);

		return parameter;
	}

	public static void SaveParameter(Context context, Parameter parameter)
	{
		// The parameter is written first, then each threshold in list order.
		SQLProvider.InsertParameter(context, parameter);

		for (Threshold threshold : parameter.mThresholds)
		{
			ThresholdFactory.SaveThreshold(context, threshold);
		}
	}

	public static ArrayList<Parameter> LoadParameters(Context context, Channel channel)
	{
		// Rows come back without thresholds attached, so each needs the loading pass below.
		ArrayList<Parameter> parameters = SQLProvider.SelectParameters(context, channel);

		for (Parameter parameter : parameters)
		{
			// Replaces the empty list made by the constructor with the thresholds stored for this
			// parameter.
			parameter.mThresholds = ThresholdFactory.LoadThresholds(context, parameter);
		}

		return parameters;
	}
}
