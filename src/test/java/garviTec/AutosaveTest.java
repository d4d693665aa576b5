package garviTec;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

/**
 * Job 14: the autosave timer writes autosave.dat into the working directory, so it runs in a child
 * JVM (this class's main) whose working directory is a temporary folder.
 */
public class AutosaveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** In the child: a cell on a disk, then the autosave timer fires at once instead of in 10 minutes. */
	public static void main(String[] args) throws Exception {
		Tracker t = Drive.open(new File(args[0]), false);
		Drive.add(t, Gui.centre(1, 0), 0);
		File saved = new File("autosave.dat");
		int every = t.autosaver.getDelay();
		t.autosaver.setInitialDelay(0);
		t.autosaver.restart();
		for (int i = 0; i < 200 && saved.length() == 0; i++)
			Thread.sleep(50);
		Thread.sleep(300);
		t.dispose();
		System.exit(every == 10 * 60 * 1000 && t.running == false ? 0 : 3);
	}

	@Test
	public void autosavesTheCellsIntoTheWorkingDirectory() throws Exception {
		File frames = Gui.frames(tmp.newFolder("f"), 3, 160, 120);
		File dir = tmp.newFolder("cwd");
		String cp = new File(Tracker.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
				+ new File(AutosaveTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
				AutosaveTest.class.getName(), frames.getPath()).directory(dir).inheritIO().start();
		assertEquals(0, p.waitFor());
		List<String> lines = Files.readAllLines(new File(dir, "autosave.dat").toPath());
		assertEquals("0,-1,-1,-1,-1,0,0,-1", lines.get(0));
		assertTrue(lines.get(1).startsWith("0,"));
		assertEquals("END CELL", lines.get(lines.size() - 1));
	}
}
