/*
 * The README's start run: starts MainActivity under Robolectric (its host here) against the MusicServer stand-in
 * loaded with stubs/server/catalogue.txt, types the query given as -Dquery into the search field, submits it and
 * prints the rows that each of the three pages shows.
 */
package musicserver;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.evrarex.hidden.spy.camera.detector.MainActivity;
import com.evrarex.hidden.spy.camera.detector.Music;
import com.evrarex.hidden.spy.camera.detector.R;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        MusicServer server = new MusicServer(Paths.get(System.getProperty("catalogue", "stubs/server/catalogue.txt")));
        Host.pointAppAt(server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText search = activity.findViewById(R.id.et_search);
        search.setText(System.getProperty("query", ""));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        final List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        Host.idleUntil(() -> {
            for (Fragment page : pages) {
                if (((SwipeRefreshLayout) page.getView().findViewById(R.id.swipe)).isRefreshing()) {
                    return false;
                }
            }
            return true;
        });
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pages.size(); i++) {
            ListAdapter rows = ((ListView) pages.get(i).getView().findViewById(R.id.listview)).getAdapter();
            System.out.println("== " + pager.getAdapter().getPageTitle(i) + ": " + rows.getCount() + " rows");
            for (int r = 0; r < rows.getCount(); r++) {
                Music m = (Music) rows.getItem(r);
                System.out.println(m.getSongname() + " | " + m.getArtistname() + " | " + m.getTime());
            }
        }
        server.stop();
    }
}
