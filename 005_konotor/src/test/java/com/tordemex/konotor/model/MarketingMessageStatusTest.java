/*
 * Checks that MarketingMessageStatus equality and hashCode depend on the marketing id and user id
 * alone, ignoring the seen, delivered and clicked flags, so a HashSet keeps one entry per pair.
 */
package com.tordemex.konotor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** Equality and hash of a marketing status: the (marketingId, userId) pair alone decides them. */
public class MarketingMessageStatusTest {

    @Test
    public void sameIds_areEqual_whateverTheFlags() {
        MarketingMessageStatus delivered = status(5, 7).delivered(1).build();
        MarketingMessageStatus clicked = status(5, 7).delivered(1).seen(1).clicked(1).build();

        assertEquals(delivered, clicked);
        assertEquals(delivered.hashCode(), clicked.hashCode());
        // Worked through: 31 * 1 + 5 is 36, 36 * 31 is 1116, and adding 7 gives 1123.
        assertEquals(1123, delivered.hashCode()); // 31 * (31 * 1 + 5) + 7, as the comment works it out
        Set<MarketingMessageStatus> reported = new HashSet<>();
        reported.add(delivered);
        reported.add(clicked);
        // The second add finds an equal element and leaves the set unchanged.
        assertEquals(1, reported.size());
    }

    @Test
    public void otherId_otherType_orNull_areNotEqual() {
        MarketingMessageStatus status = status(5, 7).build();

        assertNotEquals(status, status(6, 7).build());
        assertNotEquals(status, status(5, 8).build());
        assertNotEquals(status, null);
        assertNotEquals(status, "5");
        long big = 1L << 32; // the high half of each id counts too
        // (int) (1L << 32) is 0, so a hash that only cast each id to int would give these two the
        // same value.
        assertNotEquals(status(big, 7).build().hashCode(), status(0, 7).build().hashCode());
    }

    private static MarketingMessageStatus.Builder status(long marketingId, long userId) {
        return new MarketingMessageStatus.Builder().marketingId(marketingId).userId(userId);
    }
}
