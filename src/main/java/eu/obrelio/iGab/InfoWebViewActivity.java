package eu.obrelio.iGab;

/**
 * The web page screen opened from the info page's links.
 */
public class InfoWebViewActivity extends WebViewActivity {
}
