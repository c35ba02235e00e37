/*
 * Finds every pair of records whose ratio of shared items to distinct items reaches a threshold,
 * using three MapReduce jobs that main runs one after another. The first job counts each token
 * over the whole input and writes the tokens in ascending order of frequency, one per line. The
 * second job's mappers load that order, sort each record by it and emit the record under each
 * token of its prefix. Its reducers compare the records that share a token and write the
 * qualifying pairs with the smaller id first. The third job groups those lines by id pair and
 * keeps one similarity for each pair.
 */
package comp9313.ass4;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class SetSimJoin {
	/**
	 * Sends each record to the reducer of every token in its prefix, so records sharing a prefix
	 * token are compared in the same reduce call.
	 */
	public static class BKMapper extends Mapper<Object, Text, IntWritable, RecordPair> {
		// Each token's place in the global order written by the OPTO job, read once per task
		private HashMap<Integer, Integer> token_order = new HashMap<Integer, Integer>();
		
		public void setup(Context context) throws IOException, InterruptedException {
			Configuration conBKMap = context.getConfiguration();
			Path order_path = new Path(conBKMap.get("order"), "part-r-00000");
			FileSystem fs = order_path.getFileSystem(conBKMap);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(order_path)));
			String line;
			while ((line = reader.readLine()) != null) {
				// The size before the put is the token's position, so the first line (the rarest
				// token) gets 0, the next 1, and so on. Reading only part-r-00000 works because
				// the OPTO job runs one reducer.
				token_order.put(Integer.parseInt(line), token_order.size());
			}
			reader.close();
		}
		
		// Input: Record-Id Index Index ...
		public void map(Object key, Text value, Context context ) throws IOException, InterruptedException {
			StringTokenizer itr = new StringTokenizer(value.toString(), " ");
			// The first field is the record id and every later field is an item.
			int record_id = Integer.parseInt(itr.nextToken());
			List<Integer> record_items = new ArrayList<Integer>();
			while (itr.hasMoreTokens()) {
				record_items.add(Integer.parseInt(itr.nextToken()));
			}
			
			// retrieve the arguments
			Configuration conBKMap = context.getConfiguration();
			double threshold = Double.parseDouble(conBKMap.get("threshold"));
			
			// Items in the global order, so that similar records share a prefix token
			Collections.sort(record_items, new itemComparator(token_order));
			
			// Calculate the prefix length
			int prefix_length = (int) (record_items.size() - Math.ceil(record_items.size() * threshold) + 1);
			// Output: <index, <record_id, record_all_items> >
			List<Integer> p = record_items.subList(0, prefix_length);
			// The prefix holds size − ceil(size × threshold) + 1 tokens: with 5 items and
			// threshold 0.8 that is 5 − 4 + 1 = 2, so only the two rarest items are used as keys.
			for (Integer token: p){
				// The whole sorted list travels as its toString text, such as "[3, 1, 7]", which
				// the reducer parses back.
				context.write(new IntWritable(token), new RecordPair(record_id, record_items.toString()));
			}	
		}
	}
	
	public static class BKReducer extends Reducer<IntWritable, RecordPair, Text, DoubleWritable> {
		
		// Input: Key: token, Value: List(<RecordId, Record_items>) 
		public void reduce(IntWritable key, Iterable<RecordPair> values, Context context) throws IOException, InterruptedException {
						
			// All values are kept in memory because each record must be compared with every other
			// one, and the Iterable can be walked only once.
			List<RecordPair> rs = new ArrayList<RecordPair>();
			
			// retrieve the arguments
			Configuration conBKRed = context.getConfiguration();
			double threshold = Double.parseDouble(conBKRed.get("threshold"));
			
			// Hadoop reuses the value object, so each record is copied
			for(RecordPair ps : values)	{					
				rs.add(new RecordPair(ps));
			}
			
			// j starts at i + 1, so each unordered pair is compared once. Parsing strips the
			// brackets, removes spaces and splits on commas, turning "[3, 1, 7]" into "3", "1",
			// "7".
			for (int i = 0; i < rs.size() - 1; i++)	{
				List<String> rs_i_list = new ArrayList<String>(
						Arrays.asList(rs.get(i).getRecordItems().substring(1, rs.get(i).getRecordItems().length()-1).replaceAll(" ","").split(",")));
				for (int j = i+1; j < rs.size(); j++) {					
					List<String> rs_j_list = new ArrayList<String>(
							Arrays.asList(rs.get(j).getRecordItems().substring(1, rs.get(j).getRecordItems().length()-1).replaceAll(" ","").split(",")));
					// For [1,2,3] and [2,3,4] the intersection is 2 and the union is 4, giving
					// 0.5.
					double sim = (double) intersection(rs_i_list, rs_j_list) / union(rs_i_list, rs_j_list);
					if (sim >= threshold) {
						// The smaller id always goes first, so a pair found under several shared
						// tokens yields identical keys for the last job to collapse.
						if (rs.get(i).getRecordId() < rs.get(j).getRecordId()) {
							context.write(new Text(rs.get(i).getRecordId() + "\t" + rs.get(j).getRecordId()), new DoubleWritable(sim));
						} else {
							context.write(new Text(rs.get(j).getRecordId() + "\t" + rs.get(i).getRecordId()), new DoubleWritable(sim));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Serialized as two ints in a fixed order. compareTo sorts by the first id, then the second,
	 * so equal pairs group together in the shuffle and output comes out in ascending id order.
	 */
	public static class IdPair implements Writable, WritableComparable<IdPair> {
		private int id_1;
		private int id_2;
		
		public IdPair() {
		}
		
		public IdPair(int id_1, int id_2) {
			set(id_1, id_2);
		}
		
		public void set(int id_1, int id_2) {
			this.id_1 = id_1;
			this.id_2 = id_2;
		}
		
		public int getId1() {
			return id_1;
		}
		
		public int getId2() {
			return id_2;
		}
		
		@Override
		public void readFields(DataInput in) throws IOException {
			id_1 = in.readInt();
			id_2 = in.readInt();
		}
		
		@Override
		public void write(DataOutput out) throws IOException {
			out.writeInt(id_1);
			out.writeInt(id_2);
		}
		
		@Override
		public int compareTo(IdPair o) {
			if (this.id_1 != o.getId1()) {
				return this.id_1 < o.getId1() ? -1 : 1;
			} else if (this.id_2 != o.getId2()) {
				return this.id_2 < o.getId2() ? -1 : 1;
			} else {
				return 0;
			}
		}	
		
	}
	
	public static class OPTOMapper extends Mapper<Object, Text, IntWritable, IntWritable> {
		/**
		 * This map belongs to the mapper instance, so it collects counts across every map call of
		 * its own task only and is emitted once in cleanup.
		 */
		private HashMap<Integer, Integer> token_count = new HashMap<Integer, Integer>();
		
		// Counts token frequencies locally, skipping the record id
		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			StringTokenizer itr = new StringTokenizer(value.toString(), " ");
			itr.nextToken();
			while (itr.hasMoreTokens()) {
				int term = Integer.parseInt(itr.nextToken());
				if (token_count.containsKey(term)) {
					int count = token_count.get(term) + 1;
					token_count.put(term, count);
					continue;
				}
				token_count.put(term, 1);
			}
		}
		
		/**
		 * Emits this task's partial counts once, after all its map calls; OPTOReducer adds them
		 * up.
		 */
		public void cleanup(Context context) throws IOException, InterruptedException {
			for (Map.Entry<Integer, Integer> entry : token_count.entrySet()) {
				context.write(new IntWritable(entry.getKey()), new IntWritable(entry.getValue()));
			}
		}
	}
	
	public static class OPTOReducer extends Reducer<IntWritable, IntWritable, IntWritable, NullWritable> {
		/**
		 * Holds each token's total from every reduce call of the task until cleanup sorts them.
		 * The result is a single global order only because main gives this job one reducer.
		 */
		private static HashMap<Integer, Integer> token_count = new HashMap<Integer, Integer>();
		
		public void reduce(IntWritable key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
			int sum = 0;
			for (IntWritable val : values) {
				sum += val.get();
			}
			token_count.put(key.get(), sum);
		}
		
		// Output tokens ordered by ascending frequency
		public void cleanup(Context context) throws IOException, InterruptedException {
			// Ties in frequency are broken by the smaller token id: counts {5:2, 3:2, 9:1} are
			// written as 9, 3, 5.
			HashMap<Integer, Integer> sorted_token_count = sortByValue(token_count);
			for (Map.Entry<Integer, Integer> entry : sorted_token_count.entrySet()) {
				context.write(new IntWritable(entry.getKey()), NullWritable.get());
			}
		}
	}
	
	/**
	 * The same IdPair and Text objects are reused for every record, because context.write
	 * serializes them when it is called.
	 */
	public static class RDMapper extends Mapper<Object, Text, IdPair, Text> {
		private IdPair idPair = new IdPair();
		private Text sim = new Text();
		private int id_1;
		private int id_2;

		// Input: Id1	Id2	Sim
		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
				
			// The BK job writes key, tab, value, and its key already holds a tab, so each line
			// has three tab-separated fields.
			StringTokenizer itr = new StringTokenizer(value.toString(), "\t");
			id_1 = Integer.parseInt(itr.nextToken());
			id_2 = Integer.parseInt(itr.nextToken());
			// The similarity is passed on as text, so it is written exactly as the BK job
			// formatted it.
			sim.set(itr.nextToken());
			idPair.set(id_1, id_2);
			context.write(idPair, sim);
		}
	}
	
	/**
	 * Every copy of a pair was computed from the same two item lists, so the first value stands
	 * for them all. The key is written as "(id1,id2)".
	 */
	public static class RDReducer extends Reducer<IdPair, Text, Text, Text> {
		
		public void reduce(IdPair key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
				
			Iterator<Text> iterator = values.iterator();
			if(iterator.hasNext()) {
				Text val = iterator.next();
				context.write(new Text("(" + key.getId1() + "," + key.getId2() + ")"), val);
			}
		}
	}

	
	public static class SameItemPartitioner extends Partitioner<IntWritable, RecordPair> {
		
		@Override
		public int getPartition(IntWritable key, RecordPair value, int numPartitions) {
			// Masking the sign bit keeps the index non-negative. IntWritable's hash is its int
			// value, so token 7 with 3 partitions goes to partition 1.
			return (key.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}
	
	/**
	 * Orders tokens by their position in the given map, so rarer tokens come first. A token
	 * missing from the map gives null, and compare then throws a NullPointerException.
	 */
	public static class itemComparator implements Comparator<Integer> {		
		private Map<Integer, Integer> sortOrder;
		public itemComparator(Map<Integer, Integer> sortOrder) {
			this.sortOrder = sortOrder;
		}
		@Override
		public int compare(Integer i1, Integer i2) {
			Integer order1 = sortOrder.get(i1);
			Integer order2 = sortOrder.get(i2);
			return order1.compareTo(order2);
		}	
	}
	
	public static String OUT = "output";
	public static String IN = "input";

	/**
	 * Sorts by count, then by key, and returns a LinkedHashMap, whose iteration follows that
	 * sorted insertion order.
	 */
	private static HashMap<Integer, Integer> sortByValue(
	HashMap<Integer, Integer> unsortMap) {
	
	// 1. Convert Map to List of Map entries
		List<Map.Entry<Integer, Integer> > list = 
		new LinkedList<Map.Entry<Integer, Integer> >(
				unsortMap.entrySet());
	
	// 2. Sort list with Collections.sort(), provide a custom Comparator
		Collections.sort(list, new Comparator<Map.Entry<Integer, Integer> >(){
			public int compare(Map.Entry<Integer, Integer> o1,
                                   Map.Entry<Integer, Integer> o2)
			{
				if (!o1.getValue().equals(o2.getValue())) {
					return o1.getValue().compareTo(o2.getValue());
				} else {
					return o1.getKey().compareTo(o2.getKey());
				}
			}
		});
	
	// 3. Loop the sorted list and put it into a new insertion order Map LinkedHashMap
	HashMap<Integer, Integer> sortedMap = 
		new LinkedHashMap<Integer, Integer>();
	for (Map.Entry<Integer, Integer> entry : list) {
		sortedMap.put(entry.getKey(), entry.getValue());
	}

	return sortedMap;
	}
	
	/**
	 * Counts each element of list1 that occurs in list2, so an element repeated in list1 counts
	 * each time. contains scans the whole list, so the cost is the product of the two sizes.
	 */
	public static int intersection(List<String> list1, List<String> list2) {
		List<String> list = new ArrayList<String>();
		
		for (String t : list1) {
			if (list2.contains(t)) {
				list.add(t);
			}
		}
		return list.size();
	}
	
	/**
	 * Counts distinct strings across both lists, so values that appear in both or repeat count
	 * once.
	 */
	public static int union(List<String> list1, List<String> list2) {
		
		Set<String> set = new HashSet<String>();
		
		set.addAll(list1);
		set.addAll(list2);
		
		return set.size();
	}

	
	/**
	 * Carries a record id with its item list from the BK job's mapper to its reducer.
	 */
	public static class RecordPair implements Writable {
		private int record_id;
		private String record_items;
		
		public RecordPair() {
		}
		
		public RecordPair(RecordPair rp) {
			set(rp.getRecordId(), rp.getRecordItems());
		}
		
		public RecordPair(int record_id, String record_items) {
			set(record_id, record_items);
		}
		
		public void set(int record_id, String record_items) {
			this.record_id = record_id;
			this.record_items = record_items;
		}
		
		public int getRecordId() {
			return record_id;
		}
		
		public String getRecordItems() {
			return record_items;
		}
		
		@Override
		public void readFields(DataInput in) throws IOException {
			record_id = in.readInt();
			// Reads the fields in the same order write uses: an int, then a length-prefixed string
			// from Text.writeString.
			record_items = Text.readString(in);
		}
		
		@Override
		public void write(DataOutput out) throws IOException {
			out.writeInt(record_id);
			Text.writeString(out, record_items);
		}
	}
	
	/**
	 * Arguments are input path, output path, threshold and number of BK reducers, in that order.
	 */
	public static void main(String[] args) throws Exception {
		
		IN = args[0];
		OUT = args[1];
		double threshold = Double.parseDouble(args[2]);
		int num_reducer = Integer.parseInt(args[3]);
		
		String input = IN;
		// The first job writes the tokens in ascending order of frequency to the output path with
		// "OPTO" appended, one reducer making them one global list.
		String output = OUT + "OPTO";
		
		Configuration confStage_1 = new Configuration();
		Job jobStage_1 = Job.getInstance(confStage_1, "OPTO");
		jobStage_1.setJarByClass(SetSimJoin.class);
		jobStage_1.setMapperClass(OPTOMapper.class);
		jobStage_1.setReducerClass(OPTOReducer.class);
		// One reducer puts every token in one sorted file, which BKMapper reads as part-r-00000.
		jobStage_1.setNumReduceTasks(1);
		jobStage_1.setMapOutputKeyClass(IntWritable.class);
		jobStage_1.setMapOutputValueClass(IntWritable.class);
		jobStage_1.setOutputKeyClass(IntWritable.class);
		jobStage_1.setOutputValueClass(NullWritable.class);
		FileInputFormat.addInputPath(jobStage_1, new Path(input));
		FileOutputFormat.setOutputPath(jobStage_1, new Path(output));
		if (!jobStage_1.waitForCompletion(true)) {
			System.exit(1);
		}
		
		// The BK job writes to the output path with "BK" appended, and the last job reads
		// from there.
		output = OUT + "BK";
		
		Configuration confStage_2 = new Configuration();
		// setDouble stores the threshold as a string, which the mapper and reducer read back with
		// Double.parseDouble.
		confStage_2.setDouble("threshold", threshold);
		// So does the folder of the token order, under the key "order".
		confStage_2.set("order", OUT + "OPTO");
		Job jobStage_2 = Job.getInstance(confStage_2, "BK");
		jobStage_2.setJarByClass(SetSimJoin.class);
		jobStage_2.setMapperClass(BKMapper.class);
		// Tokens are sent to reducers by their own value, so all records listed under one token
		// meet in the same reduce call.
		jobStage_2.setPartitionerClass(SameItemPartitioner.class);
		jobStage_2.setReducerClass(BKReducer.class);
		jobStage_2.setNumReduceTasks(num_reducer);
		jobStage_2.setMapOutputKeyClass(IntWritable.class);
		jobStage_2.setMapOutputValueClass(RecordPair.class);
		jobStage_2.setOutputKeyClass(Text.class);
		jobStage_2.setOutputValueClass(DoubleWritable.class);
		FileInputFormat.addInputPath(jobStage_2, new Path(input));
		FileOutputFormat.setOutputPath(jobStage_2, new Path(output));
		if (!jobStage_2.waitForCompletion(true)) {
			System.exit(1);
		}
		
		// The third job reads the BK job's lines and writes the final pairs to the output path
		// itself.
		input = output;
		output = OUT;
		
		Configuration confStage_3 = new Configuration();
		// No reducer count is set, so this job uses the configured default.
		Job jobStage_3 = Job.getInstance(confStage_3, "Remove Duplicates");
		jobStage_3.setJarByClass(SetSimJoin.class);
		jobStage_3.setMapperClass(RDMapper.class);
		jobStage_3.setReducerClass(RDReducer.class);
		jobStage_3.setMapOutputKeyClass(IdPair.class);
		jobStage_3.setMapOutputValueClass(Text.class);
		jobStage_3.setOutputKeyClass(Text.class);
		jobStage_3.setOutputValueClass(DoubleWritable.class);
		
		FileInputFormat.addInputPath(jobStage_3, new Path(input));
		FileOutputFormat.setOutputPath(jobStage_3, new Path(output));
		// The process exit code reflects the last job; a failure in either earlier job has already
		// exited with 1.
		System.exit(jobStage_3.waitForCompletion(true) ? 0 : 1);
	}
	
}
