package ru.taltenor.eksisandroidlab;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The graph of each parameter of a channel or of one parameter over the chosen period; it can be
 * printed as an image of the set print size.
 */
public class GraphicActivity extends StatisticActivity {

    private GraphicView gvGraphic;
    private Printing mPrinting;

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
