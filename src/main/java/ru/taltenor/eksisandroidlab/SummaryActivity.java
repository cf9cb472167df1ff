package ru.taltenor.eksisandroidlab;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The summary of each parameter of a channel or of one parameter over the chosen period; it can
 * be printed as text.
 */
public class SummaryActivity extends StatisticActivity {

    private TextView tvSummary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);
        tvSummary = (TextView) findViewById(R.id.tvSummary);

        mPrinting = new Printing(this, new Printing.Content() {
            public String getPrintText() {
                return tvSummary.getText().toString();
            }
            public Bitmap getPrintBitmap() {
                return null;
            }
        });

        reload();
    }

    @Override
    protected void showPoints() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Parameter parameter : mStatisticable.getParameters())
            stringBuilder.append(new StatisticSummary(parameter, mPoints).formatSummary(this));
        tvSummary.setText(stringBuilder.toString());
    }
}
