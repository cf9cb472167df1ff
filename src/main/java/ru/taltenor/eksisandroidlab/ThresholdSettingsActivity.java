/*
 * Edits a Threshold passed in the intent under its class name. On first creation only, it fills a
 * checkbox, a value field and a low/high radio group from that threshold. The save click parses
 * the value, writes all three inputs back, stores the threshold through ThresholdFactory and
 * closes with RESULT_OK. An unparsable value leaves the screen open with an error on the field.
 */
package ru.taltenor.eksisandroidlab;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * Edits one threshold of a parameter (active, value, low or high) and saves it; ends with
 * RESULT_OK once saved.
 */
public class ThresholdSettingsActivity extends AppCompatActivity {

    private Threshold mThreshold;

    private CheckBox cbActive;
    private EditText etValue;
    private RadioGroup rgType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_threshold_settings);

        mThreshold = (Threshold) getIntent().getSerializableExtra(Threshold.class.getName());
        // The threshold's owner must be set, since the owner's name makes the title.
        setTitle(String.format("%s: %s", getString(R.string.threshold), mThreshold.mOwner.mName));

        cbActive = (CheckBox) findViewById(R.id.cbThresholdActive);
        etValue = (EditText) findViewById(R.id.etThresholdValue);
        rgType = (RadioGroup) findViewById(R.id.rgThresholdType);

        // On recreation the views restore their own state, so copying the threshold in again would
        // discard the user's edits.
        if (savedInstanceState == null) {
            cbActive.setChecked(mThreshold.mActive);
            etValue.setText(String.format("%s", mThreshold.mValue));
            rgType.check(mThreshold.mType == Threshold.Type.LOW ? R.id.rbThresholdLow : R.id.rbThresholdHigh);
        }
    }

    public void onSaveThresholdClick(View pView) {
        Float value;
        // A NumberFormatException from the parse is the only rejection, and nothing on the
        // threshold changes until the value parses.
        try {
            value = Utility.ParseFloat(etValue.getText().toString());
        }
        catch (NumberFormatException exc) {
            etValue.setError(getString(R.string.structure_threshold_value_invalid));
            return;
        }

        mThreshold.mActive = cbActive.isChecked();
        mThreshold.mValue = value;
        mThreshold.mType = (rgType.getCheckedRadioButtonId() == R.id.rbThresholdLow) ? Threshold.Type.LOW : Threshold.Type.HIGH;
        ThresholdFactory.SaveThreshold(this, mThreshold);

        setResult(RESULT_OK);
        finish();
    }
}
