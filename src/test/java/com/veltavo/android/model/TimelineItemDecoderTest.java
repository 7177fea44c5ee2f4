/*
 * Checks TimelineItemDecoder. An item uses its own embedded "event" when it has one and otherwise
 * takes the event the caller passes. A memory item exposes its memory as the item. A tweet item
 * decodes its links, photo sizes and video variants only when those sections are present.
 */
package com.veltavo.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.veltavo.android.model.twitter.ExtendedEntities;
import com.veltavo.android.model.twitter.Media;
import com.veltavo.android.model.twitter.Url;
import com.veltavo.android.model.twitter.Variant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimelineItemDecoderTest {

    /**
     * These are the tweet fields shared by the tests. The string ends with a comma so that a test
     * can append text and further fields before the closing brace.
     */
    private static final String TWEET = "'id':9001,'datetime':'2019-10-05 22:10:00',"
            + "'profile_image_url':'https://img.example/p.png','username':'calgary','name':'Calgary',";

    /**
     * The fallback event has id 1, so a test can tell which event was used: the embedded 88 or
     * this caller's 1.
     */
    private static Event callersEvent() throws Exception {
        return EventDecoder.decode(new JSONObject("{'id':1,'type':'special_event','datetime':'2019-10-05 23:00:00'}"));
    }

    @Test
    public void aMemoryItemUsesItsEmbeddedEvent() throws Exception {
        TimelineItem item = TimelineItemDecoder.decode(new JSONObject("{'id':5,'type':'memory',"
                + "'datetime':'2019-10-05 22:00:00','event':{'id':88,'type':'game','datetime':'2019-10-05 23:00:00'},"
                + "'memory':{'id':40,'pictures':[],'share_url':'https://share.example/40','datetime':'2019-10-05 22:00:00',"
                + "'user':{'id':3,'name':'Ann','num_friends':0,'created':'2019-01-01 00:00:00'},'message':'Go!',"
                + "'num_comments':0,'visibility':'public','comments':[],'num_likes':2}}"), callersEvent());
        // The embedded event (88) wins over the caller's event (1).
        assertEquals(88, item.getEvent().getId());
        // For a memory item, getItem returns the same Memory object as getMemory.
        assertSame(item.getMemory(), item.getItem());
        assertEquals("Go!", item.getMemory().getMessage());
        assertEquals("Ann", item.getMemory().getUser().getName());
        assertNull(item.getTweet());
    }

    @Test
    public void anItemWithoutAnEventTakesTheCallersAndATweetWithoutEntitiesHasNone() throws Exception {
        TimelineItem item = TimelineItemDecoder.decode(new JSONObject("{'id':6,'type':'home_team_tweet',"
                + "'datetime':'2019-10-05 22:10:00','tweet':{" + TWEET + "'text':'Kickoff'}}"), callersEvent());
        // With no "event" key in the JSON, the caller's event with id 1 is used.
        assertEquals(1, item.getEvent().getId());
        assertEquals("Kickoff", item.getTweet().getText());
        // When entities and extended_entities are absent, they decode to null rather than to empty
        // lists.
        assertNull(item.getTweet().getEntities());
        assertNull(item.getTweet().getExtendedEntities());
    }

    @Test
    public void aTweetReadsItsLinksPhotoSizesAndVideoVariants() throws Exception {
        // The caller's event is null here, since this test only looks at the decoded tweet.
        Tweet tweet = TimelineItemDecoder.decode(new JSONObject("{'id':7,'type':'away_team_tweet',"
                + "'datetime':'2019-10-05 22:10:00','tweet':{" + TWEET + "'text':'Recap https://t.co/a https://t.co/m',"
                + "'entities':{'urls':[{'url':'https://t.co/a','expanded_url':'https://news.example/recap',"
                + "'display_url':'news.example/recap','indices':[6,20]}],"
                + "'media':[{'url':'https://t.co/m','expanded_url':'https://x.example/p/1','display_url':'pic.x.example/1',"
                + "'indices':[21,35],'type':'photo','media_url_https':'https://pbs.example/media/1.jpg',"
                + "'sizes':{'thumb':{'w':150,'h':150},'large':{'w':2048,'h':1365}}}]},"
                + "'extended_entities':{'media':[{'display_url':'pic.x.example/1','expanded_url':'https://x.example/p/1',"
                + "'id':'55','media_url':'http://pbs.example/t/1.jpg','media_url_https':'https://pbs.example/t/1.jpg',"
                + "'type':'video','url':'https://t.co/m','video_info':{'aspect_ratio':[16,9],'duration_millis':30000,"
                + "'variants':[{'content_type':'application/x-mpegURL','url':'https://v.example/1.m3u8'},"
                + "{'bitrate':832000,'content_type':'video/mp4','url':'https://v.example/1.mp4'}]}}]}}}"),
                null).getTweet();

        Url link = tweet.getEntities().getUrls().get(0);
        assertEquals(6, link.getBegin());
        assertEquals(20, link.getEnd());
        assertEquals("news.example/recap", link.getDisplayUrl());

        Media photo = tweet.getEntities().getMedias().get(0);
        assertEquals("https://x.example/p/1", photo.getUrl().getExpandedUrl());
        // The large image URL is media_url_https with ":large" appended. Its width, 2048, comes
        // from sizes.large.w.
        assertEquals("https://pbs.example/media/1.jpg:large", photo.getLargeImage().getSourceURL());
        assertEquals(2048, photo.getLargeImage().getWidth());
        // The sizes block holds only thumb and large, and thumb is not used as the small image, so
        // no small image exists.
        assertNull(photo.getSmallImage());

        ExtendedEntities video = tweet.getExtendedEntities().get(0);
        assertEquals(30000, video.getVideoInfo().getDurationMillis());
        Variant stream = video.getVideoInfo().getVariants().get(0);
        // Variants keep their JSON order. The HLS stream has no bitrate field and reads as 0,
        // while the mp4 keeps 832000.
        assertEquals(0, stream.getBitrate());
        assertEquals(832000, video.getVideoInfo().getVariants().get(1).getBitrate());
    }
}
