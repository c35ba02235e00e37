package comp9313.ass4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the program as a user starts it, in a JVM of its own since main ends in System.exit.
public class SetSimJoinTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int run(File in, File out) throws Exception {
		File log = new File(tmp.getRoot(), "log");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"comp9313.ass4.SetSimJoin", in.getPath(), out.getPath(), "0.5", "2").redirectErrorStream(true).redirectOutput(log).start();
		return p.waitFor();
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static List<String> part(String folder) throws Exception {
		return Files.readAllLines(new File(folder, "part-r-00000").toPath());
	}

	@Test
	public void joinsRecordsWhateverTheOrderOfTheirItems() throws Exception {
		// Two files make two map tasks in one JVM; records 1 and 4 share no token in their first two items as written.
		File in = tmp.newFolder("in");
		write(new File(in, "a"), "1 3 2 6\n4 5 6 2\n");
		write(new File(in, "b"), "0 6 1 5 4\n2 4 5 6\n3 4 6 1\n5 5 3\n");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, run(in, out));
		assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6"), part(out + "OPTO"));
		assertEquals(Arrays.asList("(0,2)\t0.75", "(0,3)\t0.75", "(1,4)\t0.5", "(2,3)\t0.5", "(2,4)\t0.5"), part(out.getPath()));
	}

	@Test
	public void stopsWhenAJobFails() throws Exception {
		// The order job skips record ids, so only the BK job fails on this one.
		File in = tmp.newFolder("in");
		write(new File(in, "a"), "0 1 2\n1 1 2\nx 3 4\n");
		File out = new File(tmp.getRoot(), "out");
		assertNotEquals(0, run(in, out));
		assertFalse(out.exists());
	}

	@Test
	public void refusesAnExistingOutputFolder() throws Exception {
		File in = tmp.newFolder("in");
		write(new File(in, "a"), "0 1 2\n1 2 1\n");
		File out = tmp.newFolder("out");
		write(new File(out, "kept"), "mine\n");
		assertNotEquals(0, run(in, out));
		assertEquals(Arrays.asList("kept"), Arrays.asList(out.list()));
		assertEquals(Arrays.asList("mine"), Files.readAllLines(new File(out, "kept").toPath()));
	}
}
