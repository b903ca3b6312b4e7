/*
 * Builds a screen of avatar choices from the bundled assets and records the one the user picks.
 * onCreate first reads each category folder under iGab-Gabber into a map of Gabber lists. It then
 * walks StaticData.AVATAR_CATEGORIES in order and adds a header row and a horizontally paging
 * ChooseGabberLayout for each category. A tap either selects the gabber on the application
 * singleton and closes the screen, or, for the unpurchased gabber whose name matches the purchase
 * SKU, opens CharityBuyActivity and waits for its result.
 */
package eu.obrelio.iGab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseGabberActivity extends ActionBarActivity {

    private TableLayout gabbersTable;

    /**
     * Request code for CharityBuyActivity; onActivityResult acts only on results that carry it.
     */
    private int REQUEST_CODE_BUY = 1100;

    /**
     * The gabber tapped last, kept so that the purchase result can select it after the buy screen
     * returns.
     */
    private Gabber mSelectedGabber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_gabber);

        getSupportActionBar().setTitle(R.string.gabber_emotion);

        // Get Table Layout
        gabbersTable = (TableLayout) findViewById(R.id.gabbers_table);

        // Keyed by asset category folder name; filled from the asset listing and read back in the
        // fixed StaticData category order.
        Map<String, List<Gabber>> categories = new HashMap<String, List<Gabber>>();

        try {
            // Get gabber categories
            String[] list = getAssets().list("iGab-Gabber");

            // For each category get gabbers...
            for (int i = 0; i < list.length; i++) {
                List<Gabber> gabbers = new ArrayList<Gabber>();

                // Get folders inside category
                String[] gabberList = getAssets().list("iGab-Gabber/" + list[i]);

                // Add gabbers in list
                for (String gabber : gabberList) {
                    Gabber g = new Gabber();
                    g.setCategoryName(list[i]);

                    // The display name is the entry name up to the first " - ", so "Name - extra"
                    // becomes "Name"; an entry without the separator keeps its full name.
                    String gabberName = gabber.split(" - ")[0];

                    if (gabberName.equals("1_TerraMater")) {
                        gabberName = "Terra Mater";
                    }

                    g.setGabberName(gabberName);
                    // The path is relative to the assets root; ChooseGabberLayout appends
                    // "/thumb.png" to it to load the thumbnail.
                    g.setPath(StaticData.MAIN_BUNDLE_AVATAR_FOLDER_NAME + "/" + list[i] + "/" + gabber);
                    gabbers.add(g);
                }

                // Add list to categories
                categories.put(list[i], gabbers);
            }

        } catch (IOException e) {
            // A listing failure is only logged, and categories read before it stay in the map.
            e.printStackTrace();
        }

        // Create list for each category
        String[] avatarCategories = StaticData.AVATAR_CATEGORIES;

        // Which categories appear, and in what order, comes from StaticData.AVATAR_CATEGORIES, not
        // from the asset listing.
        for (int i = 0; i < avatarCategories.length; i++) {
            List<Gabber> gabbers = categories.get(avatarCategories[i]);

            LinearLayout featureLayout = (LinearLayout) View.inflate(this, R.layout.header_row, null);
            TextView t = (TextView) featureLayout.findViewById(R.id.header_title);
            // StaticData.getString maps the category name to a string resource id for the header
            // text.
            t.setText(getResources().getString(StaticData.getString(avatarCategories[i])));
            gabbersTable.addView(featureLayout);

            ChooseGabberLayout layout = new ChooseGabberLayout(this, gabbers);

            // Add click listener
            layout.setOnGabberClickListener(new ChooseGabberLayout.OnGabberSelectedListener() {
                @Override
                public void onGabberClicked(Gabber gabber) {
                    mSelectedGabber = gabber;
                    String gabberName = gabber.getGabberName();
                    GekkoApplication app = GekkoApplication.getInstance();
                    String currentSku = getString(R.string.purchase_sku);

                    // The name check ignores case, and the purchase state is read from
                    // preferences, so an item already bought goes straight to selection.
                    if (gabberName.equalsIgnoreCase(currentSku) && !app.isItemPurchased(currentSku)) {
                        // Go to BUY Activity
                        Intent intent = new Intent(ChooseGabberActivity.this, CharityBuyActivity.class);
                        intent.putExtra("sku", gabberName);
                        startActivityForResult(intent, REQUEST_CODE_BUY);
                    } else {
                        Log.i(StaticData.TAG, "GABBER Selected: " + gabber.getPath());
                        // clearAppState sets gabber_chosen to false before setSelectedGabber sets
                        // it back to true, so these two calls must stay in this order.
                        GekkoApplication.getInstance().clearAppState();
                        GekkoApplication.getInstance().setSelectedGabber(gabber);
                        finish();
                    }
                }
            });

            // Add to table
            gabbersTable.addView(layout);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful purchase selects the remembered gabber and closes the screen; a
        // cancelled purchase leaves the chooser open.
        if (requestCode == REQUEST_CODE_BUY && resultCode == RESULT_OK) {
            GekkoApplication.getInstance().setSelectedGabber(mSelectedGabber);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
