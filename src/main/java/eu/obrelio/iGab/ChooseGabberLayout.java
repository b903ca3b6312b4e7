/*
 * Shows one category's gabbers as a horizontal strip of thumbnail buttons that pages by whole view
 * widths. The constructor inflates one item per gabber into a single horizontal LinearLayout,
 * loads each thumbnail from the gabber's asset path, and forwards taps to the listener set through
 * setOnGabberClickListener. Touches go first to a GestureDetector whose flings move the shared
 * activeFeature index by one page; any other release snaps to the nearest page. The listener must
 * be set before the user can tap, because clicks call it directly.
 */
package eu.obrelio.iGab;

import android.app.Activity;
import android.app.LauncherActivity;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ChooseGabberLayout extends HorizontalScrollView {
    private OnGabberSelectedListener mGabberOnClickListener;

    private ArrayList<LauncherActivity.ListItem> items = null;

    /**
     * A fling turns a page only with more than 5 pixels of horizontal travel and a horizontal
     * speed above 300 pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 5;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    /**
     * Index of the page now shown; the snap logic and the fling handler share it, so each step
     * starts from the last page reached.
     */
    private int activeFeature = 0;

    public ChooseGabberLayout(Activity activity, List<Gabber> gabbers) {
        super(activity);

        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        setFadingEdgeLength(0);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        LinearLayout internalWrapper = new LinearLayout(activity);
        internalWrapper.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
        // This single child holds every item, and the fling handler reads the item count from
        // getChildAt(0).
        addView(internalWrapper);

        for (final Gabber gabber : gabbers) {
            LinearLayout featureLayout = (LinearLayout) View.inflate(getContext(), R.layout.choose_gabber_item, null);
            TextView header = (TextView) featureLayout.findViewById(R.id.title);
            ImageButton image = (ImageButton) featureLayout.findViewById(R.id.image);

            // Set title
            header.setText(gabber.getGabberName());

            // Set image
            try {
                // The click listener is attached only after the thumbnail opens, so an item whose
                // thumb.png can't be read still shows its title but does nothing on tap.
                InputStream thumb = activity.getAssets().open(gabber.getPath() + "/thumb.png");
                Drawable d = Drawable.createFromStream(thumb, null);
                thumb.close();
                image.setImageDrawable(d);

                image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mGabberOnClickListener.onGabberClicked(gabber);
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }

            internalWrapper.addView(featureLayout);
        }

        gestureDetector = new GestureDetector(new MyGestureDetector());
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // When the detector reports a handled fling, onFling has already scrolled, so the
                // snap below is skipped.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    int scrollX = getScrollX();
                    int featureWidth = getMeasuredWidth();
                    // Rounds the scroll offset to the nearest page, where a page is as wide as
                    // this view: with width 1000 and scrollX 1600, (1600 + 500) / 1000 = 2, so it
                    // scrolls to 2000; at scrollX 1400 the result is 1 and it scrolls back to
                    // 1000.
                    activeFeature = ((scrollX + (featureWidth / 2)) / featureWidth);
                    int scrollTo = activeFeature * featureWidth;
                    smoothScrollTo(scrollTo, 0);
                    // Consuming the release keeps the scroll view's own touch handling from
                    // starting a fling past the snapped position.
                    return true;
                }

                // Other events fall through to HorizontalScrollView, so dragging still scrolls.
                return false;
            }
        });

    }

    public void setOnGabberClickListener(OnGabberSelectedListener listener) {
        mGabberOnClickListener = listener;
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Clamps to the last gabber's index so a fling cannot page past the end.
                    int last = ((LinearLayout) getChildAt(0)).getChildCount() - 1;
                    activeFeature = (activeFeature < last) ? activeFeature + 1 : last;
                    smoothScrollTo(activeFeature * getMeasuredWidth(), 0);
                    return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // A left-to-right swipe steps back one page and stops at the first.
                    activeFeature = (activeFeature > 0) ? activeFeature - 1 : 0;
                    smoothScrollTo(activeFeature * getMeasuredWidth(), 0);
                    return true;
                }
            } catch (Exception e) {
            }
            // Reached when a fling is too short or too slow, or when the check threw; the release
            // then gets no paging from here.
            return false;
        }
    }




    /**
     * Callback for item taps; it receives the Gabber bound to the tapped button.
     */
    public interface OnGabberSelectedListener {
        public void onGabberClicked(Gabber gabber);
    }
}
