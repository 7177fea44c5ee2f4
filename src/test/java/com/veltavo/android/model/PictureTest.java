/*
 * Checks that Picture ranks its images by area regardless of list order. The areas are 1280×960 =
 * 1,228,800, then 640×480 = 307,200, then 160×120 = 19,200. A picture with a single image returns
 * that image as its largest.
 */
package com.veltavo.android.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    @Test
    public void theLargestImageIsTheOneWithTheMostAreaAndAnUploadedPictureHasItsOnlyImage() {
        Image small = new Image(null, "https://img.example/s.jpg", 160, 120);
        Image large = new Image(null, "https://img.example/l.jpg", 1280, 960);
        Image medium = new Image(null, "https://img.example/m.jpg", 640, 480);

        assertEquals(large, new Picture(1, Arrays.asList(small, large, medium)).getLargestImage());
        // Ranks count from zero, so rank 1 is the second largest image, medium.
        assertEquals(medium, new Picture(1, Arrays.asList(small, large, medium)).getNthLargestImage(1));
        // as the server stores an upload: one size
        assertEquals(small, new Picture(2, Collections.singletonList(small)).getLargestImage());
    }
}
