/*
 * Checks two edge cases of the join's helper types: the partitioner must put a negative token into
 * a valid partition, and a RecordPair must keep its id and a very long item string through a write
 * and readFields round trip.
 */
package comp9313.ass4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.apache.hadoop.io.IntWritable;
import org.junit.Test;

import comp9313.ass4.SetSimJoin.RecordPair;
import comp9313.ass4.SetSimJoin.SameItemPartitioner;

public class SetSimJoinRulesTest {
	@Test
	public void partitionOfANegativeTokenIsInRange() {
		// With -7, a plain Java remainder would give -1, an invalid partition.
		int partition = new SameItemPartitioner().getPartition(new IntWritable(-7), null, 3);
		assertTrue(partition >= 0 && partition < 3);
	}

	@Test
	public void recordPairCarriesItemsPastSixtyFourKilobytes() throws Exception {
		StringBuilder items = new StringBuilder();
		// Stops at the first length over 65535, the most bytes writeUTF can hold in one string;
		// 9363 appends of seven characters give 65541.
		while (items.length() <= 65535) {
			items.append("12345, ");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new RecordPair(7, items.toString()).write(new DataOutputStream(bytes));
		RecordPair back = new RecordPair();
		back.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(7, back.getRecordId());
		assertEquals(items.toString(), back.getRecordItems());
	}
}
