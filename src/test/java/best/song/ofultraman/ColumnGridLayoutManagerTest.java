/*
 * Checks that ColumnGridLayoutManager, asked for 3 columns, widens a 640 by 360 dp landscape grid
 * to more columns. It also checks that a false column_fitting_enabled preference keeps the 3.
 */
package best.song.ofultraman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ColumnGridLayoutManagerTest {

    /**
     * Returns the span count only after the grid has been laid out, detached and attached again,
     * so the count reflects the re-attach.
     */
    private int spanCountInWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // Detached and attached again, as a page that comes back from the back stack
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    public void landscapeGridGetsMoreColumnsUnlessFittingIsOff() {
        // Portrait column: 360 / 3 = 120; the 640 wide grid comes nearest with 5 (128)
        assertEquals(5, spanCountInWindow());
        // The flag goes into the default shared preferences, which the grid built next reads,
        // giving back the 3 asked for.
        PreferenceManager.getDefaultSharedPreferences(Robolectric.setupActivity(Activity.class))
                .edit().putBoolean("column_fitting_enabled", false).commit();
        assertEquals(3, spanCountInWindow());
    }
}
