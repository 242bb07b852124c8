/*
 * Each test builds its object directly and calls it without the network, so a failure points at
 * one rule rather than at a screen.
 */
package com.evrarex.hidden.spy.camera.detector;

import static org.junit.Assert.assertEquals;

import com.evrarex.hidden.spy.camera.detector.adapter.KGAdapter;
import com.evrarex.hidden.spy.camera.detector.adapter.KWAdapter;

import java.util.Collections;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: time format, KG key, paging numbers and when a list asks for more. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void formatTimeIsTheSameInEveryTimeZone() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // If formatTime used the default zone, this zone's half-hour offset would shift the
            // minutes. 215000 ms is 3 min 35 s, so "03:35" shows that UTC is used.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertEquals("03:35", Utils.formatTime("mm:ss", 215000));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void kgKeyIsLowercaseMd5OfHashAndSalt() {
        // A fixed expected digest checks both the salt and the zero-padded lowercase hex format.
        assertEquals("b54b45a6f454b7c75380b818f33fc453", Utils.getKey("ABC123"));
    }

    @Test
    public void pageNumbersFollowEachSourceAndStartOverOnClear() {
        KGAdapter kg = new KGAdapter(RuntimeEnvironment.getApplication());
        KWAdapter kw = new KWAdapter(RuntimeEnvironment.getApplication());
        assertEquals(1, kg.getPageNo());
        assertEquals(0, kw.getPageNo());
        // One page each moves KG from 1 to 2 and KW from 0 to 1, and clear() puts both back.
        kg.addPage(Collections.singletonList(new Music()));
        kw.addPage(Collections.singletonList(new Music()));
        assertEquals(2, kg.getPageNo());
        assertEquals(1, kw.getPageNo());
        kg.clear();
        kw.clear();
        assertEquals(1, kg.getPageNo());
        assertEquals(0, kw.getPageNo());
    }

    @Test
    public void listAsksForMoreOnceUntilLoadCompletes() {
        AutoLoadListView list = new AutoLoadListView(RuntimeEnvironment.getApplication(), null);
        final int[] loads = {0};
        list.setOnLoadListener(new AutoLoadListView.OnLoadListener() {
            @Override
            public void onLoad() {
                loads[0]++;
            }
        });
        // An empty list does not load, and rows 0 to 4 of 10 don't reach the end. Then 5 + 5 >= 10
        // loads once, and isLoading holds back the repeat until onLoadComplete().
        list.onScroll(list, 0, 0, 0);
        list.onScroll(list, 0, 5, 10);
        assertEquals(0, loads[0]);
        list.onScroll(list, 5, 5, 10);
        list.onScroll(list, 5, 5, 10);
        assertEquals(1, loads[0]);
        list.onLoadComplete();
        list.onScroll(list, 5, 5, 10);
        assertEquals(2, loads[0]);
    }
}
