package uk.co.peldevik.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.privora.paradise.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.peldevik.curators.UICurator;

/**
 * Lays toolbar elements across as many pages as the width needs. Tapping a page moves to the next
 * page, wrapping to the first.
 */
public class ToolbarViewPagerAdapter extends PagerAdapter {

    private Context context;
    private UICurator ui;
    private String[] definition = null;
    private int width = 0;
    private List<LinearLayout> pages = new ArrayList<>();
    private int currentPage = 0;
    private int pages_in_use = 1;
    private Map<String, LinearLayout> elements = new HashMap<>();
    private int elementPadding;
    private int pagePadding;

    public ToolbarViewPagerAdapter(Context c, UICurator u, String[] def, int wd) {
        ui = u;
        context = c;
        // Converts dp to px with rounding. At density 2.0, 3 dp becomes 6 px and 30 dp becomes 60
        // px.
        elementPadding = (int) ((3 * context.getResources().getDisplayMetrics().density) + 0.5f);
        pagePadding = (int) ((30 * context.getResources().getDisplayMetrics().density) + 0.5f);
        renderPages(def, wd);
    }


    /**
     * Child 1 of each element is its text. Only types present in statbarData are updated.
     */
    public void updateStrings() {
        for (Map.Entry<String, LinearLayout> item : elements.entrySet()) {
            if (ui.statbarData.containsKey(item.getKey())) {
                ((TextView) item.getValue().getChildAt(1)).setText(ui.statbarData.get(item.getKey()));
            }
        }
    }

    public void renderPages(String[] def, int wd) {
        if (Arrays.equals(definition, def) && wd == width) return;
        // Converts pixels to dp, truncating after subtracting 0.5. For example, 1080 px at density
        // 3 gives 359.
        width = (int) (wd / context.getResources().getDisplayMetrics().density - 0.5f);
        definition = def;
        // Remembers the current page so it can be restored, clamped, after the rebuild.
        currentPage = ui.toolbarViewPager.getCurrentItem();

        int len = definition.length;

        // Build infrastructure
        for (String type : definition) {
            // Elements are built once per type and reused. The icon is looked up by the name
            // "toolbar_" plus the lowercased type.
            if (!elements.containsKey(type)) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout wrapper = (LinearLayout) inflater.inflate(R.layout.statbar_element, null);
                wrapper.setPadding(elementPadding, 0, elementPadding, 0);
                ImageView image = (ImageView) wrapper.getChildAt(0);
                image.setImageResource(context.getResources().getIdentifier("toolbar_" + type.toLowerCase(), "drawable", context.getPackageName()));

                elements.put(type, wrapper);
            }
        }

        // Nuke contents
        String type;
        LinearLayout page;
        // Detaches the cached elements from every page. A view can have only one parent, so this
        // must happen before they are re-added.
        for (int pvi = 0; pvi < pages.size(); pvi++) {
            page = pages.get(pvi);
            page.removeAllViews();
        }

        // Add to page infrastructure
        int pi = 0, ei = 0;
        for (int i = 0; i < len; i++) {
            type = definition[i];

            // Every page takes at least 4 elements. After that, a new page starts when the next
            // element would pass 75 dp each. Width 359 gives 4 per page, and width 400 gives 5.
            if (ei >= 4) {
                if ((ei + 1) * 75 > width) {
                    pi += 1;
                    ei = 0;
                }
            }
            // Pages are created as needed and never removed. pages_in_use limits what the pager
            // sees.
            if (pages.size() - 1 < pi) pages.add(new LinearLayout(context));

            pages.get(pi).addView(elements.get(type));
            ei += 1;
        }

        pages_in_use = pi + 1;
        // Keeps the restored page within the pages now in use.
        if (currentPage > pi) {
            currentPage = pi;
        }

        updateStrings();
        // Because getItemPosition returns POSITION_NONE, this re-creates every page.
        notifyDataSetChanged();
        ui.toolbarViewPager.setCurrentItem(currentPage);
    }

    @Override
    public int getCount() {
        return pages_in_use;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Create the page for the given position.  The adapter is responsible
     * for adding the view to the container given here, although it only
     * must ensure this is done by the time it returns from
     * {@link #finishUpdate(ViewGroup)}.
     *
     * @param collection The containing View in which the page will be shown.
     * @param position   The page position to be instantiated.
     * @return Returns an Object representing the new page.  This does not
     * need to be a View, but can be some other container of the page.
     */
    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        final ViewPager vp = ((ViewPager) collection);
        // The same LinearLayout is reused, so padding, layout and listener are reapplied each time
        // it is instantiated.
        LinearLayout page = pages.get(position);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        params.weight = 1;

        // Set position
        page.setPadding(pagePadding, 0, 0, 0);
        page.setGravity(Gravity.CENTER);
        page.setOrientation(LinearLayout.HORIZONTAL);

        // Set listener
        page.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Returning true for the other actions consumes ACTION_DOWN. A touch listener must
                // consume it to receive the ACTION_UP that changes page.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    int current = vp.getCurrentItem();
                    vp.setCurrentItem(getCount() - 1 == current ? 0 : current + 1);
                    return false;
                } else {
                    return true;
                }
            }
        });

        // Add to collection
        vp.addView(page, 0, params);

        return page;
    }

    /**
     * Remove a page for the given position.  The adapter is responsible
     * for removing the view from its container, although it only must ensure
     * this is done by the time it returns from {@link #finishUpdate(ViewGroup)}.
     *
     * @param container The containing View from which the page will be removed.
     * @param position  The page position to be removed.
     * @param object    The same object that was returned by
     *                  {@link #instantiateItem(View, int)}.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Always reports the item position as changed so every page is
     * re-created when the data set changes.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
