/*
 * Checks that the shared setter calls every registered listener once with the first status sent.
 * It then drops them, so the second sendCallback reaches nobody.
 */
package com.lansano.otpublisherssdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OneTrustDataDownloadListenerSetterTest {

    @Test
    public void eachListenerIsCalledOnceThenForgotten() {
        List<String> heard = new ArrayList<>();
        OneTrustDataDownloadListenerSetter setter = OneTrustDataDownloadListenerSetter.getInstance();
        setter.setOtPrefetchListener(status -> heard.add("first " + status.getMessage()));
        setter.setOtPrefetchListener(status -> heard.add("second " + status.getMessage()));

        setter.sendCallback(new DownloadCompleteStatus(1, "one"));
        setter.sendCallback(new DownloadCompleteStatus(1, "two"));

        // Sorting makes the check independent of the order in which the listeners are called.
        heard.sort(null);
        assertEquals(List.of("first one", "second one"), heard);
    }
}
