package ru.taltenor.eksisandroidlab;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * The graph of each parameter of a channel or of one parameter over the chosen period; it can be
 * printed as an image of the set print size.
 */
public class GraphicActivity extends StatisticActivity {

    private GraphicView gvGraphic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graphic);
        gvGraphic = (GraphicView) findViewById(R.id.gvGraphic);

        mPrinting = new Printing(this, new Printing.Content() {
            public String getPrintText() {
                return null;
            }
            public Bitmap getPrintBitmap() {
                PrintPreferences printPreferences = new PrintPreferences();
                printPreferences.load(GraphicActivity.this);
                return gvGraphic.drawBitmap(printPreferences.mGraphicWidth, printPreferences.mGraphicHeight);
            }
        });

        reload();
    }

    @Override
    protected void showPoints() {
        gvGraphic.setData(mStatisticable.getParameters(), mPoints);
    }
}
