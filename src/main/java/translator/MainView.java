package translator;

import io.github.geniot.jortho.SpellChecker;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Main window: the SRT text area, the language codes, the spelling option, the Translate and Stop
 * buttons, the progress bar and the menu, all handed to the Translator that it starts.
 */
public class MainView extends JFrame {

	private static final long serialVersionUID = 1L;

	JTextArea textArea = new JTextArea(25, 60);
	JTextField fromField = new JTextField("en", 4);
	JTextField toField = new JTextField("es", 4);
	JCheckBox spellBox = new JCheckBox("Correct spelling first");
	JButton translateButton = new JButton("Translate");
	JButton stopButton = new JButton("Stop");
	JProgressBar progressBar = new JProgressBar();
	JCheckBoxMenuItem checkBoxMenu = new JCheckBoxMenuItem("Spell check");
	JMenuItem proxyMenu = new JMenuItem("Proxy...");
	TrayIcon trayIcon;
	Translator translator;

	// The same node that Translator reads the proxy settings from.
	Preferences prefs = Preferences.userNodeForPackage(MainView.class);

	/**
	 * Constructor
	 */
	public MainView() {
		super("SRT Translator");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// The dictionaries ship at the root of the JOrtho jar, beside dictionaries.cnf.
		try {
			SpellChecker.registerDictionaries(new URL(SpellChecker.class.getResource("/dictionaries.cnf"), "."), "en");
		} catch (MalformedURLException ex) {
			System.err.println("Error: " + ex.getMessage());
		}

		JPanel controls = new JPanel();
		controls.add(new JLabel("From:"));
		controls.add(fromField);
		controls.add(new JLabel("To:"));
		controls.add(toField);
		controls.add(spellBox);
		controls.add(translateButton);
		controls.add(stopButton);
		add(controls, BorderLayout.NORTH);
		add(new JScrollPane(textArea), BorderLayout.CENTER);
		add(progressBar, BorderLayout.SOUTH);

		JMenu menu = new JMenu("Options");
		menu.add(checkBoxMenu);
		menu.add(proxyMenu);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		setJMenuBar(menuBar);

		if (SystemTray.isSupported()) {
			trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "SRT Translator");
			try {
				SystemTray.getSystemTray().add(trayIcon);
			} catch (AWTException ex) {
				System.err.println("Error: " + ex.getMessage());
			}
		}

		checkBoxMenu.addActionListener(e -> SpellChecker.enableAutoSpell(textArea, checkBoxMenu.isSelected()));
		proxyMenu.addActionListener(e -> editProxy());
		translateButton.addActionListener(e -> {
			// Translator turns auto spell back on at its end when the menu item is ticked, and creates
			// the protector of the lines that it writes.
			SpellChecker.enableAutoSpell(textArea, false);
			translator = new Translator(textArea.getText(), fromField.getText(), toField.getText(), textArea,
					progressBar, translateButton, checkBoxMenu, spellBox.isSelected() ? "1" : "2", trayIcon, this,
					null);
			translator.start();
		});
		stopButton.addActionListener(e -> {
			if (translator != null)
				translator.shutdown();
		});
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Shows the proxy settings that Translator reads, with its defaults, and saves them on OK.
	 */
	private void editProxy() {
		JCheckBox useProxy = new JCheckBox("Use proxy", prefs.get("useProxy", "2").equals("1"));
		JTextField host = new JTextField(prefs.get("proxyHost", "127.0.0.1"));
		JTextField port = new JTextField(prefs.get("proxyPort", "9050"));
		JCheckBox socks = new JCheckBox("SOCKS (otherwise HTTP)", prefs.get("socksProxy", "1").equals("1"));
		if (JOptionPane.showConfirmDialog(this, new Object[] { useProxy, "Host:", host, "Port:", port, socks },
				"Proxy", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			prefs.put("useProxy", useProxy.isSelected() ? "1" : "2");
			prefs.put("proxyHost", host.getText().trim());
			prefs.put("proxyPort", port.getText().trim());
			prefs.put("socksProxy", socks.isSelected() ? "1" : "2");
		}
	}

	/**
	 * Opens the main window.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> new MainView().setVisible(true));
	}

}
