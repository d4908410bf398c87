/*
 * Checks personalization tags for each user. tagsOf() initializes, sets the user id and reads the
 * "u" payload before asking for tags, because StandInServer answers gettags with the tags of the
 * last uid it saw for the app. The query helpers then answer from that fetched set, so they are
 * only checked after tagsOf(). The server's data is expected to give alice sports and premium, and
 * bob no tags.
 */
package com.valravik.android.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valravik.android.PyzeIdentity;
import com.valravik.android.SdkTestCase;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class TagsTest extends SdkTestCase {

    private HashSet<String> tagsOf(String uid) {
        init();
        PyzeIdentity.setUserIdentifer(uid);
        payload("u");
        // A one-slot array lets the callback hand the set back to this method.
        final HashSet<String>[] received = new HashSet[1];
        PyzePersonalizationIntelligence.getTags(tags -> received[0] = tags);
        await(() -> received[0] != null);
        return received[0];
    }

    @Test
    public void tagsOfTheUserAnswerTheQueries() {
        assertEquals(new HashSet<>(Arrays.asList("sports", "premium")), tagsOf("alice"));
        assertTrue(PyzePersonalizationIntelligence.isTagSet("sports"));
        assertFalse(PyzePersonalizationIntelligence.isTagSet("news"));
        assertTrue(PyzePersonalizationIntelligence.areAnyTagsSet(new String[] {"news", "premium"}));
        assertFalse(PyzePersonalizationIntelligence.areAnyTagsSet(new String[] {"news"}));
        assertTrue(PyzePersonalizationIntelligence.areAllTagsSet(new String[] {"sports", "premium"}));
        assertFalse(PyzePersonalizationIntelligence.areAllTagsSet(new String[] {"sports", "news"}));
    }

    @Test
    public void aUserWithoutTagsGetsAnEmptySet() {
        assertTrue(tagsOf("bob").isEmpty());
        assertFalse(PyzePersonalizationIntelligence.isTagSet("sports"));
        assertFalse(PyzePersonalizationIntelligence.areAnyTagsSet(new String[] {"sports"}));
        // With no tags held, even an empty query answers false.
        assertFalse(PyzePersonalizationIntelligence.areAllTagsSet(new String[] {}));
    }
}
