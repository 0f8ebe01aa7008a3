/*
 * Shows a fixed license text in a WebView and records when the user accepts it. setupBasicLayout
 * loads the HTML built by getEULAFromStrings(true) and wires the accept button, which returns
 * RESULT_OK, stores an accepted flag and finishes. For branded apps without a valid custom
 * phonebook, it also tints the status bar and action bar from server colors. getEULAFromStrings
 * walks a fixed, ordered list of string resource IDs through writeSectionHeader and
 * writeParagraph, wrapping each in either HTML tags or newlines. The remaining base-class
 * overrides do nothing, so the activity loads no data and saves no instance state.
 */
package epic.mychart.android.library.prelogin;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.UiUtil;

/**
 * An activity that displays the EULA.
 */
public class EulaActivity extends PreLoginMyChartActivity{
	
	/**
	 * Each end tag carries a trailing newline so every HTML element starts on its own line of the
	 * generated markup.
	 */
	private static final String EULA_PARAGRAPH_BEGIN_TAG = "<p>";
	private static final String EULA_PARAGRAPH_END_TAG = "</p>\n";
	private static final String EULA_SECTION_HEADER_BEGIN_TAG = "<h2>";
	private static final String EULA_SECTION_HEADER_END_TAG = "</h2>\n";
	private static final String EULA_HEADER_BEGIN_TAG = "<h1>";
	private static final String EULA_HEADER_END_TAG = "</h1>\n";
	/**
	 * Prepended only in HTML mode. It sets sizes and tight margins for the single h1 title, the h2
	 * section headings and the p paragraphs.
	 */
	private static final String EULA_STYLE = 
		"<style>\n"
		+ "h1, h2 { margin-bottom:0px; }\n"
		+ "h2 { margin-top:25px; text-decoration:underline; font-weight:normal; }\n"
		+ "p { margin-top:0px; font-size:0.9em; }\n"
		+ "h1 { font-size:1.4em; }\n"
		+ "h2 { font-size:1.1em; }\n"
		+ "</style>\n";
	/**
	 * Separator used in plain-text mode in place of every tag.
	 */
	private static final String NEWLINE = "\n";
	
	/**
	 * Nothing to fetch: the text comes from bundled string resources and is built synchronously in
	 * setupBasicLayout.
	 */
	@Override
	protected void doLoad() {
		// Nothing to do
	}
	
	@Override
	protected void setupBasicLayout() {
		// Both view lookups below are null-checked, so a layout lacking the WebView or the accept
		// view simply skips that part.
		setContentView(R.layout.wp_eula);
		
		WebView eulaText = (WebView) findViewById(R.id.EULA_Text);
		if (eulaText != null) {
			// Passing true selects HTML mode. Both the base URL and the history URL are null, and
			// the data is declared as UTF-8 HTML.
			eulaText.loadDataWithBaseURL(null, getEULAFromStrings(true), "text/html", "UTF-8", null);
		}
		
		View acceptView = findViewById(R.id.EULA_Accept);
		if (acceptView != null) {
			acceptView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_OK);
					// setResult runs before finish so the caller receives RESULT_OK. Leaving
					// without tapping accept keeps Android's default RESULT_CANCELED and never
					// sets this flag.
					Storage.setApplicationBoolean("Preference_EULAAccepted_01", true);
					finish();
				}
			});
		}
		
		// Apply server theming
		if (MyChartManager.isBrandedApp() && !PreLoginUtil.hasValidCustomPhonebook()) {
			// Colors come from the branded server item, not from any user-selected server.
			final ServerColors serverColors = new ServerColors(this, WebServer.createBrandedServerItem(this));
			UiUtil.setStatusBarColor(this, serverColors.getStatusBarTintColor());
			final ActionBar actionBar = getSupportActionBar();
			// The action bar can be null under a theme without one, so only the status bar is
			// tinted then.
			if (actionBar != null) {
				actionBar.setBackgroundDrawable(new ColorDrawable(serverColors.getActionBarTintColor()));
			}
		}
	}
	
	/**
	 * Returns the EULA, HTML formatted if requested, otherwise as plain text.
	 */
	private String getEULAFromStrings(boolean html) {
		// Plain-text defaults. Titles and paragraphs end with a newline, and section headings get
		// an extra newline before them. For example, a title "T", a paragraph "P" and a section
		// "S" yield "T\nP\n\nS\n".
		String paragraphBegin = "";
		String paragraphEnd = NEWLINE;
		String sectionBegin = NEWLINE;
		String sectionEnd = NEWLINE;
		String headerBegin = "";
		String headerEnd = NEWLINE;
		StringBuilder builder = new StringBuilder();
		// HTML mode swaps all six markers for tags and puts the style block first, so the style
		// precedes every element.
		if (html) {
			builder.append(EULA_STYLE);
			headerBegin = EULA_HEADER_BEGIN_TAG;
			headerEnd = EULA_HEADER_END_TAG;
			sectionBegin = EULA_SECTION_HEADER_BEGIN_TAG;
			sectionEnd = EULA_SECTION_HEADER_END_TAG;
			paragraphBegin = EULA_PARAGRAPH_BEGIN_TAG;
			paragraphEnd = EULA_PARAGRAPH_END_TAG;
		}
		
		// Only the opening title uses the header (h1) markers. Every later heading uses the
		// section (h2) markers.
		writeSectionHeader(builder, R.string.eula_00, headerBegin, headerEnd);
		writeParagraph(builder, R.string.eula_00p01, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_00p02, paragraphBegin, paragraphEnd);
		
		// Sections 01 to 14 follow in fixed order, each a heading followed by its own count of
		// paragraphs. Adding a resource means adding a call here.
		writeSectionHeader(builder, R.string.eula_01, sectionBegin, sectionEnd);
		writeParagraph(builder, R.string.eula_01p01, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_01p02, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_01p03, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_01p04, paragraphBegin, paragraphEnd);
		
		writeSectionHeader(builder, R.string.eula_02, sectionBegin, sectionEnd);
		writeParagraph(builder, R.string.eula_02p01, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_02p02, paragraphBegin, paragraphEnd);
		
		writeSectionHeader(builder, R.string.eula_03, sectionBegin, sectionEnd);
		writeParagraph(builder, R.string.eula_03p01, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_03p02, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_03p03, paragraphBegin, paragraphEnd);
		
		writeSectionHeader(builder, R.string.eula_04, sectionBegin, sectionEnd);
		writeParagraph(builder, R.string.eula_04p01, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_04p02, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_04p03, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_04p04, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_04p05, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_04p06, paragraphBegin, paragraphEnd);
		
		writeSectionHeader(builder, R.string.eula_05, sectionBegin, sectionEnd);
		writeParagraph(builder, R.string.eula_05p01, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_05p02, paragraphBegin, paragraphEnd);
		
		writeSectionHeader(builder, R.string.eula_06, sectionBegin, sectionEnd);
		writeParagraph(builder, R.string.eula_06p01, paragraphBegin, paragraphEnd);
		
		writeSectionHeader(builder, R.string.eula_07, sectionBegin, sectionEnd);
		writeParagraph(builder, R.string.eula_07p01, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_07p02, paragraphBegin, paragraphEnd);
		
		writeSectionHeader(builder, R.string.eula_08, sectionBegin, sectionEnd);
		writeParagraph(builder, R.string.eula_08p01, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_08p02, paragraphBegin, paragraphEnd);
		
		writeSectionHeader(builder, R.string.eula_09, sectionBegin, sectionEnd);
		writeParagraph(builder, R.string.eula_09p01, paragraphBegin, paragraphEnd);
		
		writeSectionHeader(builder, R.string.eula_10, sectionBegin, sectionEnd);
		writeParagraph(builder, R.string.eula_10p01, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_10p02, paragraphBegin, paragraphEnd);
		
		writeSectionHeader(builder, R.string.eula_11, sectionBegin, sectionEnd);
		writeParagraph(builder, R.string.eula_11p01, paragraphBegin, paragraphEnd);
		writeParagraph(builder, R.string.eula_11p02, paragraphBegin, paragraphEnd);
		
		writeSectionHeader(builder, R.string.eula_12, sectionBegin, sectionEnd);
		writeParagraph(builder, R.string.eula_12p01, paragraphBegin, paragraphEnd);
		
		writeSectionHeader(builder, R.string.eula_13, sectionBegin, sectionEnd);
		writeParagraph(builder, R.string.eula_13p01, paragraphBegin, paragraphEnd);
		
		writeSectionHeader(builder, R.string.eula_14, sectionBegin, sectionEnd);
		writeParagraph(builder, R.string.eula_14p01, paragraphBegin, paragraphEnd);	
		
		// The same string serves both modes; only HTML mode is requested in this activity.
		return builder.toString(); 
	}
	
	/** 
	 * Writes a paragraph to the string builder.
	 */
	private void writeParagraph(StringBuilder builder, int stringID, String paragraphBegin, String paragraphEnd) {
		// The resource text is appended without escaping, so in HTML mode any markup inside a
		// string resource is rendered by the WebView.
		builder.append(paragraphBegin);
		builder.append(getString(stringID));
		builder.append(paragraphEnd);
	}
	
	/**
	 * Writes a section header to the string builder.
	 */
	private void writeSectionHeader(StringBuilder builder, int stringID, String sectionBegin, String sectionEnd) {
		// Same steps as writeParagraph; the caller chooses header or section markers.
		builder.append(sectionBegin);
		builder.append(getString(stringID));
		builder.append(sectionEnd);
	}

	/**
	 * Reporting no data ready or displayed, with empty display and state hooks, lets the base
	 * class treat this screen as having no loadable data.
	 */
	@Override
	protected boolean isDataReady() { return false; }

	@Override
	protected boolean isDataDisplayed() { return false; }

	@Override
	protected void displayData() { }

	@Override
	protected void packInstanceState(Bundle outState) { }

	@Override
	protected void unpackInstanceState(Bundle inState) { }

	@Override
	protected Object packNonConfigurationInstance() { return null; }

	@Override
	protected boolean unpackNonConfigurationInstance(Object data) { return false; }
}
