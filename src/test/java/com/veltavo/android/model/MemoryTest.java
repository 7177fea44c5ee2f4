/*
 * A single Robolectric test that the Memory copy constructor carries over the visibility, the
 * Facebook-share flag, the pending media and the pending user id. It checks the pending media only
 * for being non-null, not for being the same object or an equal copy.
 */
package com.veltavo.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryTest {

    /** The timeline cache stores such copies of its items. */
    @Test
    public void aCopyKeepsHowThePostIsShared() {
        Memory post = new Memory();
        post.setVisibility("friends");
        post.setFacebookShare(true);
        post.setPendingMedia(new PendingMedia());
        post.setPendingUserId(7);

        Memory copy = new Memory(post);

        assertEquals("friends", copy.getVisibility());
        assertTrue(copy.isFacebookShare());
        assertTrue(copy.getPendingMedia() != null);
        assertEquals(7, copy.getPendingUserId());
    }
}
