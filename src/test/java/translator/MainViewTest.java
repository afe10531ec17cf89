/*
 * Drives a MainView on the Swing event thread while Translator's requests reach a loopback
 * ServerSocket that ServicesStandIn serves on a daemon thread. Before each test, the window's
 * Proxy... dialog is filled so that the saved preferences point Translator at that socket as an
 * HTTP proxy. The overridden accept lets a test refuse connections or run a hook just before one
 * is answered. Tests start a translation through the Translate button, then join the translator
 * thread and check the text area, the progress bar and the controls.
 */
package translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter.Highlight;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ServicesStandIn;

/**
 * Drives the main window as a user would, with the services answered by the stand-in in stubs/
 * through the window's own proxy setting.
 */
class MainViewTest {

	/**
	 * Each header is a block's counter line and timestamp line, each ending in a newline, so a
	 * block is a header followed by its text lines.
	 */
	static final String HEADER1 = "1\n00:00:01,000 --> 00:00:02,000\n";
	static final String HEADER2 = "2\n00:00:03,000 --> 00:00:04,000\n";

	static int port;

	// Runs once on the next connection to the stand-in, before it answers.
	static volatile Callable<?> onConnect;

	// While set, connections to the stand-in are closed unanswered.
	static volatile boolean refuse;

	MainView view;

	@BeforeAll
	static void startStandIn() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below. The backlog is 50,
		// and the socket listens only on loopback.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()) {
			@Override
			public Socket accept() throws IOException {
				Socket socket = super.accept();
				// While refuse is set, each connection is closed at once and the next one awaited,
				// so the client gets no answer. The flag is checked again only when a new
				// connection arrives.
				while (refuse) {
					socket.close();
					socket = super.accept();
				}
				// The hook is cleared before it runs, so it runs for one connection only. If it
				// fails, accept throws, which ends serve and with it the serving thread.
				Callable<?> hook = onConnect;
				onConnect = null;
				try {
					if (hook != null)
						hook.call();
				} catch (Exception ex) {
					throw new IOException(ex);
				}
				return socket;
			}
		};
		port = server.getLocalPort();
		Thread thread = new Thread(() -> {
			try {
				ServicesStandIn.serve(server);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		});
		// Daemon, so the endless serve loop does not keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Opens the window and points its proxy setting at the stand-in through the Proxy... dialog.
	 */
	@BeforeEach
	void openWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			view = new MainView();
			view.setVisible(true);
		});
		// invokeLater rather than invokeAndWait, because doClick opens a modal dialog and would
		// not return until the dialog closes.
		SwingUtilities.invokeLater(view.proxyMenu::doClick);
		waitFor(() -> dialog() != null);
		JDialog dialog = dialog();
		SwingUtilities.invokeAndWait(() -> {
			// find returns components in depth-first order. Here that gives the Use proxy and
			// SOCKS boxes, then the host and port fields, in the order the dialog's message lists
			// them.
			List<JCheckBox> boxes = find(dialog, JCheckBox.class);
			List<JTextField> fields = find(dialog, JTextField.class);
			boxes.get(0).setSelected(true);
			fields.get(0).setText("127.0.0.1");
			fields.get(1).setText("" + port);
			// SOCKS off, so the proxy is used as HTTP, which is the only request form that
			// ServicesStandIn.answer reads.
			boxes.get(1).setSelected(false);
			find(dialog, JButton.class).stream().filter(b -> b.getText().equals("OK")).findFirst().get().doClick();
		});
		// Waiting for the dialog to close ensures its OK handler has saved the preferences before
		// the test runs.
		waitFor(() -> dialog() == null);
	}

	@AfterEach
	void closeWindow() throws Exception {
		// Cleared here so that a test which leaves refuse set cannot close the next test's
		// connections.
		refuse = false;
		SwingUtilities.invokeAndWait(view::dispose);
	}

	@Test
	void proxyDialogKeepsTheValuesThatTranslatorReads() {
		// MainView and Translator share a package, so this is the node the dialog wrote to.
		Preferences prefs = Preferences.userNodeForPackage(Translator.class);
		assertEquals("1", prefs.get("useProxy", ""));
		assertEquals("127.0.0.1", prefs.get("proxyHost", ""));
		assertEquals("" + port, prefs.get("proxyPort", ""));
		assertEquals("2", prefs.get("socksProxy", ""));
	}

	@Test
	void translatesEachBlockAndLeavesOutBlocksWithoutHeader() throws Exception {
		// Change listeners may run off the test thread, so the list must allow concurrent reads.
		List<Integer> progress = new CopyOnWriteArrayList<>();
		view.progressBar.addChangeListener(e -> progress.add(view.progressBar.getValue()));
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Swapped in to catch the "Error: " line checked below. It is restored in finally, even if
		// translate throws.
		System.setErr(new PrintStream(err, true));
		try {
			translate("\n\n" + HEADER1 + "Hello my good friend, the black cat is in the house.\n\nno header\n\n"
					+ HEADER2 + "Where is my house? Good night!\n");
		} finally {
			System.setErr(stderr);
		}
		// The leading blank lines and the block without a header are gone. "in" stays as it is
		// because EN_ES has no entry for it.
		assertEquals(HEADER1 + "Hola mi bueno amigo, el negro gato\nes in el casa.\n\n" + HEADER2
				+ "Dónde es mi casa?\nBueno noche!\n\n", view.textArea.getText());
		// The blocks left out are counted too: the bar goes from 2 to 4 of 4, then is cleared.
		assertEquals(List.of(0, 2, 4, 0), progress);
		assertEquals(4, view.progressBar.getMaximum());
		assertTrue(view.getTitle().matches("SRT Translator - elapsed time: \\d\\d:\\d\\d:\\d\\d"), view.getTitle());
		assertTrue(err.toString().lines().anyMatch(line -> line.startsWith("Error: ")), err.toString());
	}

	@Test
	void keepsTheTextOfABlockWhoseTranslationFails() throws Exception {
		// The service is out of reach until the first block is written.
		refuse = true;
		// The first progress change clears refuse. So only the first block's request is refused,
		// and its English text stays.
		view.progressBar.addChangeListener(e -> refuse = false);
		translate(HEADER1 + "Hello friend.\n\n" + HEADER2 + "Good night.\n");
		assertEquals(HEADER1 + "Hello friend.\n\n" + HEADER2 + "Bueno noche.\n\n", view.textArea.getText());
	}

	@Test
	void correctsSpellingOfEachSentenceFirst() throws Exception {
		view.spellBox.setSelected(true);
		// MISSPELLINGS turns "Teh" into "The", keeping the capital, and EN_ES then gives "El gato
		// es negro."
		translate(HEADER1 + "Teh cat is black. Good night.\n");
		assertEquals(HEADER1 + "El gato es negro.\nBueno noche.\n\n", view.textArea.getText());
	}

	@Test
	void counterAndTimestampLinesRefuseEditsAndTheTextTakesThem() throws Exception {
		translate(HEADER1 + "Hello friend.\n\n" + HEADER2 + "Good night.\n");
		String text = view.textArea.getText();
		// The text line of block 1 is not protected, so this insertion goes through.
		edit(text.indexOf("Hola"), 0, "Oh, ");
		assertEquals(HEADER1 + "Oh, Hola amigo.\n\n" + HEADER2 + "Bueno noche.\n\n", view.textArea.getText());
		// The ranges moved with the text: the second block's lines and the blank line before them.
		text = view.textArea.getText();
		// Each offset lands one character into a protected line or its ending newline, so every
		// insertion is refused.
		for (String part : new String[] { "\n\n2", "2\n00:00:03", "00:00:04,000\n", "0 --> 0" })
			edit(text.indexOf(part) + 1, 0, "x");
		// These 20 characters run from "amigo" into block 2's timestamp line, so they cover part
		// of a range and the removal is refused whole.
		edit(text.indexOf("amigo"), 20, "");
		edit(text.indexOf("00:00:01"), 0, "x");
		assertEquals(text, view.textArea.getText());
		// Select all and paste removes whole ranges, and a new translation writes over the old one.
		edit(0, text.length(), HEADER2 + "The cat.\n");
		assertEquals(HEADER2 + "The cat.\n", view.textArea.getText());
		translate(view.textArea.getText());
		assertEquals(HEADER2 + "El gato.\n\n", view.textArea.getText());
	}

	@Test
	void stopEndsTheTranslationAndRestoresTheControls() throws Exception {
		StringBuilder srt = new StringBuilder();
		// 500 blocks keep the translation running long enough for Stop to arrive mid-way.
		for (int i = 1; i <= 500; i++)
			srt.append(i + "\n00:00:01,000 --> 00:00:02,000\nHello friend.\n\n");
		List<Boolean> enabledWhileRunning = new CopyOnWriteArrayList<>();
		view.progressBar.addChangeListener(e -> enabledWhileRunning.add(view.translateButton.isEnabled()));
		SwingUtilities.invokeAndWait(() -> {
			view.textArea.setText(srt.toString());
			view.translateButton.doClick();
		});
		waitFor(() -> view.progressBar.getValue() > 0);
		// Stop is pressed while the translation waits for the service, as it mostly does.
		onConnect = () -> {
			SwingUtilities.invokeAndWait(view.stopButton::doClick);
			return null;
		};
		view.translator.join(10000);
		assertFalse(view.translator.isAlive());
		assertFalse(enabledWhileRunning.get(0));
		assertTrue(view.translateButton.isEnabled() && view.checkBoxMenu.isEnabled() && view.textArea.isEditable());
		assertEquals(0, view.progressBar.getValue());
		// "\n500\n" would start the last block, so its absence shows the run ended early.
		assertFalse(view.textArea.getText().contains("\n500\n"));
	}

	@Test
	void autoSpellCheckMarksWordsAndComesBackAfterATranslation() throws Exception {
		List<Boolean> itemEnabled = new CopyOnWriteArrayList<>();
		view.progressBar.addChangeListener(e -> itemEnabled.add(view.checkBoxMenu.isEnabled()));
		SwingUtilities.invokeAndWait(() -> {
			view.textArea.setText(HEADER1 + "The cat is blakc.\n");
			view.checkBoxMenu.doClick();
		});
		// Marking does not happen at once, so the test polls for it.
		waitFor(() -> marked().equals(List.of("blakc")));
		translate(view.textArea.getText());
		assertFalse(itemEnabled.get(0));
		// "gato" is now marked, and "blakc", which has no entry in EN_ES, stays as it is and is
		// marked again.
		waitFor(() -> marked().equals(List.of("gato", "blakc")));
	}

	/**
	 * Pastes srt into the text area, presses Translate and waits for the translation to end.
	 */
	void translate(String srt) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			view.textArea.setText(srt);
			view.translateButton.doClick();
		});
		// join returns after 20 s even if the thread is still running; a late translation then
		// fails the text checks.
		view.translator.join(20000);
	}

	/**
	 * Selects length characters at offset and types text over them.
	 */
	void edit(int offset, int length, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// replaceSelection passes the selected length to the document filter, so a zero length
			// is judged as an insertion.
			view.textArea.select(offset, offset + length);
			view.textArea.replaceSelection(text);
		});
	}

	/**
	 * The words that the spell checker marks in the text area.
	 */
	List<String> marked() {
		List<String> words = new ArrayList<>();
		try {
			// Gathers the text under every highlight, in the order the highlighter returns them.
			for (Highlight highlight : view.textArea.getHighlighter().getHighlights())
				words.add(view.textArea.getText(highlight.getStartOffset(),
						highlight.getEndOffset() - highlight.getStartOffset()));
		} catch (BadLocationException ex) {
			throw new RuntimeException(ex);
		}
		return words;
	}

	static JDialog dialog() {
		// Returns the first showing dialog, or null once none is showing.
		for (Window window : Window.getWindows())
			if (window instanceof JDialog && window.isShowing())
				return (JDialog) window;
		return null;
	}

	static <T> List<T> find(Container parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Each child is added before its own descendants, giving depth-first order.
		for (Component child : parent.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 400 times at 50 ms, about 20 s, then asserts, so a condition that never
		// holds fails the test.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

}
