package ru.taltenor.eksisandroidlab;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * The summary of each parameter of a channel or of one parameter over the chosen period; it can
 * be printed as text.
 */
public class SummaryActivity extends StatisticActivity {

    private TextView tvSummary;
    private Printing mPrinting;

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

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        super.onCreateOptionsMenu(pMenu);
        mPrinting.onCreateOptionsMenu(pMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        if (mPrinting.onOptionsItemSelected(pItem))
            return true;
        return super.onOptionsItemSelected(pItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPrinting.onActivityResult(requestCode, resultCode, data);
    }
}
