/*
 * Translates the text of a subtitle file block by block on a background thread and writes each
 * result into a text area as it arrives. run splits the text on blank lines and takes each block's
 * counter and timestamp header with a regex. It normalises the remaining text, can pass each
 * sentence through a search-suggestion query, and posts the text to the translate page. It then
 * cleans, capitalises and wraps the reply and appends it under its header, whose lines are
 * protected through ProtectedTextComponent. run and shutdown use the Swing fields, which only the
 * long constructor sets.
 */
package translator;

import io.github.geniot.jortho.SpellChecker;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.apache.commons.lang3.text.WordUtils;
import org.components.ProtectedTextComponent;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Runs its work in run once start is called; the four-argument constructor leaves every Swing
 * field and the tray icon null.
 */
public class Translator extends Thread {

	private String originalText;
	private String fromLang;
	private String toLang;
	private String spellType;

	private JTextArea textArea;
	private JProgressBar progressBar;
	private JButton translateButton;
	private JCheckBoxMenuItem checkBoxMenu;
	private TrayIcon trayIcon;
	private JFrame mView;

	/**
	 * Set in run; after each block the elapsed milliseconds are formatted as HH:mm:ss in UTC, so a
	 * 75000 ms span shows as 00:01:15 in the window title.
	 */
	private long startTime, endTime, elapsedTime;

	/**
	 * True only while a failed block is being processed a second time; translation is then skipped
	 * and the block's own text is written.
	 */
	private boolean bResult;

	private SimpleDateFormat dateFormat;

	/**
	 * Replaced in run by a new protector around textArea when the first block is written.
	 */
	private ProtectedTextComponent ptcArea;

	/**
	 * Read in run for the keys useProxy, proxyHost, proxyPort and socksProxy.
	 */
	Preferences prefs = Preferences.userNodeForPackage(this.getClass());

	/**
	 * Constructor
	 * 
	 * @param originalText
	 * @param fromLang
	 * @param toLang
	 * @param textArea
	 * @param progressBar
	 * @param translateButton
	 * @param checkBoxMenu
	 * @param spellType
	 * @param trayIcon
	 * @param mView
	 * @param ptcArea
	 */
	public Translator(String originalText, String fromLang, String toLang, JTextArea textArea, JProgressBar progressBar,
			JButton translateButton, JCheckBoxMenuItem checkBoxMenu, String spellType, TrayIcon trayIcon, JFrame mView,
			ProtectedTextComponent ptcArea) {
		// Carriage returns are removed so CRLF text still splits on "\n\n" and the header regex's
		// newline matches; the short constructor keeps them.
		this.originalText = originalText.replaceAll("\r", "");
		this.fromLang = fromLang;
		this.toLang = toLang;
		this.textArea = textArea;
		this.progressBar = progressBar;
		this.translateButton = translateButton;
		this.checkBoxMenu = checkBoxMenu;
		this.spellType = spellType;
		this.trayIcon = trayIcon;
		this.mView = mView;
		this.ptcArea = ptcArea;
	}

	/**
	 * Constructor
	 * 
	 * @param originalText
	 * @param fromLang
	 * @param toLang
	 * @param spellType
	 */
	public Translator(String originalText, String fromLang, String toLang, String spellType) {
		this.originalText = originalText;
		this.fromLang = fromLang;
		this.toLang = toLang;
		this.spellType = spellType;
	}

	/**
	 * run translation in separate thread
	 */
	@Override
	public void run() {
		bResult = false;
		startTime = System.currentTimeMillis();
		dateFormat = new SimpleDateFormat("HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The button, menu item and editing stay disabled for the whole run and are restored at
		// its end or by shutdown.
		translateButton.setEnabled(false);
		checkBoxMenu.setEnabled(false);
		textArea.setEditable(false);
		String[] txtSplit = originalText.split("\n\n");
		Proxy prxProxy = null;
		// Any useProxy value but "1", including the default "2", means a direct connection; a
		// non-numeric proxyPort throws here, before any block is processed.
		if (prefs.get("useProxy", "2").equals("1")) {
			SocketAddress addr = new InetSocketAddress(prefs.get("proxyHost", "127.0.0.1"),
					Integer.parseInt(prefs.get("proxyPort", "9050")));
			// socksProxy "1", the default, selects a SOCKS proxy; any other value selects HTTP.
			prxProxy = new Proxy(prefs.get("socksProxy", "1").equals("1") ? Proxy.Type.SOCKS : Proxy.Type.HTTP, addr);
		}

		// bFirst stays true until a block is written; iFailed counts the blocks written untranslated.
		boolean bFirst = true;
		int iFailed = 0;
		for (int g = 0; g < txtSplit.length; g++) {
			String sCounterANDTimeStamp = null;
			try {
				String nl = "\\\n", sp = "[ \\t]*";
				// Matches the counter line, "h:mm:ss,mmm --> hh:mm:ss,mmm" with optional trailing
				// X1: coordinates, and the newline after it, e.g. "12\n00:01:02,500 -->
				// 00:01:04,000\n".
				Pattern pat = Pattern.compile("(?s)(\\d+)" + sp + nl + "(\\d{1,2}):(\\d\\d):(\\d\\d),(\\d\\d\\d)" + sp
						+ "-->" + sp + "(\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d)" + sp + "(X1:\\d.*?)??" + nl,
						Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
				Matcher mat = pat.matcher(txtSplit[g]);
				// When a block has no such header, start throws while sCounterANDTimeStamp is
				// still null, so the block is skipped entirely and not retried.
				mat.find();
				int iStart = mat.start();
				int iEnd = mat.end();
				sCounterANDTimeStamp = txtSplit[g].substring(iStart, iEnd);
				String sSubtitleTextOnly = txtSplit[g].substring(iEnd, txtSplit[g].length());
				// Markup tags, asterisks, double quotes and backslashes are removed before
				// translation.
				String txtorig = sSubtitleTextOnly.replaceAll("\\<.*?\\>", "").replaceAll("\\*", "").replaceAll("\"",
						"").replaceAll("\\\\", "");
				String srcLang = fromLang, trgLang = toLang, ienc = "UTF-8", oenc = "UTF-8", subtitle_trn = "";
				final String iSpace = " ";
				HttpURLConnection urlConnection = null;

				txtorig = Normalizer.normalize(txtorig, Normalizer.Form.NFC);

				// Whitespace runs collapse to one space and an ellipsis becomes a single period.
				txtorig = txtorig.replaceAll("\\s+", iSpace).replaceAll("\\.\\.\\.", "\\.").replaceAll("\n", iSpace)
						.replaceAll("\r", iSpace);
				// Spaces after . ! ? - ; are removed here and one is put back after each mark
				// below, so "Hi!  Go." ends as "hi! go.".
				txtorig = txtorig.replaceAll("\\." + iSpace, "\\.").replaceAll("\\!" + iSpace, "\\!")
						.replaceAll("\\?" + iSpace, "\\?").replaceAll("\\-" + iSpace, "\\-")
						.replaceAll("\\;" + iSpace, "\\;");
				txtorig = txtorig.toLowerCase().trim();
				// % and $ become the words "percent" and "dollar" so they pass through the
				// request; they are turned back into symbols after translation.
				txtorig = txtorig.replaceAll("\\.", "\\." + iSpace).replaceAll("\\!", "\\!" + iSpace)
						.replaceAll("\\?", "\\?" + iSpace).replaceAll("\\-", "\\-" + iSpace)
						.replaceAll("\\;", "\\;" + iSpace).replaceAll("\\s+$", "").replaceAll("\\%", "percent")
						.replaceAll("\\&", "").replaceAll("\\+", "").replaceAll("\\@", "").replaceAll("\\#", "")
						.replaceAll("\\$", "dollar").replaceAll("\\/", "").replaceAll("\\*", "").replaceAll("\\=", "");
				// The text is made to end with a punctuation mark; for ar, iw, yi, fa and ur the
				// period is put at the front instead.
				if (!srcLang.equals("ar") && !srcLang.equals("iw") && !srcLang.equals("yi") && !srcLang.equals("fa")
						&& !srcLang.equals("ur")) {
					if (!(txtorig.endsWith(".") || txtorig.endsWith("!") || txtorig.endsWith("?")
							|| txtorig.endsWith(",") || txtorig.endsWith(":") || txtorig.endsWith("-") || txtorig
								.endsWith(";")))
						txtorig = txtorig + ".";
				} else {
					if (!(txtorig.startsWith(".") || txtorig.startsWith("!") || txtorig.startsWith("?")
							|| txtorig.startsWith(",") || txtorig.startsWith(":") || txtorig.startsWith("-") || txtorig
								.startsWith(";")))
						txtorig = "." + txtorig;
				}
				// Greek uses ";" as its question mark, so it is turned into "?" before sending.
				if (srcLang.equals("el")) {
					txtorig = txtorig.replaceAll("\\;", "\\?");
				}

				// Optional pass when spellType is "1": each sentence is sent as a query and
				// replaced by the last suggestion returned, or kept if there is none.
				if (spellType.equals("1") && !bResult) {
					// The lookbehind keeps each mark with its sentence, so "hi. go." splits into
					// "hi." and "go.".
					String[] sentences = txtorig.split("(?<=[.!?])\\s*");
					String txtSentences = "";
					for (int d = 0; d < sentences.length; d++) {
						String xmlText = "";
						String bodyXML = "http://www.google.com/search?q="
								+ URLEncoder.encode(sentences[d], ienc) //
								+ "&hl=" + srcLang //
								+ "&output=xml&ie=" + ienc //
								+ "&oe=" + oenc //
								+ "&client=google-csbe&cx=YOUR_CSE_ID";
						URL urlXML = new URL(bodyXML);
						URLConnection urlConnectionXML = prefs.get("useProxy", "2").equals("1") ? urlXML
								.openConnection(prxProxy) : urlXML.openConnection();
						urlConnectionXML.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						urlConnectionXML
								.setRequestProperty("User-Agent",
										"Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:31.0) Gecko/20100101 Firefox/31.0");
						urlConnectionXML.setRequestProperty("Accept-Encoding", "gzip, x-gzip");

						urlConnectionXML.setUseCaches(false);
						urlConnectionXML.setDoInput(true);
						urlConnectionXML.setDoOutput(true);

						// Reading the content encoding sends the request; a gzip reply is
						// unwrapped before reading.
						String contentEncodingXML = urlConnectionXML.getContentEncoding();
						InputStream inStreamXML = urlConnectionXML.getInputStream();

						if (contentEncodingXML != null && contentEncodingXML.indexOf("gzip") != -1) {
							inStreamXML = new GZIPInputStream(inStreamXML);
						}

						BufferedReader rdXML = new BufferedReader(new InputStreamReader(inStreamXML, oenc));
						String lineXML = "";
						String pageXML = "";
						// Lines are trimmed and joined with no separator before parsing.
						while ((lineXML = rdXML.readLine()) != null) {
							pageXML = pageXML + lineXML.trim();
						}

						rdXML.close();

						Document docXML = Jsoup.parse(pageXML, "", Parser.xmlParser());
						Elements body_out_XML = docXML.select("suggestion");

						for (Element item : body_out_XML) {
							xmlText = item.text();
							xmlText = xmlText.replaceAll("\\<.*?\\>", "");

							sentences[d] = xmlText;
						}

						if (d == 0)
							txtSentences = txtSentences + sentences[d];
						else
							txtSentences = txtSentences + " " + sentences[d];
					}
					txtorig = txtSentences.toLowerCase().trim();
				}

				String page_res = "";
				if (!bResult) {

					// A new cookie manager accepting all cookies is installed as the JVM-wide
					// default for each block.
					CookieManager manager = new CookieManager();
					manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
					CookieHandler.setDefault(manager);

					// Parsing as an HTML fragment and taking its text turns entities into
					// characters and drops markup before form encoding.
					Document doc_in = Jsoup.parseBodyFragment(txtorig);
					Element body_in = doc_in.body();
					String html_in = body_in.text();

					// Form body naming the target language, the encodings and the pair as
					// "source|target", with the text URL-encoded.
					String body = "hl=" + trgLang.trim() //
							+ "&ie=" + ienc //
							+ "&oe=" + oenc //
							+ "&submit=Translate&langpair=" + srcLang.trim() + "|" + trgLang.trim() //
							+ "&text=" + URLEncoder.encode(html_in, ienc);

					URL url = new URL("http://translate.google.com");

					urlConnection = prefs.get("useProxy", "2").equals("1") ? (HttpURLConnection) url
							.openConnection(prxProxy) : (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					urlConnection
							.setRequestProperty("User-Agent",
									"Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:31.0) Gecko/20100101 Firefox/31.0");
					urlConnection.setRequestProperty("Accept-Encoding", "gzip, x-gzip");
					urlConnection.setRequestProperty("Content-Length", "" + body.length());

					// This setting is static and applies to every HttpURLConnection in the JVM,
					// not just this one.
					HttpURLConnection.setFollowRedirects(false);
					urlConnection.setUseCaches(false);
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);

					// Writing the body and then asking for the content encoding sends the POST and
					// reads the reply headers.
					OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
					wr.write(body);
					wr.flush();

					String contentEncoding = urlConnection.getContentEncoding();
					InputStream inStream = urlConnection.getInputStream();

					if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1) {
						inStream = new GZIPInputStream(inStream);
					}

					BufferedReader rd = new BufferedReader(new InputStreamReader(inStream, oenc));
					String line_org = "";
					String page = "";
					while ((line_org = rd.readLine()) != null) {
						page = page + line_org.trim();
					}
					wr.close();
					rd.close();
					urlConnection.disconnect();

					Document doc = Jsoup.parse(page);
					// If the page has no "result_box" element, page_ext is null. The resulting
					// exception is caught and the block is written untranslated.
					Element page_ext = doc.getElementById("result_box");
					String page_dec = page_ext.text();

					// Spaces the reply puts around markup characters are removed so the fragment
					// re-parses as markup.
					page_dec = page_dec.replaceAll("> <", "><");
					page_dec = page_dec.replaceAll(" ;", ";");
					page_dec = page_dec.replaceAll("</ ", "</");
					page_dec = page_dec.replaceAll(" =", "=");
					page_dec = page_dec.replaceAll("= ", "=");

					page_dec = page_dec.replaceAll("\\s+", iSpace);

					Document doc_out = Jsoup.parseBodyFragment(page_dec);
					Element body_out = doc_out.body();

					page_res = body_out.text();
				} else {
					page_res = txtorig;
				}

				// Applies the Greek question mark mapping to the result when either language is
				// Greek.
				if (srcLang.equals("el") || trgLang.equals("el")) {
					page_res = page_res.replaceAll("\\;", "\\?");
				}

				// Strips quotes and guillemets and restores % and $; any "percent" or "dollar" in
				// the reply also becomes a symbol.
				page_res = page_res.replaceAll("^\\s+", "").replaceAll("\\s+$", "").replaceAll("\"", "").replaceAll(
						"\u00ab", "").replaceAll("\u00bb", "").replaceAll("\\-\\-", "\\-").replaceAll("percent", "\\%")
						.replaceAll("dollar", "\\$");
				page_res = page_res.replaceAll(iSpace + "\\.", "\\.").replaceAll(iSpace + "\\,", "\\,");
				page_res = page_res.replaceAll("\\s+", iSpace).replaceAll(iSpace + "\\!", "\\!");
				page_res = page_res.replaceAll(iSpace + "\\?", "\\?");
				// Repeated marks are reduced, e.g. "!!!" and "!!" both end as "!".
				page_res = page_res.replaceAll("\\.\\.\\.", "\\.").replaceAll("\\.\\.", "\\.");
				page_res = page_res.replaceAll("\\!\\!\\!", "\\!").replaceAll("\\!\\!", "\\!");
				page_res = page_res.replaceAll("\\?\\?\\?", "\\?").replaceAll("\\?\\?", "\\?");

				// A leading period, such as the one added for right-to-left text, and any period
				// standing alone between spaces become a dash.
				subtitle_trn = page_res.replaceAll("^\\.", "\\-").replaceAll(iSpace + "\\." + iSpace,
						iSpace + "\\-" + iSpace);
				subtitle_trn = subtitle_trn.replaceAll(iSpace + "\\.", "\\.");

				subtitle_trn = subtitle_trn.trim().replaceAll("\\-\\s+\\-", "\\-");

				String[] toSentences = subtitle_trn.split("(?<=[.!?])\\s*");

				subtitle_trn = "";
				for (int c = 0; c < toSentences.length; c++) {

					// Capitalises the first character and each character right after . ! ? or :;
					// spaces are not delimiters here, so other words keep their case.
					toSentences[c] = WordUtils.capitalize(toSentences[c], new char[] { '.', '!', '?', ':' });

					if (c == 0)
						subtitle_trn = subtitle_trn + toSentences[c];
					else
						subtitle_trn = subtitle_trn + " " + toSentences[c];
				}

				// Breaks at the first ". " only when it lies past index 2 and before the last two
				// characters: "Hi there. Go now." becomes "Hi there.\nGo now.". The two checks
				// below do the same for "! " and "? ", so each mark adds at most one break.
				if (subtitle_trn.indexOf(". ") > 2 && subtitle_trn.indexOf(". ") < subtitle_trn.length() - 2) {
					subtitle_trn = subtitle_trn.substring(0, subtitle_trn.indexOf(". ") + 1)
							+ "\n"
							+ subtitle_trn.substring(subtitle_trn.indexOf(". ") + 2, subtitle_trn.length());
				}
				if (subtitle_trn.indexOf("! ") > 2 && subtitle_trn.indexOf("! ") < subtitle_trn.length() - 2) {
					subtitle_trn = subtitle_trn.substring(0, subtitle_trn.indexOf("! ") + 1)
							+ "\n"
							+ subtitle_trn.substring(subtitle_trn.indexOf("! ") + 2, subtitle_trn.length());
				}
				if (subtitle_trn.indexOf("? ") > 2 && subtitle_trn.indexOf("? ") < subtitle_trn.length() - 2) {
					subtitle_trn = subtitle_trn.substring(0, subtitle_trn.indexOf("? ") + 1)
							+ "\n"
							+ subtitle_trn.substring(subtitle_trn.indexOf("? ") + 2, subtitle_trn.length());
				}

				// Each line loses a leading ", " or ". " and is wrapped at 36 columns before the
				// lines are joined again.
				String[] lnTxt = subtitle_trn.split("\n");
				subtitle_trn = "";
				for (int v = 0; v < lnTxt.length; v++) {
					if (lnTxt[v].indexOf(", ") == 0) {
						lnTxt[v] = lnTxt[v].substring(lnTxt[v].indexOf(", ") + 2, lnTxt[v].length());
					}
					if (lnTxt[v].indexOf(". ") == 0) {
						lnTxt[v] = lnTxt[v].substring(lnTxt[v].indexOf(". ") + 2, lnTxt[v].length());
					}
					lnTxt[v] = WordUtils.wrap(lnTxt[v], 36);
					subtitle_trn = subtitle_trn + (subtitle_trn.equals("") ? lnTxt[v] : "\n" + lnTxt[v]);
				}

				subtitle_trn = Normalizer.normalize(subtitle_trn, Normalizer.Form.NFC);
				// On the second pass of a failed block, the block's original text, minus trailing
				// whitespace, is written instead.
				if (bResult)
					subtitle_trn = sSubtitleTextOnly.replaceAll("\\s+$", "");

				// The first block written replaces all text and creates the protector; later blocks
				// append to it. split drops trailing empty strings, so ln does not count the blank
				// line that ends the previous block.
				if (bFirst) {
					ptcArea = new ProtectedTextComponent(textArea);
					textArea.setText(sCounterANDTimeStamp + subtitle_trn + "\n\n");
					ptcArea.protectLines(0, 1);
					bFirst = false;
				} else {
					int ln = textArea.getText().split("\n").length;
					textArea.append(sCounterANDTimeStamp + subtitle_trn + "\n\n");
					ptcArea.protectLines(ln, ln + 2);
				}

				// Moves the caret to the end so the newest block scrolls into view.
				textArea.setCaretPosition(textArea.getDocument().getLength());
				progressBar.setMaximum(txtSplit.length);
				progressBar.setValue(g + 1);
				progressBar.setStringPainted(true);
				progressBar.updateUI();
				progressBar.repaint();

				endTime = System.currentTimeMillis();
				elapsedTime = endTime - startTime;
				mView.setTitle("SRT Translator - elapsed time: " + dateFormat.format(new Date(elapsedTime)));
				// Cleared after a written block so the next block is translated normally.
				bResult = false;
			} catch (Exception ex) {
				System.err.println("Error: " + ex.getMessage());
				// A block whose header was read but whose translation failed is run once more with
				// bResult set, which writes its own text in place of a translation.
				bResult = sCounterANDTimeStamp != null && !bResult;
				// g-- repeats the same block; if that pass also fails, bResult becomes false and
				// the loop moves on, so each block is retried at most once.
				if (bResult) {
					iFailed++;
					g--;
				}
			}
		}
		// Restores the progress bar and controls as shutdown does, then turns auto spell checking
		// back on if its menu item is checked.
		progressBar.setValue(0);
		progressBar.setStringPainted(false);
		progressBar.updateUI();
		progressBar.repaint();
		translateButton.setEnabled(true);
		checkBoxMenu.setEnabled(true);
		textArea.setEditable(true);
		if (checkBoxMenu.isSelected()) {
			SpellChecker.enableAutoSpell(textArea, true);
		}
		if (SystemTray.isSupported()) {
			// The tray message reports the number of blocks written untranslated, or "at 100%"
			// when there were none.
			trayIcon.displayMessage("The translation was completed", iFailed == 0 ? "at 100%"
					: iFailed + " blocks were left untranslated", TrayIcon.MessageType.INFO);
		}
	}

	/**
	 * Shutdown
	 */
	public void shutdown() {
		// Stops this thread through Thread.stop, then restores the controls as run does at its
		// end; no tray message is shown.
		stop();
		progressBar.setValue(0);
		progressBar.setStringPainted(false);
		progressBar.updateUI();
		progressBar.repaint();
		translateButton.setEnabled(true);
		checkBoxMenu.setEnabled(true);
		textArea.setEditable(true);
		if (checkBoxMenu.isSelected()) {
			SpellChecker.enableAutoSpell(textArea, true);
		}
	}

}
